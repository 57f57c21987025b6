/*
 * Finds the generated binding classes by listing the source files in the databinding directory and
 * loading each class by file name. It calls each class's static inflate through reflection under
 * the app theme, into a detached FrameLayout.
 */
package com.obmelix.android

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Each layout inflates through its binding class: a missing bound view or one of another class fails here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LayoutBindingTest {
    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.Theme_ObmeLixAndroid)
        val inflater = LayoutInflater.from(context)
        // The path is relative to the working directory, so the test must run from the module
        // root. Elsewhere listFiles returns null and the !! fails.
        val bindings = File("src/main/java/com/obmelix/android/databinding").listFiles()!!
            .map { Class.forName("com.obmelix.android.databinding." + it.name.removeSuffix(".java")) }
        for (binding in bindings) {
            val root: ViewBinding = try {
                // The three-argument form takes attachToParent; false keeps the view out of the
                // throwaway FrameLayout.
                binding.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
                    .invoke(null, inflater, FrameLayout(context), false) as ViewBinding
            } catch (_: NoSuchMethodException) {
                // Bindings of layouts whose root is a merge tag have only the two-argument
                // inflate, which always attaches to the given parent.
                binding.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java)
                    .invoke(null, inflater, FrameLayout(context)) as ViewBinding
            }
            assertNotNull(binding.simpleName, root.root)
        }
    }
}
