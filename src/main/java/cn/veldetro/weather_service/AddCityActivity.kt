/*
 * Lets the user search for cities and add one to their list. Typing in the filter field calls
 * getUserCities. That method posts the key to querycity_url and refills citiesList, which the
 * grid's NameAdapter displays. A new search cancels the previous request, which is held in the
 * call field. Tapping a grid item opens a confirmation dialog. On confirm, the city is appended to
 * the CITIES JSON array in the "ws" preferences when no account is stored, or sent to
 * handle_city_url through addCity, and the activity closes once the add succeeds. Network
 * callbacks arrive off the main thread, so every view or list change goes through runOnUiThread.
 */
package cn.veldetro.weather_service

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cn.veldetro.weather_service.adapter.NameAdapter
import cn.veldetro.weather_service.model.CodeName
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class AddCityActivity : AppCompatActivity() {

    /**
     * Holds the latest city query so the next query can cancel it, and a slower older response
     * cannot overwrite newer results.
     */
    var call: Call? = null
    /**
     * Shared with adapter and changed only on the UI thread, each time followed by
     * notifyDataSetChanged.
     */
    val citiesList = ArrayList<CodeName>()
    lateinit var adapter: NameAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_city)

        // Read once when the screen is created, so the dialog below uses this value. An empty
        // string selects local-only storage instead of the server call.
        val account = getSharedPreferences("ws",MODE_PRIVATE).getString("account","")!!

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = NameAdapter(this, citiesList)
        findViewById<GridView>(R.id.grid_view).adapter = adapter

        // Fills the grid with an empty key before the user types anything.
        getUserCities("")

        findViewById<GridView>(R.id.grid_view).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val dialog = AlertDialog.Builder(this@AddCityActivity)
                        .setTitle("提示")
                        .setMessage("添加城市：${citiesList[position].name} ？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton(
                                "添加",
                                { _, _ ->
                                    // Without an account the chosen cities are kept in local preferences
                                    if (account.isEmpty()) {
                                        val addCity = citiesList[position]
                                        val sharedPreferences =
                                            getSharedPreferences("ws", MODE_PRIVATE)
                                        val jsonArray = JSONArray(
                                            sharedPreferences.getString(
                                                "CITIES",
                                                "[]"
                                            )
                                        )
                                        // A city counts as already added only when both code and
                                        // name match a stored entry. The same code with a
                                        // different name is appended as a new entry.
                                        var isHas = false
                                        // When the stored array is empty the range is 0..-1, so
                                        // the loop does not run and the city is appended.
                                        for (i in 0..jsonArray.length() - 1) {
                                            if (jsonArray.getJSONObject(i)
                                                    .optString("code") == addCity.code && jsonArray.getJSONObject(
                                                    i
                                                ).optString("name") == addCity.name
                                            ) {
                                                isHas = true
                                                break
                                            }
                                        }
                                        if (!isHas) {
                                            jsonArray.put(addCity.toJsonObject())
                                            sharedPreferences.edit()
                                                .putString("CITIES", jsonArray.toString())
                                                .apply()
                                            // The screen closes only after a new city is saved. A
                                            // duplicate leaves it open and shows a toast instead.
                                            finish()
                                        } else {
                                            showToastMsg(this@AddCityActivity, "${addCity.name} 已经添加了")
                                        }

                                        // Leaves the button lambda so the server request below is
                                        // not also sent in local mode.
                                        return@setPositiveButton
                                    }
                                    // With an account, the server keeps the list. The "add" handle
                                    // tells the endpoint which operation to perform.
                                    addCity(
                                        account,
                                        citiesList[position].code,
                                        citiesList[position].name,
                                        "add"
                                    )
                                }
                        )
                        .create()
                dialog.show()
            }
        }
        findViewById<EditText>(R.id.city_filter_key).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Each edit starts a new query, and getUserCities cancels the one still in flight.
            override fun afterTextChanged(s: Editable?) {
                var key = findViewById<EditText>(R.id.city_filter_key).text.toString()
                if (key.isEmpty()) {
                    key = ""
                }
                getUserCities(key)
            }
        })

    }

    /**
     * The action-bar up arrow closes the activity; the item is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Posts the filter key and, on a usable reply, replaces citiesList with the returned code/name
     * pairs. It shows the progress view while the request is pending and hides it when a reply or
     * a real failure arrives.
     */
    fun getUserCities(key: String) {
        findViewById<View>(R.id.login_progress).visibility = View.VISIBLE
        val body = FormBody.Builder()
            .add("key", key)
            .build()
        val okHttpClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url(querycity_url)
            .post(body)
            .build()
        if (ISDEBUG) {
            Log.i("URL REQ: ", "$request" + "body:${FormBody2String(body)}")
        }
        // Cancelling first means only the most recent key's results reach the grid.
        call?.cancel()
        call = okHttpClient.newCall(request)
        call?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled()) return
                runOnUiThread {
                    findViewById<View>(R.id.login_progress).visibility = View.GONE
                    showToastMsg(this@AddCityActivity, "获取数据失败")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the OkHttp thread; it can be consumed only once.
                var resultStr = response.body?.string()
                if (ISDEBUG) {
                    Log.i("URL RESP: ", resultStr)
                }
                runOnUiThread {
                    findViewById<View>(R.id.login_progress).visibility = View.GONE
                }
                if (resultStr.isNullOrEmpty() || !response.isSuccessful) {
                    runOnUiThread {

                        showToastMsg(this@AddCityActivity, "数据异常，请稍后再试")
                    }
                    return
                }
                // If parsing fails, result stays an empty object whose optInt("retcode") is 0. The
                // reply is then treated as a failure with the default message.
                var result = JSONObject()
                try {
                    result = JSONObject(resultStr)
                } catch (e: Exception) {
                }
                val retcode = result.optInt("retcode")
                val retmsg = result.optString("retmsg", "数据异常，请稍后再试")
                // retcode 0 means the request failed; retmsg carries the reason
                if (retcode == 0) {
                    runOnUiThread {
                        showToastMsg(this@AddCityActivity, retmsg)
                    }
                    return
                }
                // If "data" is missing or not an array, arr stays empty, so the grid ends up
                // cleared.
                var arr = JSONArray()
                try {
                    arr = result.getJSONArray("data")
                } catch (e: Exception) {
                }

                // Entries are collected in server order, each needing string "name" and "code"
                // fields.
                val citiesTempList = ArrayList<CodeName>()
                for (i in 0..arr.length() - 1) {
                    val obj = arr.getJSONObject(i)
                    val name = obj.getString("name")
                    val code = obj.getString("code")
                    citiesTempList.add(CodeName(name, code))
                }
                // The new list is built off the UI thread and swapped in on it, so the adapter
                // never sees a half-filled list.
                runOnUiThread {
                    citiesList.clear()
                    citiesList.addAll(citiesTempList)
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Pins the font scale at 1, so the system font-size setting does not resize text in this
     * screen.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration: Configuration = resources.getConfiguration()
        configuration.fontScale= 1f //1 set the size of the font in the normal size 设置正常字体大小的倍数
        resources.updateConfiguration(null, null)
        return resources
    }

    /**
     * Posts account, code, handle and name to handle_city_url. The activity finishes only when the
     * body is non-empty, the HTTP status is successful and retcode is non-zero; otherwise it stays
     * open and shows a toast.
     */
    fun addCity(account: String, code: String, city: String, handle: String) {
        findViewById<View>(R.id.login_progress).visibility = View.VISIBLE
        val body = FormBody.Builder()
            .add("account", account)
            .add("code", code)
            .add("handle", handle)
            .add("name", city)
            .build()
        val okHttpClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url(handle_city_url)
            .post(body)
            .build()
        if (ISDEBUG) {
            Log.i("URL REQ: ", "$request" + "body:${FormBody2String(body)}")
        }
        // This call is not stored in the field, so a later search does not cancel a pending add.
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    findViewById<View>(R.id.login_progress).visibility = View.GONE
                    showToastMsg(this@AddCityActivity, "获取数据失败")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                var resultStr = response.body?.string()
                if (ISDEBUG) {
                    Log.i("URL RESP: ", resultStr)
                }
                // Unlike getUserCities, all result handling runs in one UI block, so each
                // return@runOnUiThread ends the handling.
                runOnUiThread {
                    findViewById<View>(R.id.login_progress).visibility = View.GONE
                    if (resultStr.isNullOrEmpty() || !response.isSuccessful) {

                        showToastMsg(this@AddCityActivity, "数据异常，请稍后再试")
                        return@runOnUiThread
                    }
                    var result = JSONObject()
                    try {
                        result = JSONObject(resultStr)
                    } catch (e: Exception) {
                    }
                    val retcode = result.optInt("retcode")
                    val retmsg = result.optString("retmsg", "数据异常，请稍后再试")
                    if (retcode == 0) {
                        showToastMsg(this@AddCityActivity, retmsg)
                        return@runOnUiThread
                    }
                    // Any non-zero retcode, for example 1, counts as success and returns to the
                    // previous screen.
                    finish()
                }
            }
        })
    }
}
