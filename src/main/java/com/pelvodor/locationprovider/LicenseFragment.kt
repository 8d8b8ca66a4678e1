/*
 * Shows the license text as an intro slide and keeps the user from moving past it until the
 * checkbox is ticked. The slide framework asks canMoveFurther before it advances, and shows the
 * error message string when that returns false.
 */
package com.pelvodor.locationprovider

import agency.tango.materialintroscreen.SlideFragment
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

class LicenseFragment : SlideFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_license, container, false)

    /**
     * Reads the checkbox from the inflated view, so it needs onCreateView to have run; requireView
     * throws while there is no view.
     */
    override fun canMoveFurther() = requireView().findViewById<CheckBox>(R.id.checkBox).isChecked

    override fun cantMoveFurtherErrorMessage() = getString(R.string.eula_accept_error)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets the user tap links inside the license text.
        requireView().findViewById<TextView>(R.id.license_text).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Both colors are returned as resource ids, not as resolved color values.
     */
    override fun backgroundColor() = R.color.colorIntroBackground1

    override fun buttonsColor() = R.color.colorAccent

}
