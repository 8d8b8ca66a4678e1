/*
 * A function object that takes no arguments and does nothing when called.
 */
package com.pelvodor.locationprovider

internal object NoopFunction : () -> Unit {
    override fun invoke() {}
}
