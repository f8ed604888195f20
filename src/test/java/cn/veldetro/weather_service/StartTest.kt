/*
 * Two start-up tests. The first follows the launch from Splash into MainActivity and taps every
 * tab; the second recreates MainActivity and counts its fragments. Both start from freshService,
 * so no account is stored.
 */
package cn.veldetro.weather_service

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start run: the launcher activity Splash opens MainActivity, whose bars switch the tabs and show the city. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashOpensMainActivityWithItsTabs() {
        freshService()
        prefs().edit().putString("selectedCity", "56294").putString("selectedCityName", "成都").commit()
        // setup() runs create, start and resume. Splash must start MainActivity during that, so
        // the started intent is read at once and handed to a second controller.
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertEquals("成都", main.findViewById<TextView>(R.id.city_tv).text)
        // The tabs are tapped from last to first, so the final tap lands on index 0. Idling the
        // main looper runs the pending work, including fragment changes; after each tap, exactly
        // fragment i must be visible.
        for (i in main.tabs.indices.reversed()) {
            main.findViewById<TextView>(main.tabs[i]).performClick()
            shadowOf(main.mainLooper).idle()
            assertEquals(listOf(i), main.fragments.indices.filter { main.fragments[it].isVisible })
        }
        waitUntil { main.forecastFragment.listData.isNotEmpty() }
        val tabs = main.tabs.joinToString(" ") { main.findViewById<TextView>(it).text }
        // This only prints a summary of the run for a reader and asserts nothing.
        println("天府气象服务: ${main.javaClass.simpleName}, 城市 ${main.findViewById<TextView>(R.id.city_tv).text}, 标签 $tabs, " +
            "预报 ${main.forecastFragment.listData.joinToString("、") { it.title }}")
    }

    @Test
    fun aRecreatedMainActivityHoldsOneSetOfTabs() {
        freshService()
        // recreate() destroys and rebuilds the activity, as a configuration change does.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        val main = controller.get()
        // Exactly five fragments must remain after the rebuild, so fragments added again on top of
        // the restored ones would fail here.
        assertEquals(5, main.supportFragmentManager.fragments.size)
        assertEquals(listOf(main.mainFragment), main.supportFragmentManager.fragments.filter { it.isVisible })
    }
}
