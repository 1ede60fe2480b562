/*
 * Depth-first search of a view tree, the root included, for the first view of the given type; null
 * when no view matches.
 */
package com.pelrerio.platform

import android.view.View
import android.view.ViewGroup

internal inline fun <reified T : View> findView(root: View): T? = findView(root, T::class.java)

internal fun <T : View> findView(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), type) }
    else -> null
}
