/*
 * Shows a service screen with two lists: a sectioned product list filled by one POST request and a
 * list of code/name entries filled by a second request. getNetData starts the second request
 * first, clears the product list, then posts the account, station and name read from the "ws"
 * preferences. The response is parsed on a background thread into a temporary list, which replaces
 * listData on the UI thread. onResume reloads only when the selected station or name has changed,
 * while pull-to-refresh and autoRefresh reload every time. Tapping a normal row opens a web detail
 * screen, and tapping a second-list row opens a bundled asset page.
 */
package cn.veldetro.weather_service

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.veldetro.weather_service.adapter.ServiceAdapter
import cn.veldetro.weather_service.model.CodeName
import cn.veldetro.weather_service.model.PaperTitle

import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class ServiceFragment : Fragment() {

    /**
     * Rows for the main list, mixing header rows and normal rows. The adapter shares this list, so
     * callbacks change it on the UI thread and then call notifyDataSetChanged.
     */
    val listData = ArrayList<PaperTitle>()
    /**
     * Entries for the second list. The anonymous adapter and the click handler both read it by
     * position.
     */
    val tjListData = ArrayList<CodeName>()
    var adapter: ServiceAdapter? = null
    var tjAdapter: BaseAdapter? = null
    var contentView: View? = null
    /**
     * Station code joined to the city name from the last load that onResume started. It starts
     * empty, so the first resume loads unless both stored values are empty.
     */
    var upperCity: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fv =  inflater.inflate(R.layout.fragment_service, container, false)
        adapter = ServiceAdapter(inflater, listData)
        fv.findViewById<ListView>(R.id.list_view).adapter = adapter
        // Pull-to-refresh reloads both lists. The main request's callbacks turn the spinner off.
        fv.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            getNetData()
        }
        fv.findViewById<ListView>(R.id.list_view).setOnItemClickListener { parent, itemView, position, id ->
            val fItem = listData[position]
            // Header rows, which are section titles and the divide marker, ignore taps.
            if (fItem.cellType == "normal") {
                val intent = Intent(activity, WebDetailActivity::class.java)
                intent.putExtra("account", account())
                intent.putExtra("type", fItem.type)
                intent.putExtra("url", fItem.url)
                // The tapped row's areacode is saved to the "ws" preferences with apply() before
                // the detail activity starts.
                inflater.context.getSharedPreferences("ws", Context.MODE_PRIVATE).edit().putString("areacode", fItem.areacode).apply()
                startActivity(intent)
            }
        }

        // Minimal adapter over tjListData. It inflates a new simple_list_item_1 on every call
        // instead of reusing convertView, and draws each name in white.
        tjAdapter =  object : BaseAdapter() {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = inflater.inflate(android.R.layout.simple_list_item_1, null)
                view.findViewById<TextView>(android.R.id.text1).text = tjListData[position].name
                view.findViewById<TextView>(android.R.id.text1).setTextColor(Color.WHITE)
                return view
            }

            override fun getItem(position: Int): Any = tjListData[position]

            override fun getItemId(position: Int): Long = position.toLong()

            override fun getCount(): Int = tjListData.size
        }
        fv.findViewById<ListView>(R.id.tj_list_view).adapter = tjAdapter
        fv.findViewById<ListView>(R.id.tj_list_view).setOnItemClickListener { parent, itemView, position, id ->
            val item = tjListData[position]
            val intent = Intent(activity, WebContentActivity::class.java)
            // Code and name become the id and title query parameters of a bundled asset page. For
            // example, code 12 named X gives homeEssential.html?id=12&title=X.
            intent.putExtra("url", "file:///android_asset/publicServer/pages/homeEssential.html?id=${item.code}&title=${item.name}")
            startActivity(intent)
        }
        // Visibility is set once, when the view is created, from whatever tjListData holds at that
        // moment. An empty list hides both the list and its heading.
        if (tjListData.size == 0) {
            fv.findViewById<ListView>(R.id.tj_list_view).visibility = View.GONE
            fv.findViewById<TextView>(R.id.tj_head_tv).visibility = View.GONE
        }else{
            fv.findViewById<ListView>(R.id.tj_list_view).visibility = View.VISIBLE
            fv.findViewById<TextView>(R.id.tj_head_tv).visibility = View.VISIBLE
        }


        // Kept so that onResume and the network callbacks can reach the refresh layout and lists
        // after creation.
        contentView = fv
        return fv
    }

    /**
     * Account from the "ws" preferences, or an empty string if it is unset. The fragment must be
     * attached to an activity.
     */
    fun account() : String = this.activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("account", "")!!

    /**
     * Selected station code and display name. Each falls back to a fixed default when unset.
     */
    fun city(): String = this.context?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("selectedCity", "56187")!!

    fun name(): String = this.context?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("selectedCityName", "四川")!!

    override fun onResume() {
        super.onResume()
        val tmp_city = city() + name()
        // Reload only when station code plus name differs from the last load. For example,
        // returning to the fragment with the same selection does nothing.
        if (upperCity != tmp_city) {
            upperCity = tmp_city
            // The spinner is turned on here because this load did not come from a pull gesture.
            contentView?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = true
            getNetData()
        }
    }

    fun autoRefresh() {
        getNetData()
    }

    fun getNetData(){
        // The second-list request starts first. Both requests then run at the same time, each with
        // its own client.
        getTJNetData()

        // Clearing first leaves the list empty while loading, and it stays empty if the request
        // fails.
        listData.clear()
        adapter?.notifyDataSetChanged()
        val body = FormBody.Builder().add("account", account())
            .add("sta", city())
            .add("name", name())
            .build()
        // A new client is built on every call, with 60 s connect and read timeouts and a 20 s
        // write timeout.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder().url(products_url_new).post(body).build()
        if (ISDEBUG) Log.i("URL REQ: ", request.toString() + "body:" + FormBody2String(body))
        val call = okHttpClient.newCall(request)
        // enqueue runs these callbacks on an OkHttp background thread, so every UI change is
        // posted with runOnUiThread. When the fragment has no activity, those updates are skipped.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                activity?.runOnUiThread {
                    contentView?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
                    showToastMsg(context, "获取数据失败")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The spinner stops before the body is checked, for every response, errors
                // included.
                activity?.runOnUiThread {
                    contentView?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
                }

                // string() reads the whole body, and the body can be consumed only once.
                val resultStr = response.body?.string()
                if (ISDEBUG) Log.i("URL RESP: ", "string:$resultStr")

                // A missing body, an empty body and a non-2xx status all show the same data-error
                // toast and leave the list empty.
                if (resultStr == null || resultStr.isEmpty() || !response.isSuccessful) {
                    activity?.runOnUiThread { showToastMsg(context, "数据异常，请稍后再试") }
                } else {
                    var result = JSONObject()

                    // Unparsable responses are a data error
                    try {
                        result = JSONObject(resultStr)
                    } catch (e: Exception) {
                        activity?.runOnUiThread { showToastMsg(context, "数据异常，请稍后再试") }
                        return
                    }

                    // optInt gives 0 when retcode is missing or not numeric, so such responses
                    // only show retmsg. Any non-zero code is parsed as data.
                    val retcode = result.optInt("retcode")
                    val retmsg = result.optString("retmsg", "暂无产品")
                    if (retcode == 0) {
                        activity?.runOnUiThread { showToastMsg(context, retmsg) }
                    } else {
                        // Each group in data becomes one header row for its title, followed by one
                        // normal row per entry in its own data array. For example, groups with
                        // three entries and one entry give 2 + 4 = 6 rows.
                        val items = result.optJSONArray("data")
                        val listDataTmp = ArrayList<PaperTitle>()
                        items?.let {
                            // For an empty array the range 0..-1 is empty, so the loop adds
                            // nothing.
                            for (i in 0..it.length() - 1) {
                                val item = items.getJSONObject(i)
                                val title = item.optString("title")
                                val pTitle = PaperTitle(title = title, cellType = "header")
                                listDataTmp.add(pTitle)
                                item.optJSONArray("data")?.let { data ->
                                    for (j in 0..data.length() - 1) {
                                        val piceData = data.getJSONObject(j)
                                        // optString turns missing fields into empty strings, so a
                                        // sparse entry still produces a row.
                                        val picture = piceData.optString("picture")
                                        val unit = piceData.optString("unit")
                                        val pagecnt = piceData.optString("pagecnt")
                                        val title = piceData.optString("title")
                                        val areacode = piceData.optString("areacode")
                                        val belongto = piceData.optString("belongto")
                                        val type = piceData.optString("type")
                                        val date = piceData.optString("date")
                                        val url = piceData.optString("url")
                                        val currentPT = PaperTitle(picture, unit, pagecnt, title, areacode, belongto, type, date, url, "normal")
                                        listDataTmp.add(currentPT)
                                    }
                                }
                            }

                        }
                        // A header titled divide separates the data groups from the pdata groups.
                        // It is added only when data produced at least one row.
                        if (listDataTmp.size > 0) {
                            val pt = PaperTitle(title = "divide", cellType = "header")
                            listDataTmp.add(pt)
                        }
                        // pdata groups are flattened the same way and appended after the divider.
                        val pitems = result.optJSONArray("pdata")
                        pitems?.let {
                            for (i in 0..it.length() - 1) {
                                val item = it.getJSONObject(i)
                                val title = item.optString("title")
                                val pTitle = PaperTitle(title = title, cellType = "header")
                                listDataTmp.add(pTitle)
                                item.optJSONArray("data")?.let { data ->
                                    for (j in 0..data.length() - 1) {
                                        val piceData = data.getJSONObject(j)
                                        val picture = piceData.optString("picture")
                                        val unit = piceData.optString("unit")
                                        val pagecnt = piceData.optString("pagecnt")
                                        val title = piceData.optString("title")
                                        val areacode = piceData.optString("areacode")
                                        val belongto = piceData.optString("belongto")
                                        val type = piceData.optString("type")
                                        val date = piceData.optString("date")
                                        val url = piceData.optString("url")
                                        val currentPT = PaperTitle(picture, unit, pagecnt, title, areacode, belongto, type, date, url, "normal")
                                        listDataTmp.add(currentPT)
                                    }
                                }
                            }
                        }
                        // The finished list is swapped in on the UI thread in one step, so the
                        // adapter never sees a half-built list.
                        activity?.runOnUiThread {
                            listData.clear()
                            listData.addAll(listDataTmp)
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        })
    }

    /**
     * Clears the second list, then posts only the account. ServiceFragmentGetTJNetDataClosure,
     * built with this fragment, handles the response.
     */
    fun getTJNetData(){
        tjListData.clear()
        tjAdapter?.notifyDataSetChanged()
        val body = FormBody.Builder().add("account", account())
            .build()
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder().url(products_url_table).post(body).build()
        if (ISDEBUG) Log.i("URL REQ: ", request.toString() + "body:" + FormBody2String(body))
        val call = okHttpClient.newCall(request)
        call.enqueue(ServiceFragmentGetTJNetDataClosure(this))
    }
}
