/*
 * Stand-in for the part of Anko's view DSL that the app calls (Anko is not served): views added
 * to the ViewGroup they are built in, with padding and dip helpers.
 */
package org.jetbrains.anko

import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT

private fun <T : View> ViewManager.add(create: (ViewGroup) -> T, init: T.() -> Unit): T {
    val parent = this as ViewGroup
    return create(parent).apply(init).also { parent.addView(it) }
}

fun ViewManager.verticalLayout(init: LinearLayout.() -> Unit): LinearLayout =
        add({ LinearLayout(it.context).apply { orientation = LinearLayout.VERTICAL } }, init)

fun ViewManager.editText(init: EditText.() -> Unit = {}): EditText = add({ EditText(it.context) }, init)

fun ViewManager.textView(text: CharSequence, init: TextView.() -> Unit = {}): TextView =
        add({ TextView(it.context).apply { this.text = text } }, init)

/**
 * Reading padding gives the left padding in this stub, while Anko's padding has no getter and
 * throws.
 */
var View.padding: Int
    get() = paddingLeft
    set(value) = setPadding(value, value, value, value)

fun View.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
