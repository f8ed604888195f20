/*
 * Robolectric tests of the kept-city list and the add-city screen, run against WeatherServiceStub.
 * They check where the list comes from: preferences without an account, or the service with one.
 * They also check how deleting and choosing change preferences and the main screen's label, and
 * what is shown when a reply is not JSON. Each test starts from freshService, and results that
 * arrive later are awaited with waitUntil.
 */
package cn.veldetro.weather_service

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.WeatherServiceStub

@RunWith(RobolectricTestRunner::class)
class CitiesTest {
    @Before
    fun setUp() = freshService()

    /**
     * Builds the row at position from the list's adapter and returns its child with the given id,
     * so no layout pass is needed before clicking.
     */
    private fun row(cities: LocationCitiesActivity, position: Int, id: Int): View {
        val list = cities.findViewById<ListView>(R.id.list_view)
        return list.adapter.getView(position, null, list).findViewById(id)
    }

    private fun cities() = Robolectric.buildActivity(LocationCitiesActivity::class.java).setup().get()

    @Test
    fun keptCitiesShowWithWeatherAndTheChosenOneBecomesTheAppsCity() {
        val kept = """[{"name":"成都","code":"56294"},{"name":"乐山","code":"56386"}]"""
        // commit writes synchronously, so the values are stored before any activity reads them.
        prefs().edit().putString("CITIES", kept).putString("selectedCity", "56294").putString("selectedCityName", "成都").commit()
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        assertEquals("成都", main.findViewById<TextView>(R.id.city_tv).text)
        main.findViewById<TextView>(R.id.city_tv).performClick()
        assertEquals(LocationCitiesActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        val cities = cities()
        // The kept JSON must reach city.svt unchanged in the cities field; flag 1 falls on 成都, the
        // selected code.
        waitUntil { cities.citiesWeatherList.size == 2 }
        assertEquals(kept, WeatherServiceStub.last("city.svt")!!["cities"])
        assertEquals(listOf(1, 0), cities.citiesWeatherList.map { it.flag })
        assertEquals(listOf(7, 3), cities.citiesWeatherList.map { it.weather })
        assertEquals("6.0 C\u00ba～ 11.0 C\u00ba", (row(cities, 0, R.id.templature) as TextView).text)

        row(cities, 0, R.id.btnDelete).performClick()
        waitUntil { cities.citiesWeatherList.size == 1 }
        // Without an account the deletion is written straight back to CITIES.
        assertEquals("""[{"name":"乐山","code":"56386"}]""", prefs().getString("CITIES", ""))

        row(cities, 0, R.id.city_face).performClick()
        assertTrue(cities.isFinishing)
        assertEquals(listOf("56386", "乐山"), listOf("selectedCity", "selectedCityName").map { prefs().getString(it, "") })
        // The kept JSON has no coordinates, so 29.57 must come from the stub's weather reply for
        // 乐山.
        assertEquals(29.57F, prefs().getFloat("cityLat", 0F))
        // Pausing and resuming reruns MainActivity.onResume, which rereads selectedCityName.
        mainController.pause().resume()
        assertEquals("乐山", main.findViewById<TextView>(R.id.city_tv).text)
        // The new choice also reaches the forecast request as its sta field.
        waitUntil { WeatherServiceStub.last("newproduct_Prediction.svt")!!["sta"] == "56386" }
    }

    @Test
    fun withAnAccountTheServiceKeepsTheCities() {
        // With an account the list comes from the service, not preferences, and a delete goes to
        // handle_city.svt with account, code, handle and name.
        login("zhangsan")
        val cities = cities()
        waitUntil { cities.citiesWeatherList.size == 2 }
        assertEquals(listOf("成都", "绵阳"), cities.citiesWeatherList.map { it.city })
        row(cities, 1, R.id.btnDelete).performClick()
        waitUntil { cities.citiesWeatherList.size == 1 }
        assertEquals(mapOf("account" to "zhangsan", "code" to "56196", "handle" to "delete", "name" to "绵阳"),
            WeatherServiceStub.last("handle_city.svt"))
    }

    @Test
    fun aReplyWithoutAMessageFillsTheListAndOneThatIsNoDataSaysSo() {
        // A reply without retmsg must still fill the list; the later HTML reply must give the
        // generic data-error toast.
        WeatherServiceStub.replies["city.svt"] = """{"retcode":1,"data":[{"city":"成都","code":"56294"}]}"""
        val cities = cities()
        waitUntil { cities.citiesWeatherList.size == 1 }
        WeatherServiceStub.replies["city.svt"] = "<html>服务器维护中</html>"
        cities()
        waitUntil { toasted("数据异常，请稍后再试") }
    }

    /**
     * Waits for the four cities the stub offers, filters them to one, taps it and confirms the
     * dialog; callers assert what follows.
     */
    private fun addCity(key: String): AddCityActivity {
        val add = Robolectric.buildActivity(AddCityActivity::class.java).setup().get()
        waitUntil { add.citiesList.size == 4 }
        add.findViewById<EditText>(R.id.city_filter_key).setText(key)
        waitUntil { add.citiesList.size == 1 }
        add.findViewById<GridView>(R.id.grid_view).performItemClick(null, 0, 0)
        clickPositive()
        return add
    }

    @Test
    fun addingKeepsTheCityLocallyAndRefusesOneAlreadyKept() {
        val first = addCity("绵")
        assertTrue(first.isFinishing)
        assertEquals("""[{"name":"绵阳","code":"56196"}]""", prefs().getString("CITIES", ""))
        // Adding a kept city again is refused with a toast naming it.
        val again = addCity("绵")
        assertEquals("绵阳 已经添加了", toastText())
        // A key that matches nothing gives the not-found toast.
        again.findViewById<EditText>(R.id.city_filter_key).setText("北京")
        waitUntil { toasted("没有找到城市") }
    }

    @Test
    fun withAnAccountAddingGoesToTheService() {
        login("zhangsan")
        val added = addCity("乐山")
        waitUntil { added.isFinishing }
        // The service reply arrives later, so the test waits for the screen to finish before
        // reading the request.
        assertEquals("add", WeatherServiceStub.last("handle_city.svt")!!["handle"])
        addCity("成都")
        waitUntil { toastText() == "成都 已经添加了" }
    }

    @Test
    fun addingAndSearchingSayWhenTheReplyIsNoData() {
        login("zhangsan")
        WeatherServiceStub.replies["handle_city.svt"] = "<html>服务器维护中</html>"
        val add = addCity("乐山")
        waitUntil { toasted("数据异常，请稍后再试") }
        // The screen stays open when the add reply cannot be read; resetting toasts makes the
        // second wait depend on the search alone.
        assertFalse(add.isFinishing)
        ShadowToast.reset()
        WeatherServiceStub.replies["querycity.svt"] = "<html>服务器维护中</html>"
        add.findViewById<EditText>(R.id.city_filter_key).setText("北京")
        waitUntil { toasted("数据异常，请稍后再试") }
    }
}
