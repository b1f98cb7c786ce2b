package com.privetec.sdk.seayooaccount.widget

import android.view.View
import androidx.fragment.app.Fragment
import com.privetec.sdk.seayooaccount.R
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A fragment's view looked up by the property's name in snake case: `btnEnterGame` is the view
 * with id `btn_enter_game`. The view found is kept for the fragment's current view, so it is
 * still there for clean-up after the fragment's view is gone.
 */
class FragmentViewPropertyDelegate<T : View> : ReadOnlyProperty<Fragment, T> {
    private var root: View? = null
    private var found: T? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        val current = thisRef.view
        found?.let { if (current == null || current === root) return it }
        val view = current ?: thisRef.requireView()
        val name = property.name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
        val id = R.id::class.java.getField(name).getInt(null)
        @Suppress("UNCHECKED_CAST")
        val target = view.findViewById<View>(id) as T?
            ?: throw IllegalStateException("view $name not found in ${thisRef.javaClass.simpleName}")
        root = view
        found = target
        return target
    }
}
