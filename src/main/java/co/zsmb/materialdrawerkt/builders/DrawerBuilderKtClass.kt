package co.zsmb.materialdrawerkt.builders

import android.app.Activity
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder

/**
 * The builder behind drawer {}: hands on to materialdrawer's DrawerBuilder for the activity.
 */
class DrawerBuilderKt(activity: Activity) {

    private val builder = DrawerBuilder(activity)

    fun build(): Drawer = builder.build()

    fun buildForFragment(): Drawer = builder.buildForFragment()
}
