/*
 * Feeds locations from DDKLocationService to one LocationListener. start stores the listener,
 * registers a receiver for the service's broadcast and binds the service with BIND_AUTO_CREATE,
 * and each broadcast's location extra then goes to the listener. stop must follow start on the
 * same object, and onError is the hook that subclasses override.
 */
package com.pelvodor.locationprovider

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.location.Location
import android.location.LocationListener
import android.os.IBinder
import android.util.Log

/**
 * Locations from DDKLocationService. start binds the service and hands each location that it
 * broadcasts to the listener; stop undoes both. onError runs when the service can't be bound or
 * is lost.
 */
open class LocationSource(private val context: Context) {
    private var listener: LocationListener? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val location = intent.getParcelableExtra<Location>("com.pelvodor.locationprovider.location")
            // A broadcast without the location extra is dropped, and one that arrives after stop
            // finds no listener.
            if (location != null) listener?.onLocationChanged(location)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

        // Losing the connection is reported through onError; a connection that succeeds needs no
        // action, because locations come by broadcast.
        override fun onServiceDisconnected(name: ComponentName?) = onError()
    }

    fun start(listener: LocationListener) {
        this.listener = listener
        context.registerReceiver(receiver, IntentFilter("com.pelvodor.locationprovider.broadcast"))
        if (!context.bindService(Intent(context, DDKLocationService::class.java), connection, Context.BIND_AUTO_CREATE))
            onError()
    }

    fun stop() {
        // A stop before start, or a second stop, does nothing.
        if (listener == null) return
        listener = null
        context.unregisterReceiver(receiver)
        context.unbindService(connection)
    }

    open fun onError() {
        Log.w("LocationSource", "The DDK location service is not available")
    }
}
