/*
 * Robolectric tests of WebDetailActivity, its document search dialog and DocReadActivity. The
 * detail screen is built from intent extras. The search asks products.svt for documents between
 * two dates, sending the account, type and stored areacode. The tests check the dates sent, the
 * refusal of an end before the start, and the document that a picked row opens. Others cover a
 * non-JSON reply, the noSearch flag and a document with an empty url.
 */
package cn.veldetro.weather_service

import android.app.DatePickerDialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import cn.veldetro.weather_service.dialog.DetailListChooseDialog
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
import stub.WeatherServiceStub

@RunWith(RobolectricTestRunner::class)
class ProductTest {
    @Before
    fun setUp() = freshService()

    private fun detail(vararg extras: Pair<String, Any>): WebDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebDetailActivity::class.java)
        // Booleans go in as boolean extras and every other value as its string form.
        for ((key, value) in extras) if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString())
        return Robolectric.buildActivity(WebDetailActivity::class.java, intent).setup().get()
    }

    private fun pickDate(field: TextView, year: Int, month: Int, day: Int) {
        field.performClick()
        // A click on a date field must open a DatePickerDialog, whose listener is then called with
        // the chosen date.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        shadowOf(picker).onDateSetListenerCallback.onDateSet(null, year, month, day)
    }

    @Test
    fun productDetailFindsTheDocumentsOfItsDatesAndOpensOne() {
        prefs().edit().putString("areacode", "510000").commit()
        val page = "$SERVERADDRESS/page/dqyb-510000"
        val activity = detail("url" to page, "title" to "短期预报", "account" to "zhangsan", "type" to "dqyb")
        assertEquals(page, shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals("短期预报", activity.findViewById<TextView>(R.id.title_tv).text)

        activity.findViewById<ImageView>(R.id.search_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DetailListChooseDialog
        // The search sent when the dialog opens finds nothing, and its end time covers the whole
        // last day.
        waitUntil { toasted("该产品不存在") }
        assertTrue(WeatherServiceStub.last("products.svt")!!["endtime"]!!.endsWith(" 23:59:59"))
        // Months are zero-based as in DatePickerDialog: 10 is November, giving the starttime
        // 2026-11-01 00:00:00 checked below.
        pickDate(dialog.findViewById(R.id.start_time), 2026, 10, 1)
        // the reply is handed to the main thread before it changes the list
        val end = System.currentTimeMillis() + 10_000
        // Sleeps in 5 ms steps, up to ten seconds, until message 0 is queued, so chooseList is
        // read before the main thread handles it.
        while (!dialog.refreshHandler.hasMessages(0) && dialog.chooseList.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals(0, dialog.chooseList.size)
        waitUntil { dialog.chooseList.size == 2 }
        val sent = WeatherServiceStub.last("products.svt")!!
        assertEquals(listOf("zhangsan", "dqyb", "510000", "2026-11-01 00:00:00"),
            listOf("account", "type", "areacode", "starttime").map { sent[it] })

        // Month 9 is October, so 2026-10-31 precedes the start 2026-11-01 and is refused with a
        // toast.
        pickDate(dialog.findViewById(R.id.end_time), 2026, 9, 31)
        assertEquals("结束时间不能早于开始时间", toastText())

        val list = dialog.findViewById<ListView>(R.id.list_view)
        // Row 1 of the two results must open DocReadActivity on that document's page url.
        list.performItemClick(null, 1, 1)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val doc = shadowOf(activity).nextStartedActivity
        assertEquals(DocReadActivity::class.java.name, doc.component?.className)
        assertEquals("$SERVERADDRESS/page/dqyb-118", doc.getStringExtra("url"))
    }

    @Test
    fun documentSearchSaysWhenTheReplyIsNoData() {
        WeatherServiceStub.replies["products.svt"] = "<html>服务器维护中</html>"
        detail("url" to "$SERVERADDRESS/page/dqyb-510000", "type" to "dqyb").findViewById<ImageView>(R.id.search_btn).performClick()
        waitUntil { toasted("数据异常，请稍后再试") }
    }

    @Test
    fun noSearchHidesTheSearchButton() {
        val activity = detail("url" to "$SERVERADDRESS/page/warn-1", "noSearch" to true)
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.search_btn).visibility)
    }

    @Test
    fun documentShowsItsUrlOrTheNoDataPage() {
        val app = RuntimeEnvironment.getApplication()
        val withUrl = Intent(app, DocReadActivity::class.java).putExtra("url", "$SERVERADDRESS/page/dqyb-118")
        val read = Robolectric.buildActivity(DocReadActivity::class.java, withUrl).setup().get()
        assertEquals("$SERVERADDRESS/page/dqyb-118", shadowOf(read.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // An empty url must load inline no-data HTML instead of a page.
        val empty = Robolectric.buildActivity(DocReadActivity::class.java, Intent(app, DocReadActivity::class.java).putExtra("url", ""))
            .setup().get()
        assertTrue(shadowOf(empty.findViewById<WebView>(R.id.web_view)).lastLoadData.data.contains("There has no data!"))
    }
}
