/*
 * Stand-in for the Cast framework's CastContext: the real one needs Google Play services on the
 * device to create its context, and no machine here has them. It gives one shared instance.
 */
package com.google.android.gms.cast.framework

import android.content.Context

class CastContext private constructor() {
    companion object {
        private val shared by lazy { CastContext() }

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext = shared
    }
}
