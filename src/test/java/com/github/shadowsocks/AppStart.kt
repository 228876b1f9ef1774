package com.github.shadowsocks

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start (README "Start"), not a test of a job: Robolectric plays the device. The app is created
 * (FlixApp), the launcher activity (SplashActivity) is launched, the main looper runs, and each activity and
 * service the app asks for is started, as the Android system would; finished activities hand their result to
 * the one below. Each screen reached is printed (activity, fragments, visible texts) and drawn to
 * target/screens/NN-Name.png. Ends once nothing changes for -Dstart.idle seconds (default 10).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The back stack, with the top activity last. Only the top is resumed; the ones below are
     * stopped.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * One instance per service class, keyed by class name, so a second start reaches the live
     * instance.
     */
    private val services = HashMap<String, Service>()
    private val screens = File("target/screens")
    /**
     * The text of the last printed screen. A screen is counted and drawn only when its text
     * differs from this.
     */
    private var shown = ""
    private var count = 0

    @Test
    fun start() {
        installNativeExecutable()
        screens.mkdirs()
        launch(Intent(Intent.ACTION_MAIN).setClassName(app, SplashActivity::class.java.name))
        // Seconds from -Dstart.idle, turned into milliseconds: the default 10 gives 10000.
        val idle = Duration.ofSeconds(java.lang.Long.getLong("start.idle", 10)).toMillis()
        var changed = System.currentTimeMillis()
        while (System.currentTimeMillis() - changed < idle) {
            // The real-time sleep lets background threads, such as network calls, make progress
            // between turns of the main looper.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Any change restarts the idle window, so the run ends only after a full quiet period.
            if (step()) changed = System.currentTimeMillis()
        }
        services.values.forEach { it.onDestroy() } // the device shuts down: no ss-local outlives the start
        assertTrue("no screen was reached", count > 0)
    }

    /** Copies Debian's ss-local where the installed APK would carry its native executable. */
    private fun installNativeExecutable() {
        val ssLocal = File("/usr/bin/ss-local")
        // Robolectric installs no APK, so this directory is left null. It is placed under the data
        // dir, as an install would.
        if (app.applicationInfo.nativeLibraryDir == null) app.applicationInfo.nativeLibraryDir = File(app.dataDir, "lib").path
        val dir = File(app.applicationInfo.nativeLibraryDir)
        // If ss-local is not executable here, nothing is copied and the app finds no native
        // executable.
        if (ssLocal.canExecute()) {
            dir.mkdirs()
            ssLocal.copyTo(File(dir, "libss-local.so"), true).setExecutable(true)
        }
    }

    private fun launch(intent: Intent) {
        val name = intent.component?.className ?: return
        val cls = Class.forName(name).asSubclass(Activity::class.java)
        // The covered activity is paused and stopped before the new one is set up, as the system
        // does.
        stack.lastOrNull()?.pause()?.stop()
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }

    /** One turn of the system: start what was asked for, close what finished, print a changed screen. */
    private fun step(): Boolean {
        var changed = false
        val application = shadowOf(app)
        // Each turn takes at most one started activity and one start and stop of a service. The
        // rest are handled on later turns.
        application.nextStartedActivity?.let { launch(it); changed = true }
        application.nextStartedService?.let { intent ->
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().get()
            }
            // The start id passed is the number of services held, not a per-start counter.
            service.onStartCommand(intent, 0, services.size)
            println("== service started: $name")
        }
        application.nextStoppedService?.let { intent ->
            services.remove(intent.component!!.className)?.onDestroy()
            println("== service stopped: ${intent.component!!.className}")
        }
        val top = stack.lastOrNull() ?: return changed
        if (top.get().isFinishing) {
            // The finished activity is popped first, so the one below becomes the top.
            stack.removeAt(stack.size - 1)
            val finished = top.get()
            top.pause().stop().destroy()
            stack.lastOrNull()?.let { below ->
                try {
                    shadowOf(below.get()).receiveResult(finished.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
                } catch (e: RuntimeException) { // not started for a result
                }
                // The result is delivered before the restart and resume, in the order Android
                // uses.
                below.restart().resume()
            }
            // A pop always counts as a change, even when the revealed screen prints the same text.
            return true
        }
        val screen = describe(top.get())
        if (screen != shown) {
            count++
            shown = screen
            println(screen)
            draw(top.get())
            changed = true
        }
        return changed
    }

    private fun describe(activity: Activity): String {
        val text = StringBuilder("== screen: ${activity.javaClass.simpleName}\n")
        texts(activity.window.decorView, text)
        if (activity is FragmentActivity) {
            for (fragment in activity.supportFragmentManager.fragments) {
                // Fragments that are hidden or detached add nothing to the description.
                if (!fragment.isVisible) continue
                text.append("  [fragment ${fragment.javaClass.simpleName}]\n")
                val dialog = (fragment as? androidx.fragment.app.DialogFragment)?.dialog
                // A dialog draws in its own window, so its decor view is read. Without a dialog,
                // the fragment's view is read.
                texts(dialog?.window?.decorView ?: fragment.view, text)
            }
        }
        return text.toString()
    }

    private fun texts(view: View?, out: StringBuilder) {
        // isShown is false when any ancestor is hidden, so a whole hidden subtree is skipped.
        if (view == null || !view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out.append("  ").append(view.text.toString().trim()).append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    private fun draw(activity: Activity) {
        val view = activity.window.decorView
        // Before layout the decor view has zero size, and a zero-sized bitmap cannot be created.
        if (view.width <= 0 || view.height <= 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // For example, count 3 on SplashActivity gives 03-SplashActivity.png.
        val file = File(screens, "%02d-%s.png".format(count, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (picture: ${file.path})")
    }
}
