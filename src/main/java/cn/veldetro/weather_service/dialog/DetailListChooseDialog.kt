/*
 * Shows a dialog where the user picks a date range, loads matching items from a documents endpoint
 * and lists them. Tapping an item sends its url to the caller's handler and closes the dialog.
 * onCreate fills in default dates and calls autoLoad, and each accepted date change calls autoLoad
 * again. autoLoad runs an OkHttp request on a background thread, then passes the parsed items back
 * through refreshHandler so that chooseList and the adapter change only on that handler's looper.
 * The caller's handler receives error text as what=1 and a chosen url as what=2.
 */
package cn.veldetro.weather_service.dialog

import android.app.Dialog
import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.widget.ListView
import android.widget.TextView

import cn.veldetro.weather_service.ISDEBUG
import cn.veldetro.weather_service.R
import cn.veldetro.weather_service.adapter.DocAdapter
import cn.veldetro.weather_service.model.ProductMedia
import cn.veldetro.weather_service.FormBody2String
import cn.veldetro.weather_service.products_docs_url
import cn.veldetro.weather_service.showToastMsg

import java.io.IOException
import java.util.Calendar

import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class DetailListChooseDialog(context: Context, val account: String, val type: String, val handler: Handler) : Dialog(context) {
    /**
     * Assigned in onCreate before the first autoLoad. Both refreshHandler's message 1 and the post
     * block in autoLoad use it, so autoLoad must not run before onCreate.
     */
    lateinit var adapter: DocAdapter
    /**
     * Backing list shared with the adapter. It is cleared and refilled only through
     * refreshHandler, so list and adapter stay in step.
     */
    val chooseList=ArrayList<ProductMedia>()
    private val list_view by lazy { findViewById<ListView>(R.id.list_view) }
    private val start_time by lazy { findViewById<TextView>(R.id.start_time) }
    private val end_time by lazy { findViewById<TextView>(R.id.end_time) }
    /**
     * Bound to the looper of the thread that constructs the dialog. It handles only what=1,
     * redrawing the list after autoLoad clears it, and returns true so every message counts as
     * handled.
     */
    val refreshHandler = Handler(Handler.Callback {
        when(it.what){
            1 -> {
                adapter.notifyDataSetChanged()
            }
        }
        return@Callback true
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_list_choose)
        adapter= DocAdapter(LayoutInflater.from(this.context), chooseList)
        this.list_view.adapter = adapter
        // position indexes chooseList directly, because that list backs the adapter.
        this.list_view.setOnItemClickListener { parent, view, position, id ->
            handler.obtainMessage().apply {
                what = 2
                obj = chooseList[position].url
            }.sendToTarget()
            this.dismiss()
        }
        // Default range runs from the first of the current month to today. Calendar.MONTH is
        // zero-based, so a month index of 2 with day 7 gives "-03-01" and "-03-07".
        val calen = Calendar.getInstance()
        val years = calen.get(Calendar.YEAR)
        val months = calen.get(Calendar.MONTH) + 1
        val days = calen.get(Calendar.DAY_OF_MONTH)
        this.start_time.setText("$years-${parse2num(months)}-01")
        this.end_time.setText("$years-${parse2num(months)}-${parse2num(days)}")
        this.start_time.setOnClickListener {
            val dpd = DatePickerDialog(context, R.style.LightDialog)
            // The picked start date is applied as it is; only the end picker checks the order of
            // the two dates.
            dpd.setOnDateSetListener { _, year, month, dayOfMonth ->
                start_time.setText("$year-${parse2num(month + 1)}-${parse2num(dayOfMonth)}")
                // The range covers whole days, from 00:00:00 on the start date to 23:59:59 on the
                // end date.
                autoLoad("${start_time.text}"+" 00:00:00","${end_time.text}"+" 23:59:59")
            }
            dpd.show()
        }
        this.end_time.setOnClickListener {
            val dpd = DatePickerDialog(this.context, R.style.LightDialog)
            dpd.setOnDateSetListener { _, year, month, dayOfMonth ->
                val setstr = "$year" + "-" + parse2num(month + 1) + "-" + parse2num(dayOfMonth)
                // Compares the dates as strings, which matches date order because parse2num pads
                // month and day. For example, "-03-10" sorts after "-03-09". When the end is
                // earlier than the start, a toast is shown and the end date stays unchanged.
                if ("${start_time.text}" != "" && "${start_time.text}" > setstr) {
                    showToastMsg(context, "结束时间不能早于开始时间")
                } else {
                    end_time.setText(setstr)
                    autoLoad("${start_time.text}"+" 00:00:00","${end_time.text}"+" 23:59:59")
                }
            }
            dpd.show()
        }
        autoLoad("${start_time.text}"+" 00:00:00","${end_time.text}"+" 23:59:59")
    }

    /**
     * Zero-pads to two digits: 7 gives "07" and 12 gives "12".
     */
    fun parse2num(i: Int) = if (i < 10) "0$i" else "" + i

    /**
     * Reads selectedCity from the "ws" preferences and falls back to an empty string.
     */
    fun city() = context.getSharedPreferences("ws", Context.MODE_PRIVATE).getString("selectedCity", "")!!

    fun autoLoad(starttime:String,endtime:String) {
        // Empties the visible list while the request is in flight; the post block below replaces
        // its contents with the results.
        chooseList.clear()
        refreshHandler.sendEmptyMessage(1)
        val postBody = FormBody.Builder()
                .add("account", account)
                .add("type", type)
                .add("city", city())
                .add("name",context.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("selectedCityName", "").toString())
                .add("starttime",starttime)
                .add("endtime",endtime)
                .add("areacode",context.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("areacode", "").toString())
                .build()
        val httpClient = OkHttpClient()
        val req = Request.Builder().url(products_docs_url).post(postBody).build()
        if (ISDEBUG) {
            Log.i("URL REQ: ", "$req" + "body:" + FormBody2String(postBody))
        }
        // enqueue runs these callbacks off the main thread, so every UI change goes through a
        // handler.
        httpClient.newCall(req).enqueue(object : Callback {
            // A network failure is reported to the caller as what=1 with error text, and the list
            // stays empty.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                handler.obtainMessage().apply {
                    what = 1
                    obj = "获取数据失败"
                }.sendToTarget()
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                // The body can be read only once. A null or empty body, or a non-2xx status, goes
                // to the else branch.
                val res = response.body?.string()
                if (ISDEBUG) {
                    Log.i("URL RESP: ", res)
                }
                if (res != null && res.isNotEmpty() && response.isSuccessful) {
                    var jsono = JSONObject()
                    try {
                        jsono = JSONObject(res)
                    } catch (e: Exception) {
                        handler.obtainMessage().apply {
                            what = 1
                            obj = "数据异常，请稍后再试"
                        }.sendToTarget()
                        return
                    }
                    // retcode 0 means the request failed; report the server's message
                    if (jsono.optInt("retcode") == 0) {
                        handler.obtainMessage().apply {
                            what = 1
                            obj = jsono.optString("retmsg","该产品不存在")
                        }.sendToTarget()
                        return
                    }
                    // A missing or non-array "data" is treated as an empty array, which leads to
                    // the not-found message below.
                    val data = try {
                        jsono.getJSONArray("data")
                    } catch (e: Exception) {
                        null
                    } ?: JSONArray()
                    val tmp = ArrayList<ProductMedia>()
                    for (i in 0 until data.length()) {
                        val json = data.getJSONObject(i)
                        tmp.add(ProductMedia(
                                json.optString("title"),
                                json.optString("url"),
                                json.optString("date"),
                                json.optString("unit")
                        ))
                    }
                    // Swaps in the new items on refreshHandler's looper, so the list and the
                    // adapter change together.
                    refreshHandler.post {
                        chooseList.clear()
                        chooseList.addAll(tmp)
                        adapter.notifyDataSetChanged()
                    }
                    // Checks tmp rather than chooseList, because the posted swap may not have run
                    // yet.
                    if (tmp.size < 1) {
                        handler.obtainMessage().apply {
                            what = 1
                            obj = "该产品不存在"
                        }.sendToTarget()
                    }
                } else {
                    handler.obtainMessage().apply {
                        what = 1
                        obj = "数据异常，请稍后再试"
                    }.sendToTarget()
                }
            }
        })
    }
}
