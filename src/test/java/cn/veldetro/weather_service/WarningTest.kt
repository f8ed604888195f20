/*
 * Tests of the warning map tab and WarningListActivity, run against WeatherServiceStub's
 * warn_gis.svt. setUp stores a selected city before each test. The map test drives the page bridge
 * the way the page script would, and uses the list screen's result to filter the map. The list
 * test narrows results by keyword, type, grade and area, then checks the filters it returns. The
 * last test checks the no-data path on both screens.
 */
package cn.veldetro.weather_service

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowToast
import stub.WeatherServiceStub

@RunWith(RobolectricTestRunner::class)
class WarningTest {
    @Before
    fun setUp() {
        freshService()
        prefs().edit().putString("selectedCity", "56187").putString("selectedCityName", "四川").commit()
    }

    @Test
    fun mapShowsTheWarningsOfTheCategoryAndOpensThem() {
        val main = mainActivity()
        val fragment = main.earlyWarningFragment
        val view = fragment.requireView()
        // The count label and the three map locations fill only after the reply arrives.
        waitUntil { fragment.locations.size == 3 && view.findViewById<TextView>(R.id.msg_count).text == "3" }
        assertEquals("当前生效预警信号", view.findViewById<TextView>(R.id.tv1).text)
        val web = view.findViewById<WebView>(R.id.t_web_view)
        // Only the last marker script loaded is checked: its first coordinates and its final
        // station id.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:addMarker(30.84,106.11,"))
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith(",'S511302')"))

        // the page calls the bridge on its own thread, not on the main one
        Thread { callBridge(web, "clickIcon", "S510104") }.apply { start() }.join()
        // Clicking the icon for station S510104 must offer a choice dialog with at least two rows;
        // row 1 must open that station's second warning page.
        waitUntil("the choice of warnings") { ShadowDialog.getLatestDialog() is EarlyWarningChooseDialog }
        val choose = ShadowDialog.getLatestDialog()
        shadowOf(choose.findViewById<ListView>(R.id.list_view)).performItemClick(1)
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(shadowOf(main).nextStartedActivity.getStringExtra("url")!!.endsWith("/page/warn-510104-2"))
        // Station S511302 opens its warning page directly, with no choice dialog waited for.
        Thread { callBridge(web, "clickIcon", "S511302") }.apply { start() }.join()
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(shadowOf(main).nextStartedActivity.getStringExtra("url")!!.endsWith("/page/warn-511302-1"))

        view.findViewById<ImageView>(R.id.search_warn).performClick()
        // The search icon must start WarningListActivity for result, passing the current category
        // as type.
        val search = shadowOf(main).nextStartedActivityForResult
        assertEquals(WarningListActivity::class.java.name, search.intent.component?.className)
        assertEquals("预警信号", search.intent.getStringExtra("type"))
        val filters = Intent().putExtra("area", "510104").putExtra("alert_type", "").putExtra("alert_level", "")
            .putExtra("keywords", "").putExtra("area_text", "锦江区")
        // The list's result code 9987 with area 510104 must trigger a new warn_gis.svt request.
        // The stub keeps warnings whose areacode starts with the area, which leaves two.
        shadowOf(main).receiveResult(search.intent, 9987, filters)
        waitUntil { view.findViewById<TextView>(R.id.msg_count).text == "2" }
        assertEquals("510104", WeatherServiceStub.last("warn_gis.svt")!!["area"])

        // Tapping txt_yj switches the category, so the next request carries a different type and
        // the header changes.
        view.findViewById<TextView>(R.id.txt_yj).performClick()
        waitUntil { view.findViewById<TextView>(R.id.tv1).text == "当前生效预警" }
        assertEquals("预警", WeatherServiceStub.last("warn_gis.svt")!!["type"])
    }

    private fun warningList(): WarningListActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WarningListActivity::class.java)
        // Every filter is empty, so WeatherServiceStub's startsWith and contains tests match every
        // warning of the category.
        for (key in listOf("area", "alert_type", "alert_level", "keywords", "area_text")) intent.putExtra(key, "")
        intent.putExtra("type", "预警信号")
        return Robolectric.buildActivity(WarningListActivity::class.java, intent).setup().get()
    }

    @Test
    fun warningListNarrowsByItsFiltersAndOpensARow() {
        val list = warningList()
        waitUntil { list.warnDatas.size == 3 && list.areaAlerts.size == 2 }
        assertEquals("四川", list.findViewById<TextView>(R.id.tv_warn_area).text)
        assertEquals("预警信号列表", list.findViewById<TextView>(R.id.title_tv).text)

        val keys = list.findViewById<EditText>(R.id.et_keys)
        keys.setText("大风")
        // Search runs on the IME search action. The stub keeps titles containing the keywords, so
        // clearing them restores all three.
        keys.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { list.warnDatas.size == 1 }
        keys.setText("")
        keys.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { list.warnDatas.size == 3 }

        // Row 0 must open a warning page in WebDetailActivity.
        shadowOf(list.findViewById<ListView>(R.id.warning_list_view)).performItemClick(0)
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(WebDetailActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getStringExtra("url")!!.contains("/page/warn-"))

        list.findViewById<TextView>(R.id.tv_warn_type).performClick()
        // Popup rows are picked by the index of their label, so the test holds whatever order the
        // lists have.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(list.typeAlerts.indexOf("暴雨"))
        waitUntil { list.warnDatas.size == 2 }
        list.findViewById<TextView>(R.id.tv_warn_grade).performClick()
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(list.gradeAlerts.indexOf("蓝"))
        waitUntil { list.warnDatas.size == 1 }
        list.findViewById<TextView>(R.id.tv_warn_area).performClick()
        // Area row 0 narrows the type and grade filters further, leaving no warnings, so the empty
        // text shows.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0)
        waitUntil { list.findViewById<TextView>(R.id.tv_list_empty).text == "暂无预警信号信息" }
        assertEquals(0, list.warnDatas.size)

        list.findViewById<ImageView>(R.id.back2upper).performClick()
        // Going back must return 9987 along with the chosen filters. Area row 0 gives code 510100
        // and its name.
        assertEquals(9987, shadowOf(list).resultCode)
        val result = shadowOf(list).resultIntent
        assertEquals(listOf("510100", "暴雨", "蓝", "成都市"),
            listOf("area", "alert_type", "alert_level", "area_text").map { result.getStringExtra(it) })
    }

    @Test
    fun mapAndListSayWhenTheReplyIsNoData() {
        // The HTML override makes warn_gis.svt answer with something other than JSON for both
        // screens.
        WeatherServiceStub.replies["warn_gis.svt"] = "<html>服务器维护中</html>"
        mainActivity()
        waitUntil { toasted("数据异常，请稍后再试") }
        // Clearing the toasts makes the list's wait require a toast of its own, not the map's
        // earlier one.
        ShadowToast.reset()
        val list = warningList()
        waitUntil { toasted("数据异常，请稍后再试") && list.findViewById<TextView>(R.id.tv_list_empty).text == "暂无预警信号信息" }
    }
}
