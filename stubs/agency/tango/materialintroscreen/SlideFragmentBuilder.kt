/* Stand-in for the material-intro-screen library (not served): builds a plain SlideFragment. */
package agency.tango.materialintroscreen

import android.os.Bundle

class SlideFragmentBuilder {
    private val args = Bundle()

    fun backgroundColor(colorResource: Int) = apply { args.putInt(SlideFragment.BACKGROUND_COLOR, colorResource) }

    fun buttonsColor(colorResource: Int) = apply { args.putInt(SlideFragment.BUTTONS_COLOR, colorResource) }

    fun neededPermissions(permissions: Array<String>) = apply { args.putStringArray(SlideFragment.NEEDED_PERMISSIONS, permissions) }

    fun image(drawableResource: Int) = apply { args.putInt(SlideFragment.IMAGE, drawableResource) }

    fun title(title: String) = apply { args.putString(SlideFragment.TITLE, title) }

    fun description(description: String) = apply { args.putString(SlideFragment.DESCRIPTION, description) }

    fun build() = SlideFragment().apply { arguments = Bundle(args) }
}
