/*
 * Shows the user's cities in a list, where a city can be chosen as the current one or deleted. The
 * list is refetched from the server on every resume; without a stored account, the local CITIES
 * JSON is posted along with the empty account. Choosing a city saves it to the "ws" preferences
 * and closes the screen, while deleting one edits the local CITIES or asks the server, then
 * refetches.
 */
package cn.veldetro.weather_service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import cn.veldetro.weather_service.adapter.CustomAdapter
import cn.veldetro.weather_service.model.OwnCityWeather
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class LocationCitiesActivity : AppCompatActivity() {
    /**
     * The adapter shares this list, and the click callbacks index it by position, so it must match
     * the rows on screen.
     */
    val citiesWeatherList = ArrayList<OwnCityWeather>()
    lateinit var adapter: CustomAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_cities)
        // The first callback deletes the clicked city and the second makes it the current city;
        // both return true.
        adapter = CustomAdapter(this, citiesWeatherList, { position ->
            deleteCity(citiesWeatherList[position])
            true
        }, { position ->
            chooseCity(citiesWeatherList[position])
            true
        })
        findViewById<ListView>(R.id.list_view).adapter = adapter
        findViewById<ImageView>(R.id.back_upper).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.add_city).setOnClickListener {
            startActivity(Intent(this, AddCityActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetching here also shows cities added in AddCityActivity once the user returns.
        getCities()
    }

    /**
     * An empty value means signed out; the default keeps the !! from failing on a missing key.
     */
    fun account(): String = getSharedPreferences("ws", Context.MODE_PRIVATE).getString("account", "")!!

    fun getCities() {
        findViewById<View>(R.id.login_progress).visibility = View.VISIBLE
        val account = account()
        val builder = FormBody.Builder().add("account", account)
        if (account.isEmpty()) {
            // 未登录时提交本地保存的城市
            builder.add("cities", getSharedPreferences("ws", Context.MODE_PRIVATE).getString("CITIES", "[]")!!)
        }
        val body = builder.build()
        val request = Request.Builder().url(city_url).post(body).build()
        if (ISDEBUG) Log.i("URL REQ: ", "$request" + "body:" + FormBody2String(body))
        // UserCitiesCallback gets the reply on OkHttp's thread; the spinner shown above stays
        // until something hides it.
        OkHttpClient().newCall(request).enqueue(UserCitiesCallback(this))
    }

    fun chooseCity(city: OwnCityWeather) {
        // apply updates the in-memory preferences at once and writes to disk later, so code that
        // reads them after finish sees the new city.
        getSharedPreferences("ws", Context.MODE_PRIVATE).edit()
            .putString("selectedCity", city.code)
            .putString("selectedCityName", city.city)
            .putFloat("cityLat", city.cityLat)
            .putFloat("cityLong", city.cityLong)
            .apply()
        finish()
    }

    fun deleteCity(city: OwnCityWeather) {
        val account = account()
        if (account.isEmpty()) {
            val sp = getSharedPreferences("ws", Context.MODE_PRIVATE)
            // Entries are compared as JSON text, so one is removed only if its serialization, key
            // order included, equals the city's toJsonObject output; every match is removed,
            // duplicates too.
            val kept = JSONArray(sp.getString("CITIES", "[]"))
            val removed = city.toJsonObject().toString()
            val remaining = JSONArray()
            for (i in 0 until kept.length()) {
                if (kept.getJSONObject(i).toString() != removed) remaining.put(kept.getJSONObject(i))
            }
            sp.edit().putString("CITIES", remaining.toString()).apply()
            getCities()
            return
        }
        findViewById<View>(R.id.login_progress).visibility = View.VISIBLE
        val body = FormBody.Builder()
            .add("account", account)
            .add("code", city.code)
            .add("handle", "delete")
            .add("name", city.city)
            .build()
        val request = Request.Builder().url(handle_city_url).post(body).build()
        if (ISDEBUG) Log.i("URL REQ: ", "$request" + "body:" + FormBody2String(body))
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    findViewById<View>(R.id.login_progress).visibility = View.GONE
                    showToastMsg(this@LocationCitiesActivity, "获取数据失败")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val resultStr = response.body?.string()
                if (ISDEBUG) Log.i("URL RESP: ", "string:$resultStr")
                runOnUiThread {
                    findViewById<View>(R.id.login_progress).visibility = View.GONE
                    if (resultStr.isNullOrEmpty() || !response.isSuccessful) {
                        showToastMsg(this@LocationCitiesActivity, "数据异常，请稍后再试")
                        return@runOnUiThread
                    }
                    // Text that fails to parse becomes an empty object, whose retcode reads as 0,
                    // so it is shown as a refusal with an empty message.
                    val result = try { JSONObject(resultStr) } catch (e: Exception) { JSONObject() }
                    // A retcode of 0 means the server refused, and its retmsg is toasted; any
                    // other value counts as success and reloads the list.
                    if (result.optInt("retcode") == 0) {
                        showToastMsg(this@LocationCitiesActivity, result.optString("retmsg"))
                        return@runOnUiThread
                    }
                    getCities()
                }
            }
        })
    }
}
