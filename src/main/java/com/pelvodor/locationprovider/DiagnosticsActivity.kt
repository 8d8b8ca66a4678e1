/*
 * Screen that, once created, only inflates the activity_diagnostics layout and holds no state of
 * its own.
 */
package com.pelvodor.locationprovider

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class DiagnosticsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostics)
    }
}
