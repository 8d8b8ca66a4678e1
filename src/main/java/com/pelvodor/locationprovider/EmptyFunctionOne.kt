/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.pelvodor.locationprovider

internal object EmptyFunctionOne : () -> Unit {
    override fun invoke(): Unit {}
}
