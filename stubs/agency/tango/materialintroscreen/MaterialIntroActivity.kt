/*
 * Stand-in for the material-intro-screen library (not served): shows the added slides in turn
 * with a next/done button, holds on a slide that can't move further and shows its error message,
 * asks for a slide's needed permissions, and calls onFinish() after the last slide.
 */
package agency.tango.materialintroscreen

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

abstract class MaterialIntroActivity : AppCompatActivity() {
    private val slides = mutableListOf<Pair<SlideFragment, MessageButtonBehaviour?>>()
    private var position = -1
    private lateinit var root: LinearLayout
    private lateinit var messageButton: Button
    private lateinit var nextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageButton = Button(this)
        nextButton = Button(this).apply {
            setTextColor(Color.WHITE)
            setOnClickListener { moveFurther() }
        }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(FrameLayout(context).apply { id = SLIDE_CONTAINER }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(messageButton)
            addView(nextButton)
        }
        setContentView(root)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (position < 0 && slides.isNotEmpty()) showSlide(0)
    }

    fun addSlide(slide: SlideFragment, messageButtonBehaviour: MessageButtonBehaviour? = null) {
        slides.add(slide to messageButtonBehaviour)
    }

    /** Called after the last slide, before this activity finishes. */
    open fun onFinish() {}

    private fun showSlide(index: Int) {
        position = index
        val (slide, behaviour) = slides[index]
        // Each slide replaces the previous one in a plain container. The library instead holds its
        // slides in a pager that the user can swipe, with a button to go back. This stub moves
        // forward only through the next/done button and has no way back to an earlier slide.
        supportFragmentManager.beginTransaction().replace(SLIDE_CONTAINER, slide).commitNow()
        root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()))
        nextButton.setBackgroundColor(ContextCompat.getColor(this, slide.buttonsColor()))
        nextButton.text = if (index == slides.lastIndex) "Done" else "Next"
        messageButton.visibility = if (behaviour == null) View.GONE else View.VISIBLE
        behaviour?.let {
            messageButton.text = it.text
            messageButton.setOnClickListener(it.clickListener)
        }
    }

    private fun moveFurther() {
        val slide = slides[position].first
        val missing = slide.neededPermissions().filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        when {
            !slide.canMoveFurther() -> Toast.makeText(this, slide.cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show()
            missing.isNotEmpty() -> ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSIONS_REQUEST)
            position == slides.lastIndex -> {
                onFinish()
                finish()
            }
            else -> showSlide(position + 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            moveFurther()
        }
    }

    private companion object {
        const val SLIDE_CONTAINER = 0x00ff0001
        const val PERMISSIONS_REQUEST = 15621
    }
}

/** An extra button on a slide, with its text and what a click does. */
class MessageButtonBehaviour(val clickListener: View.OnClickListener, val text: String)
