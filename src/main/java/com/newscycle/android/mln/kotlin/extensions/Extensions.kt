package com.newscycle.android.mln.kotlin.extensions

import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property that holds its value weakly. */
class WeakRef<T> : ReadWriteProperty<Any?, T?> {
    private var ref: WeakReference<T>? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = ref?.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        ref = value?.let { WeakReference(it) }
    }
}

fun ViewGroup.allChildren(): Array<View> = Array(childCount) { getChildAt(it) }
