package cn.veldetro.weather_service

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashOpensMainActivityWithItsTabs() {
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        val started: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        shadowOf(main.mainLooper).idle()
        assertEquals("四川", main.findViewById<TextView>(R.id.city_tv).text.toString())
        main.findViewById<TextView>(R.id.tab_forecast).performClick()
        shadowOf(main.mainLooper).idle()
        assertEquals(true, main.forecastFragment.isVisible)
        assertEquals(false, main.mainFragment.isVisible)
    }
}
