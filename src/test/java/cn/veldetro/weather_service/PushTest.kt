/*
 * Robolectric tests of push handling. Registering at application start stores a pushid. JPush
 * broadcasts sent to the app's own package store the latest warning or open it. The switch in
 * UserInfoActivity stops and resumes JPush and tells WeatherServiceStub. A stored isMsgPush of
 * false prevents registration at start.
 */
package cn.veldetro.weather_service

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import cn.jpush.android.api.JPushInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.WeatherServiceStub

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Cast to CustomApplication so onCreate can be run again after a test sets its preferences.
     */
    private val app = RuntimeEnvironment.getApplication() as CustomApplication

    @Before
    fun setUp() = freshService()

    private fun push(action: String, extras: Map<String, String>) {
        // Builds the JPush action name; setPackage limits the broadcast to this app's receivers.
        val intent = Intent("cn.jpush.android.intent.$action").setPackage(app.packageName)
        for ((key, value) in extras) intent.putExtra(key, value)
        app.sendBroadcast(intent)
    }

    @Test
    fun registrationNotificationAndItsOpening() {
        app.onCreate()
        waitUntil { prefs().getString("pushid", "")!!.isNotEmpty() }

        val extra = """{"url":"$SERVERADDRESS/page/warn-510104-1"}"""
        push("NOTIFICATION_RECEIVED", mapOf("cn.jpush.android.ALERT" to "锦江区暴雨橙色预警", "cn.jpush.android.EXTRA" to extra))
        // A received notification stores its alert as latestMsg and the url from its EXTRA JSON as
        // latestURL.
        waitUntil { prefs().getString("latestMsg", "") == "锦江区暴雨橙色预警" }
        assertEquals("$SERVERADDRESS/page/warn-510104-1", prefs().getString("latestURL", ""))

        push("NOTIFICATION_OPENED", mapOf("cn.jpush.android.EXTRA" to extra))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(WebDetailActivity::class.java.name, opened.component?.className)
        // The opened detail is marked isPush, must hide search, and its back button starts
        // MainActivity and finishes itself.
        assertTrue(opened.getBooleanExtra("isPush", false))
        val detail = Robolectric.buildActivity(WebDetailActivity::class.java, opened).setup().get()
        assertEquals(View.GONE, detail.findViewById<View>(R.id.search_btn).visibility)
        detail.findViewById<ImageView>(R.id.back_upper).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(detail).nextStartedActivity.component?.className)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun pushesSwitchedOffAreNotRegisteredAtStart() {
        prefs().edit().putBoolean("isMsgPush", false).commit()
        app.onCreate()
        // Runs posted main-thread work before checking that no pushid was stored.
        shadowOf(app.mainLooper).idle()
        assertFalse(prefs().contains("pushid"))
    }

    @Test
    fun pushSwitchStopsAndResumesPushesAndTellsTheService() {
        // A stored registration id lets the switch report under it; the stub records on or off per
        // id.
        prefs().edit().putString("pushid", "reg-1").commit()
        val user = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        val switch = user.findViewById<SwitchCompat>(R.id.open_msg_push)
        assertTrue(switch.isChecked)
        switch.performClick()
        waitUntil { WeatherServiceStub.pushReceivers["reg-1"] == false }
        assertTrue(JPushInterface.isPushStopped(user))
        assertFalse(prefs().getBoolean("isMsgPush", true))
        switch.performClick()
        waitUntil { WeatherServiceStub.pushReceivers["reg-1"] == true }
        assertFalse(JPushInterface.isPushStopped(user))
    }
}
