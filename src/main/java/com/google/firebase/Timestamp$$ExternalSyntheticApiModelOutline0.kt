/*
 * Holds static methods with no shared state; the non-empty ones forward their arguments unchanged
 * to one Android framework constructor or View method.
 */
package com.google.firebase

import android.app.job.JobInfo
import android.content.Context
import android.content.res.TypedArray
import android.net.Uri
import android.util.AttributeSet

import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.appbar.AppBarLayout

import dalvik.system.DelegateLastClassLoader

/** Static wrappers, each around a single framework call. */
object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    /**
     * Builds a content-URI trigger with i as its flags, so zero watches only the exact URI and not
     * its descendants.
     */
    @JvmStatic
    fun m(uri: Uri, i: Int): JobInfo.TriggerContentUri {
        return JobInfo.TriggerContentUri(uri, i)
    }

    /**
     * The returned loader searches the dex path s before delegating to loader, which may be null.
     */
    @JvmStatic
    fun m(s: String, loader: ClassLoader?): DelegateLastClassLoader {
        return DelegateLastClassLoader(s, loader)
    }

    @JvmStatic
    fun m() {}

    /**
     * Passes i and i1 as the default style attribute and default style resource of the saved
     * attribute data.
     */
    @JvmStatic
    fun m(
        pager: ViewPager2,
        context: Context,
        styleable: IntArray,
        set: AttributeSet?,
        array: TypedArray,
        i: Int,
        i1: Int
    ) {
        pager.saveAttributeDataForStyleable(
            context,
            styleable,
            set,
            array,
            i,
            i1
        )
    }

    /**
     * True makes the layout a keyboard navigation cluster root; false clears that.
     */
    @JvmStatic
    fun m(layout: AppBarLayout, z: Boolean) {
        layout.setKeyboardNavigationCluster(z)
    }

    @JvmStatic
    fun `m$1`() {}
}
