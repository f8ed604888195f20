/*
 * Robolectric tests of the web pages in MainActivity's home and live tabs. callBridge calls the
 * page's JavaScript interface by method name. The tests check what the bridge returns from
 * preferences and login and how it opens detail and content screens. They check that the live page
 * reloads only when the selected city changes. A third test gives the location manager a fix and
 * follows it through getGPScode.svt to the home page's bridge.
 */
package cn.veldetro.weather_service

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.WeatherServiceStub

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun setUp() = freshService()

    @Test
    fun homePageBridgeGivesTheCityAccountAndPushAndOpensPages() {
        // latestMsg and latestURL stand for a push already received; showJPushMsg must open that
        // url and then clear it.
        prefs().edit().putString("selectedCity", "56294").putString("selectedCityName", "成都")
            .putString("latestMsg", "锦江区暴雨橙色预警").putString("latestURL", "http://127.0.0.1/warn").commit()
        login("zhangsan")
        val main = mainActivity()
        val web = main.mainFragment.requireView().findViewById<WebView>(R.id.web_view)
        assertEquals("file:///android_asset/publicServer/pages/home.html", shadowOf(web).lastLoadedUrl)
        assertEquals("56294", callBridge(web, "getCity"))
        assertEquals("成都", callBridge(web, "getCityName"))
        assertEquals("zhangsan", callBridge(web, "getAccount"))
        assertEquals("锦江区暴雨橙色预警", callBridge(web, "getJPushMsg"))

        callBridge(web, "showJPushMsg")
        // The bridge starts the activity later, so the test waits before reading it.
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(WebDetailActivity::class.java.name, detail.component?.className)
        assertEquals("http://127.0.0.1/warn", detail.getStringExtra("url"))
        // Once shown, the message falls back to the no-warning text and latestURL is removed.
        assertEquals("暂无预警", callBridge(web, "getJPushMsg"))
        assertFalse(prefs().contains("latestURL"))

        // Without a flag redirectPath loads the page in the same WebView; with true it opens
        // WebContentActivity on that path under the pages asset folder.
        callBridge(web, "redirectPath", "homeLive.html")
        waitUntil { shadowOf(web).lastLoadedUrl.endsWith("homeLive.html") }
        callBridge(web, "redirectPath", "other.html", true)
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val content = shadowOf(main).nextStartedActivity
        assertEquals(WebContentActivity::class.java.name, content.component?.className)
        assertEquals("file:///android_asset/publicServer/pages/other.html", content.getStringExtra("url"))
    }

    @Test
    fun livePageGivesTheSelectedCityAndReloadsOnAChangeOfCity() {
        // cityLat and cityLong are the selected city's coordinates that the live page's getLat and
        // getLong must return.
        prefs().edit().putString("selectedCityName", "成都").putFloat("cityLat", 30.57F).putFloat("cityLong", 104.06F).commit()
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = controller.get().realTimeFragment.requireView().findViewById<WebView>(R.id.web_view)
        assertEquals("file:///android_asset/publicServer/pages/homeLiveNew.html", shadowOf(web).lastLoadedUrl)
        assertEquals("成都", callBridge(web, "getCityName"))
        assertEquals(30.57F, callBridge(web, "getLat"))
        assertEquals(104.06F, callBridge(web, "getLong"))
        // Resuming with the same city must not reload; after selectedCity changes exactly one
        // reload must follow.
        val reloads = shadowOf(web).reloadInvocations
        controller.pause().resume()
        assertEquals(reloads, shadowOf(web).reloadInvocations)
        prefs().edit().putString("selectedCity", "56196").putString("selectedCityName", "绵阳").commit()
        controller.pause().resume()
        assertEquals(reloads + 1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun lastKnownLocationIsKeptAndItsCityReachesTheHomePage() {
        val app = RuntimeEnvironment.getApplication()
        // Granting before the activity starts makes onCreate call locate directly instead of
        // requesting permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.4; longitude = 104.7 }
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The provider is enabled as well, since locate only asks enabled providers for their last
        // fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        val web = mainActivity().mainFragment.requireView().findViewById<WebView>(R.id.web_view)
        waitUntil { prefs().contains("locationCity") }
        // The form fields reach the stub as the decimal text of the doubles.
        assertEquals(mapOf("lat" to "31.4", "lon" to "104.7"), WeatherServiceStub.last("getGPScode.svt"))
        assertEquals("绵阳", callBridge(web, "getLocationCity"))
        assertEquals("56196", callBridge(web, "getLocationADCode"))
        // The home bridge returns the float coordinates that locate saved.
        assertEquals(31.4F, callBridge(web, "getLat"))
        assertEquals(104.7F, callBridge(web, "getLong"))
    }
}
