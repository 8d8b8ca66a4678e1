/*
 * Stand-in for the material-intro-screen library (not served): one intro slide. Built slides
 * show an image, a title and a description; a subclass may give its own view and rules.
 */
package agency.tango.materialintroscreen

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

open class SlideFragment : Fragment() {
    open fun backgroundColor(): Int = requireArguments().getInt(BACKGROUND_COLOR)

    open fun buttonsColor(): Int = requireArguments().getInt(BUTTONS_COLOR)

    open fun canMoveFurther(): Boolean = true

    open fun cantMoveFurtherErrorMessage(): String = ""

    fun neededPermissions(): Array<String> = arguments?.getStringArray(NEEDED_PERMISSIONS) ?: emptyArray()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = requireArguments()
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            addView(ImageView(context).apply { setImageResource(args.getInt(IMAGE)) })
            addView(TextView(context).apply {
                text = args.getString(TITLE)
                textSize = 24f
                setTextColor(Color.WHITE)
            })
            addView(TextView(context).apply {
                text = args.getString(DESCRIPTION)
                setTextColor(Color.WHITE)
            })
        }
    }

    internal companion object {
        const val BACKGROUND_COLOR = "background_color"
        const val BUTTONS_COLOR = "buttons_color"
        const val NEEDED_PERMISSIONS = "needed_permissions"
        const val IMAGE = "image"
        const val TITLE = "title"
        const val DESCRIPTION = "description"
    }
}
