/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.pelvodor.locationprovider

internal object EmptyFunctionTwo : () -> Unit {
    override fun invoke(): Unit {}
}
