package cn.veldetro.weather_service

import android.view.View
import android.widget.ListView
import cn.veldetro.weather_service.model.PaperTitle
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForecastTest {
    @Before
    fun setUp() = freshService()

    @Test
    fun forecastProductsAndPicturesOfTheSelectedCity() {
        prefs().edit().putString("selectedCity", "56294").putString("selectedCityName", "成都").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = main.forecastFragment
        waitUntil { fragment.listData.size == 2 && fragment.imgListData.size == 3 }
        assertEquals(listOf("header", "normal"), fragment.listData.map(PaperTitle::cellType))
        assertEquals("成都市未来三天天气预报", fragment.listData[1].title)
        val list = fragment.requireView().findViewById<ListView>(R.id.list_view)
        shadowOf(list).performItemClick(1)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(WebDetailActivity::class.java.name, started.component?.className)
        assertEquals("dqyb", started.getStringExtra("type"))
        assertEquals("510100", prefs().getString("areacode", ""))
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.type_lv).visibility)
    }
}
