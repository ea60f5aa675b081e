package com.obdaro.android.mln

import android.app.Activity
import android.content.Intent
import com.obdaro.android.mln.app.activity.HomeScreenActivity
import org.robolectric.RuntimeEnvironment
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlnstub.ApiServer
import com.squareup.picasso.PicassoProvider
import java.io.File
import java.net.URI
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Runs the app under Robolectric against the stubs/ API server, as its launcher starts it. */
object TestApp {
    /**
     * Robolectric's application, cast to the app's own class.
     */
    val app: MobileLocalNews get() = RuntimeEnvironment.getApplication() as MobileLocalNews

    /** The stubs/ server on the port of the app's own base URL setting. */
    fun startServer(): ApiServer =
        ApiServer.start(URI(app.getString(R.string.mln_api_base_url)).port, File("stubs/data"))

    /** Idles the main looper until [check] gives a value, while background requests finish. */
    fun <T : Any> waitFor(what: String, check: () -> T?): T {
        // The wait is limited to 15 seconds. Each pass runs main-thread work, then sleeps 10 ms so
        // io threads can progress.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            check()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /**
     * Each call consumes one started intent. It returns null when none is pending.
     */
    fun nextStartedIntent(): Intent? = shadowOf(app).nextStartedActivity

    fun <A : Activity> start(intent: Intent): A {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<A>
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Starts the manifest's launcher activity. */
    fun <A : Activity> launch(): A {
        // The server must be running before the launcher sends its first request.
        startServer()
        // Android creates the manifest's providers before the app starts; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Starts the activity that the app starts next, once it has. */
    fun <A : Activity> followNext(): A = start(waitFor("the next activity") { nextStartedIntent() })

    /** Launches the app and lets loading open the home screen. */
    fun launchHome(): HomeScreenActivity {
        launch<Activity>()
        // The next started activity must be the home screen, or the cast at this return fails.
        return followNext()
    }
}
