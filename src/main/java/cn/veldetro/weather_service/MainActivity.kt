/*
 * Hosts five tab fragments in one container and switches between them by hiding and showing, never
 * by replacing. It keeps the city label in step with the "ws" preferences. At start it asks for
 * fine location. Once location is granted, locate reads a cached fix, stores its coordinates and
 * posts them to the service, then stores the city and code in the reply. Coming back from
 * UserInfoActivity with result code 963 refreshes every tab.
 */
package cn.veldetro.weather_service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    val mainFragment = MainFragment()
    val realTimeFragment = RealTimeFragment()
    val forecastFragment = ForecastFragment()
    val serviceFragment = ServiceFragment()
    val earlyWarningFragment = EarlyWarningFragment()
    /**
     * fragments and tabs are paired by index: tabs[i] is the label that shows fragments[i], so
     * both must keep the same length and order.
     */
    val fragments = listOf<Fragment>(mainFragment, realTimeFragment, forecastFragment, serviceFragment, earlyWarningFragment)
    val tabs = intArrayOf(R.id.tab_home, R.id.tab_live, R.id.tab_forecast, R.id.tab_service, R.id.tab_warning)
    /**
     * Index of the visible fragment; showTab hides this one before showing the new one, so it must
     * always name the fragment currently shown.
     */
    var currentTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // 各个页面在下面重新添加，不恢复系统保存的旧页面，以免重叠
        super.onCreate(null)
        setContentView(R.layout.activity_main)
        val transaction = supportFragmentManager.beginTransaction()
        for (i in fragments.indices) {
            transaction.add(R.id.main_container, fragments[i])
            // Each fragment is added once and all but the current one hidden, so switching tabs
            // never recreates a fragment.
            if (i != currentTab) transaction.hide(fragments[i])
            findViewById<TextView>(tabs[i]).setOnClickListener { showTab(i) }
        }
        transaction.commit()
        // Colours the labels after the commit; with currentTab 0 it hides and then shows the same
        // fragment in one transaction, which leaves it visible.
        showTab(currentTab)
        findViewById<TextView>(R.id.city_tv).setOnClickListener {
            startActivity(Intent(this, LocationCitiesActivity::class.java))
        }
        findViewById<ImageView>(R.id.user_btn).setOnClickListener {
            startActivityForResult(Intent(this, UserInfoActivity::class.java), 963)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locate()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume so a city chosen in LocationCitiesActivity shows on return; with no
        // saved choice the default name is used.
        findViewById<TextView>(R.id.city_tv).text =
            getSharedPreferences("ws", Context.MODE_PRIVATE).getString("selectedCityName", "四川")
    }

    fun showTab(index: Int) {
        // Both changes go in one transaction, so they are applied together.
        supportFragmentManager.beginTransaction().hide(fragments[currentTab]).show(fragments[index]).commit()
        currentTab = index
        for (i in tabs.indices) {
            // The selected label is opaque blue (0, 168, 241); every other label is gray.
            findViewById<TextView>(tabs[i]).setTextColor(if (i == index) Color.argb(255, 0, 168, 241) else Color.GRAY)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked, not requestCode, so any launched screen that returns
        // 963 triggers the refresh.
        if (resultCode == 963) {
            // 登录或退出后刷新各个页面
            mainFragment.refreshView()
            realTimeFragment.refreshView()
            forecastFragment.autoRefresh()
            serviceFragment.autoRefresh()
            earlyWarningFragment.autoRefresh()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 matches the request made in onCreate; a denial or an empty result array leaves
        // locate uncalled.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locate()
        }
    }

    // 取最近一次定位，保存经纬度并向服务器查询所在城市
    @SuppressLint("MissingPermission")
    fun locate() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Takes the first enabled provider with a cached fix, in getProviders order; with none the
        // method returns without saving or sending, and no new fix is requested.
        val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.firstOrNull() ?: return
        val sp = getSharedPreferences("ws", Context.MODE_PRIVATE)
        // Stored as floats, so the saved coordinates keep less precision than the doubles sent
        // below.
        sp.edit().putFloat("locationCityLat", location.latitude.toFloat())
            .putFloat("locationCityLong", location.longitude.toFloat()).apply()
        val body = FormBody.Builder()
            .add("lat", location.latitude.toString())
            .add("lon", location.longitude.toString())
            .build()
        val request = Request.Builder().url(city_code_url).post(body).build()
        if (ISDEBUG) Log.i("URL REQ: ", "$request" + "body:" + FormBody2String(body))
        // The callback runs on an OkHttp thread, so only the fragment refresh is posted to the
        // main thread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (ISDEBUG) Log.i("URL FAIL: ", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val resultStr = response.body?.string()
                if (ISDEBUG) Log.i("URL RESP: ", "string:$resultStr")
                // Failures are only logged; the coordinates saved above stay, and locationCity
                // keeps its earlier value.
                if (resultStr.isNullOrEmpty() || !response.isSuccessful) return
                val result = try { JSONObject(resultStr) } catch (e: Exception) { JSONObject() }
                if (result.optInt("retcode") == 1) {
                    sp.edit().putString("locationCity", result.optString("city"))
                        .putString("locationADCode", result.optString("code")).apply()
                    // The fragment may have no view yet, and then the refresh is skipped.
                    runOnUiThread { if (mainFragment.view != null) mainFragment.refreshView() }
                }
            }
        })
    }
}
