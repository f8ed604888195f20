/*
 * Robolectric tests of ForecastFragment inside MainActivity. They cover how the selected city's
 * products and pictures are listed, what tapping a product or picture starts, and that a pull to
 * refresh sends a new request. They also cover replies with no products and groups that lack a
 * list.
 */
package cn.veldetro.weather_service

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.veldetro.weather_service.model.PaperTitle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.WeatherServiceStub

@RunWith(RobolectricTestRunner::class)
class ForecastTest {
    @Before
    fun setUp() = freshService()

    /**
     * Counts the requests with this name the stub has received so far.
     */
    private fun requests(name: String) = WeatherServiceStub.received.count { it.first == name }

    @Test
    fun forecastProductsAndPicturesOfTheSelectedCity() {
        prefs().edit().putString("selectedCity", "56294").putString("selectedCityName", "成都").commit()
        val main = mainActivity()
        val fragment = main.forecastFragment
        // Two rows (one group header, one product) and three pictures come from the stub's replies
        // for 成都.
        waitUntil { fragment.listData.size == 2 && fragment.imgListData.size == 3 }
        assertEquals(listOf("header", "normal"), fragment.listData.map(PaperTitle::cellType))
        assertEquals("成都市未来三天天气预报", fragment.listData[1].title)
        val list = fragment.requireView().findViewById<ListView>(R.id.list_view)
        assertEquals("短期预报", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.title_txt).text)

        // Tapping the product opens WebDetailActivity with its type and a page url ending in the
        // area code, and saves that code as areacode.
        shadowOf(list).performItemClick(1)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(WebDetailActivity::class.java.name, started.component?.className)
        assertEquals("dqyb", started.getStringExtra("type"))
        assertTrue(started.getStringExtra("url")!!.endsWith("/page/dqyb-510100"))
        assertEquals("510100", prefs().getString("areacode", ""))

        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.type_lv).visibility)
        // img2 must open the temperature forecast picture with the document search turned off.
        fragment.requireView().findViewById<ImageView>(R.id.img2).performClick()
        val picture = shadowOf(main).nextStartedActivity
        assertEquals("气温预报图", picture.getStringExtra("title"))
        assertTrue(picture.getBooleanExtra("noSearch", false))

        val fetched = requests("newproduct_Prediction.svt")
        val refresh = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // SwipeRefreshLayout offers no public trigger, so its private mListener is read by
        // reflection and called as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The list must be back at two rows, so a refresh replaces the rows instead of adding to
        // them.
        waitUntil { requests("newproduct_Prediction.svt") == fetched + 1 && fragment.listData.size == 2 }
    }

    @Test
    fun aCityWithoutProductsShowsTheServiceMessageAndAnEmptyList() {
        prefs().edit().putString("selectedCity", "56386").putString("selectedCityName", "乐山").commit()
        val fragment = mainActivity().forecastFragment
        // 乐山 has no products in the stub, so the service's message is toasted and the list stays
        // empty.
        waitUntil { toasted("暂无产品") }
        assertEquals(0, fragment.listData.size)
    }

    @Test
    fun aGroupWithoutItsListShowsOnlyItsTitle() {
        // The first group has no data array but must still give a title row: two titles plus one
        // item make three rows.
        val groups = """{"retcode":1,"data":[{"title":"短期预报"},{"title":"中期预报","data":[{"title":"未来十天"}]}]}"""
        WeatherServiceStub.replies["newproduct_Prediction.svt"] = groups
        WeatherServiceStub.replies["newhome_Prediction.svt"] = groups
        val main = mainActivity()
        // The same reply goes to the service tab through newhome_Prediction.svt, where it must
        // give four rows.
        waitUntil { main.forecastFragment.listData.size == 3 && main.serviceFragment.listData.size == 4 }
        assertEquals(listOf("短期预报", "中期预报", "未来十天"), main.forecastFragment.listData.map(PaperTitle::title))
    }
}
