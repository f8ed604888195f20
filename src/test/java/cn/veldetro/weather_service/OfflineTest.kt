/*
 * Robolectric tests run with WeatherServiceStub offline, so requests fail at the transport level;
 * each screen must show the fetch-failure toast or empty text and hide its progress or unfilled
 * views.
 */
package cn.veldetro.weather_service

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stub.WeatherServiceStub

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @Before
    fun setUp() {
        freshService()
        // tearDown turns this off again so other test classes find the stub online.
        WeatherServiceStub.offline = true
    }

    @After
    fun tearDown() {
        WeatherServiceStub.offline = false
    }

    /**
     * Resets the toast record when the toast is found, so the next screen's wait cannot pass on an
     * earlier toast.
     */
    private fun failed(): Boolean = toasted("获取数据失败").also { if (it) ShadowToast.reset() }

    @Test
    fun tabsSayTheyCouldNotFetchAndHideWhatTheyCannotFill() {
        val main = mainActivity()
        val forecast = main.forecastFragment.requireView()
        val service = main.serviceFragment.requireView()
        // Both tabs fail in the background, so one wait covers the hidden views and the toast
        // together.
        waitUntil {
            forecast.findViewById<View>(R.id.type_lv).visibility == View.GONE &&
                service.findViewById<ListView>(R.id.tj_list_view).visibility == View.GONE && failed()
        }
    }

    @Test
    fun screensSayTheyCouldNotFetch() {
        val app = RuntimeEnvironment.getApplication()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.userName).setText("zhangsan")
        login.findViewById<EditText>(R.id.userPsw).setText("123456")
        login.findViewById<Button>(R.id.btn_login).performClick()
        waitUntil { failed() && login.findViewById<View>(R.id.login_progress).visibility == View.GONE }

        val cities = Robolectric.buildActivity(LocationCitiesActivity::class.java).setup().get()
        waitUntil { failed() && cities.findViewById<View>(R.id.login_progress).visibility == View.GONE }

        val user = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        // The version check must fail with the same toast that DownloadCheckCallback.onFailure
        // shows.
        user.findViewById<ConstraintLayout>(R.id.chk_new_version).performClick()
        waitUntil { failed() }

        val intent = Intent(app, WarningListActivity::class.java).putExtra("type", "预警")
        // Every filter extra is given as empty text; the failure must show in the empty-list label
        // with no items loaded.
        for (key in listOf("area", "alert_type", "alert_level", "keywords", "area_text")) intent.putExtra(key, "")
        val list = Robolectric.buildActivity(WarningListActivity::class.java, intent).setup().get()
        waitUntil { list.findViewById<TextView>(R.id.tv_list_empty).text == "获取数据失败" }
        assertEquals(0, list.warnDatas.size)
    }
}
