package com.selnorix.bbnativeplayersdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

/**
 * Returns the FragmentActivity behind this Context, by walking the
 * ContextWrapper chain. Returns null when no FragmentActivity is found.
 */
internal fun Context.findFragmentActivity(): FragmentActivity? {
    // The walk stops at the first context that is not a ContextWrapper and then returns null.
    var c: Context? = this
    while (c is ContextWrapper) {
        // Checked before unwrapping, because an activity is itself a ContextWrapper and unwrapping
        // it would step past it.
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}

/**
 * Hides the host activity's ActionBar when it is available as an AppCompat
 * toolbar. This is a no-op for activities that are not AppCompatActivity or
 * have no support ActionBar.
 */
internal fun Activity.hideActionBarIfPossible() {
    (this as? AppCompatActivity)?.supportActionBar?.hide()
}

/**
 * Shows the host activity's ActionBar when it is available as an AppCompat
 * toolbar. This is a no-op for activities that are not AppCompatActivity or
 * have no support ActionBar.
 */
internal fun Activity.showActionBarIfPossible() {
    (this as? AppCompatActivity)?.supportActionBar?.show()
}
