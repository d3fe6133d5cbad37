package stubs.device

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.samsung.android.interactivelockscreen.LockScreenActivity
import com.samsung.android.interactivelockscreen.MainActivity
import com.samsung.android.interactivelockscreen.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * The start command's host part (not app code): starts the app under Robolectric as Android would,
 * on a phone whose maker is "samsung" (DevicePlugin), against the stand-ins: the launcher intent
 * for MainActivity (on-boarding, answered by the account app stand-in, then the settings), then a
 * lock, which opens LockScreenActivity, and its liked icon. It prints what each screen shows and saves a screenshot of
 * each in target/screens. Run by `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        if (System.getenv("START_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        val app = Device.boot()
        println("Device maker: ${Build.MANUFACTURER}; backend stand-in at ${Device.backend.baseUrl}")
        // On a phone the user grants drawing over other apps. Here it is granted outright.
        ShadowSettings.setCanDrawOverlays(true)

        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity::class.java.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        Device.runUntil { main.findViewById<View>(R.id.onboarding_page).alpha == 1f }
        show(main, "1-onboarding")

        main.findViewById<View>(R.id.onboarding_sign_in).performClick()
        Device.runUntil { AccountApp.answer(main) }
        Device.runUntil { AccountApp.answer(main) }
        Device.runUntil { Device.backend.userCount > 0 && main.findViewById<View>(R.id.settings_categories_page)?.isShown == true }
        show(main, "2-categories")
        Device.runUntil(2000) { false }
        // Done needs three categories: the first three tiles are picked, as a user picks them.
        val rows = main.findViewById<ViewGroup>(R.id.category_rows_container)
        (0 until 3).forEach { rows.getChildAt(it / 2).findViewById<View>(if (it % 2 == 0) R.id.category_item_1 else R.id.category_item_2).findViewById<View>(R.id.background_card).performClick() }
        main.findViewById<View>(R.id.categories_done).performClick()
        Device.runUntil { main.findViewById<View>(R.id.settings_page).isShown }
        show(main, "3-settings")

        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        var next: Intent? = null
        Device.runUntil { next = shadowOf(app).nextStartedActivity; next?.component?.className == LockScreenActivity::class.java.name }
        // Robolectric only records startActivity, so the activity the app started is built here
        // from that intent.
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java, next).setup().get()
        Device.runUntil(15_000) { lock.findViewById<ViewGroup>(R.id.feedRecycler).childCount > 0 }
        Device.runUntil(2000) { false }
        show(lock, "4-lock-screen-feed")
        lock.findViewById<View>(R.id.liked_icon).performClick()
        Device.runUntil { lock.findViewById<View>(R.id.video_count).isShown }
        show(lock, "5-liked-videos")
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString().replace('\n', ' '))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        println("== Screen $name (${activity.javaClass.simpleName}): " + texts.joinToString(" | "))
        val dir = File("target/screens").apply { mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
