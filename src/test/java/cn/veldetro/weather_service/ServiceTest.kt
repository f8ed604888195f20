/*
 * Robolectric tests of the service tab's product lists. With an account and a city stored, the
 * fragment lists the account's groups, a divider and the public products, and also shows three
 * headlines. Without an account, only the public products appear. Each test begins with
 * freshService, so WeatherServiceStub's data and the app's preferences start out reset.
 */
package cn.veldetro.weather_service

import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @Before
    fun setUp() = freshService()

    @Test
    fun accountProductsThenPublicOnesAndTheHeadlines() {
        login("zhangsan")
        prefs().edit().putString("selectedCity", "56294").putString("selectedCityName", "成都").commit()
        val main = mainActivity()
        val fragment = main.serviceFragment
        // The lists fill only after the replies come back from okhttp's threads, so the test polls
        // until both lists reach the sizes asserted below.
        waitUntil { fragment.listData.size == 5 && fragment.tjListData.size == 3 }
        assertEquals(listOf("决策服务", "成都市重要天气报告", "divide", "公众服务", "成都天气周报"), fragment.listData.map { it.title })
        // newproduct_Prediction_three.svt in WeatherServiceStub sorts the headlines by date,
        // newest first, and keeps three, which gives this order.
        assertEquals(listOf("h104", "h103", "h102"), fragment.tjListData.map { it.code })

        // Row 1 is the second headline, h103. Clicking it must start WebContentActivity with a
        // local asset page that carries that id and its title.
        shadowOf(fragment.requireView().findViewById<ListView>(R.id.tj_list_view)).performItemClick(1)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(WebContentActivity::class.java.name, started.component?.className)
        assertEquals("file:///android_asset/publicServer/pages/homeEssential.html?id=h103&title=冬季防寒防冻提示",
            started.getStringExtra("url"))
    }

    @Test
    fun withoutAnAccountOnlyThePublicProductsShow() {
        val fragment = mainActivity().serviceFragment
        // With no account stored, only the two public entries may appear.
        waitUntil { fragment.listData.size == 2 }
        assertEquals(listOf("公众服务", "四川天气周报"), fragment.listData.map { it.title })
    }
}
