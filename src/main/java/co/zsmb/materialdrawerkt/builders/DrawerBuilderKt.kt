/*
 * Extension functions run a setup block on a DrawerBuilderKt made from the host Activity and
 * return the built Drawer; the Fragment variant needs an attached Activity and finishes with
 * buildForFragment.
 */
package co.zsmb.materialdrawerkt.builders

import android.app.Activity
import android.support.v4.app.Fragment
import com.mikepenz.materialdrawer.Drawer

fun Activity.drawer(setup: DrawerBuilderKt.()->Unit = {}): Drawer {
    val result = DrawerBuilderKt(this)
    result.setup()
    return result.build()
}

fun Fragment.drawer(setup: DrawerBuilderKt.()->Unit = {}): Drawer {
    val activity = activity ?: throw IllegalStateException("Fragment is not attached to an Activity")
    val result = DrawerBuilderKt(activity)
    result.setup()
    return result.buildForFragment()
}
