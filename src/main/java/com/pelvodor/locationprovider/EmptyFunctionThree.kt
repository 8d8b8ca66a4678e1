/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.pelvodor.locationprovider

internal object EmptyFunctionThree : () -> Unit {
    override fun invoke(): Unit {}
}
