/*
 * Covers the reference-point dialogs and sharing from the main screen's menu, with one
 * MainActivity started per test instance. Where a test needs a fix, it starts tracking with the
 * FAB and a fix at 48.2. It then works a dialog through its buttons and checks the stored
 * reference_location, the snackbar text and where the next simulated fix lands on the plot.
 */
package com.pelvodor.locationprovider

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelvodor.locationprovider.TestApp.app
import com.pelvodor.locationprovider.TestApp.fix
import com.pelvodor.locationprovider.TestApp.idle
import com.pelvodor.locationprovider.TestApp.locationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J5 the reference point dialogs and J6 sharing the location, from the main screen's menu. */
@RunWith(RobolectricTestRunner::class)
class ReferenceAndShareTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * JUnit makes a new instance for each test, so every test gets its own screen.
     */
    private val main = TestApp.startMain().get()
    private val points get() = main.findViewById<MeasurementView>(R.id.measurementView).primaryMeasure.points

    /** Opens "Set Reference Point", presses its OK and returns the reference-location dialog. */
    private fun openReferenceDialog(): AlertDialog {
        shadowOf(main).clickMenuItem(R.id.action_center)
        val pointDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Set Reference Point", shadowOf(pointDialog).title)
        press(pointDialog, DialogInterface.BUTTON_POSITIVE)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    /**
     * Searches the dialog's view tree depth-first for its first EditText, or returns null when
     * there is none.
     */
    private fun View.field(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).field() } }

    private fun snackbar() = main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()

    private fun plotFix(lat: Double) {
        shadowOf(locationManager).simulateLocation(fix(lat, 11.5, 520.0))
        idle()
    }

    private fun startWithFix() {
        main.findViewById<FloatingActionButton>(R.id.fab).performClick()
        plotFix(48.2)
    }

    @Test
    fun okStoresTheTypedReferenceAndTheNextFixPlotsAgainstIt() {
        // Stored before tracking starts, so the dialog opens already filled with it.
        prefs.edit().putString("reference_location", "1 2").apply()
        startWithFix()
        val dialog = openReferenceDialog()
        val field = shadowOf(dialog).view.field()!!
        assertEquals("1 2", field.text.toString())
        field.setText("48.1 11.5 520")
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals("48.1 11.5 520", prefs.getString("reference_location", null))
        assertEquals(main.getString(R.string.snack_reference_set), snackbar())
        plotFix(48.1001)
        // 48.1001 is 0.0001° north of the new reference, so y is -11.0574 m, origin minus fix.
        assertEquals(-11.0574f, points.last().y, 1e-3f)
    }

    @Test
    fun clearMakesTheNextFixTheCentre() {
        prefs.edit().putString("reference_location", "48.1 11.5").apply()
        startWithFix()
        press(openReferenceDialog(), DialogInterface.BUTTON_NEGATIVE)
        // The negative button stores an empty reference, which makes the next fix the centre: 48.3
        // plots at y 0 even though 48.2 came earlier.
        assertEquals("", prefs.getString("reference_location", null))
        assertEquals(main.getString(R.string.snack_reference_auto), snackbar())
        plotFix(48.3)
        assertEquals(0f, points.last().y)
    }

    @Test
    fun currentLocationIsOfferedWithAFixAndBecomesTheReference() {
        // Before any fix, the use-current-location button is hidden.
        assertEquals(View.GONE, openReferenceDialog().getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        startWithFix()
        press(openReferenceDialog(), DialogInterface.BUTTON_NEUTRAL)
        // The neutral button stores the last fix as text, with the altitude printed as a Double,
        // and clears the plotted points.
        assertEquals("48.2 11.5 520.0", prefs.getString("reference_location", null))
        assertEquals(main.getString(R.string.snack_reference_set_to_current_pos), snackbar())
        assertTrue(points.isEmpty())
        plotFix(48.2)
        assertEquals(0f, points.single().y)
    }

    @Test
    fun shareSendsTheDdkFixOrSaysThereIsNone() {
        shadowOf(main).clickMenuItem(R.id.action_share)
        idle()
        // With no DDK fix yet, share only shows a snackbar.
        assertEquals(main.getString(R.string.snack_enhanced_loc_na), snackbar())

        prefs.edit().putInt("sbas_available", 1).apply()
        // With SBAS marked available and a purchase set, the FAB starts the DDK tracker; the
        // purchase is cleared once the click has run.
        app.lastPurchase = Purchase("{}", "")
        main.findViewById<FloatingActionButton>(R.id.fab).performClick()
        app.lastPurchase = null
        // Sends the same action and location extra that LocationSource's receiver listens for, as
        // the service would.
        val broadcast = Intent("com.pelvodor.locationprovider.broadcast")
            .putExtra("com.pelvodor.locationprovider.location", fix(48.1, 11.5, 520.0))
        app.sendBroadcast(broadcast)
        idle()
        shadowOf(main).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is a geo URI of latitude, longitude and altitude.
        assertEquals("geo:48.1,11.5,520.0", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
