/*
 * Runs each test under Robolectric, but with org.libtorrent4j loaded by the normal class loader
 * instead of each sandbox's instrumenting one.
 */
package com.example.nexfix

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/** Keeps libtorrent4j out of Robolectric's sandboxes, so its native library loads only once. */
class NexfixTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Starts from Robolectric's default configuration and adds only this package exclusion.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.libtorrent4j")
            .build()
}
