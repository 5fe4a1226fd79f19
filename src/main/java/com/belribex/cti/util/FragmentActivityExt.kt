/*
 * Swaps the fragment shown in one of the activity's containers in a single transaction:
 * replaceFragmentInActivity supplies the steps, and transact begins, applies and commits them.
 */
package com.belribex.cti.util

import android.annotation.SuppressLint
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

@SuppressLint("CommitTransaction")
fun FragmentActivity.replaceFragmentInActivity(fragment: Fragment, @IdRes frameId: Int,
                                                addToBackStack: Boolean = false, transitionAnimation: Int = 0) = supportFragmentManager.transact {
    replace(frameId, fragment)
    if (addToBackStack) addToBackStack(null)
    setTransition(transitionAnimation)
}

private inline fun FragmentManager.transact(action: FragmentTransaction.() -> Unit) {
    val fragmentTransaction = beginTransaction()
    fragmentTransaction.action()
    // commitAllowingStateLoss lets the commit go through even after the activity's state is saved,
    // where commit() would throw; the change may then be lost when that state is restored.
    fragmentTransaction.commitAllowingStateLoss()
}
