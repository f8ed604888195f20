/*
 * Shows a pull-to-refresh list of products for the selected city, plus a row of three image tiles
 * that open web pages. onResume compares the stored city against the last one loaded and calls
 * getNetData only when it has changed; the swipe gesture and autoRefresh call getNetData directly.
 * getNetData starts the separate tile request and posts the city to the product endpoint. The
 * product response is flattened into header and "normal" PaperTitle rows and swapped into listData
 * on the UI thread. listData is shared with ServiceAdapter and the click handler, and imgListData
 * is shared with the tile handlers and TjNetImageTask.
 */
package cn.veldetro.weather_service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.veldetro.weather_service.adapter.ServiceAdapter
import cn.veldetro.weather_service.model.CodeName
import cn.veldetro.weather_service.model.PaperTitle
import com.squareup.picasso.Picasso
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ForecastFragment : Fragment() {

    /**
     * City code plus name of the last load; it starts empty, so the first onResume fetches unless
     * both stored values are empty strings.
     */
    var upperCity: String = ""
    /**
     * Backing list handed to ServiceAdapter by reference, so every change must be followed by
     * notifyDataSetChanged.
     */
    val listData = ArrayList<PaperTitle>()
    var adapter: ServiceAdapter? = null
    /**
     * Kept so that asynchronous callbacks can reach the refresh layout and tiles; while it is null
     * those lookups quietly do nothing.
     */
    var contentView: View? = null
    /**
     * Entry i drives tile img(i+1), and its code is used both as the image URL and as the page URL
     * opened on tap.
     */
    public var imgListData = ArrayList<CodeName>()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val fv = inflater.inflate(R.layout.fragment_forecast, container, false)
        adapter = ServiceAdapter(inflater, listData)
        val view = fv.findViewById<ListView>(R.id.list_view)
        view.adapter = adapter
        fv.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                getNetData()
            }
        })
        // Header rows ignore taps; only "normal" rows open the detail page.
        fv.findViewById<ListView>(R.id.list_view)
        .setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                val fItem = listData[position]
                if (fItem.cellType == "normal") {
                    val intent = Intent(activity, WebDetailActivity::class.java)
                    intent.putExtra("account", account())
                    intent.putExtra("type", fItem.type)
                    intent.putExtra("url", fItem.url)
                    val sp =
                            inflater.context.getSharedPreferences("ws", Context.MODE_PRIVATE)
                    // The row's areacode is saved under "ws" before the activity starts; apply
                    // writes it asynchronously.
                    sp.edit().putString("areacode", fItem.areacode).apply()
                    startActivity(intent)
                }
            }
        })
        fv.findViewById<ImageView>(R.id.img1)
        .setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Each tile checks the list size, so a tap before the tile data arrives does
                // nothing.
                if (imgListData.size > 0) {
                    val item = imgListData[0]
                    val intent = Intent(activity, WebDetailActivity::class.java)
                    intent.putExtra("noSearch", true)
                    intent.putExtra("url", item.code)
                    intent.putExtra("title", item.name)
                    startActivity(intent)
                }
            }
        })
        fv.findViewById<ImageView>(R.id.img2)
        .setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                if (imgListData.size > 1) {
                    val item = imgListData[1]
                    val intent = Intent(activity, WebDetailActivity::class.java)
                    intent.putExtra("url", item.code)
                    intent.putExtra("noSearch", true)
                    intent.putExtra("title", item.name)
                    startActivity(intent)
                }
            }
        })
        fv.findViewById<ImageView>(R.id.img3)
        .setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (imgListData.size > 2) {
                    val item = imgListData[2]
                    val intent = Intent(activity, WebDetailActivity::class.java)
                    intent.putExtra("url", item.code)
                    intent.putExtra("noSearch", true)
                    intent.putExtra("title", item.name)
                    startActivity(intent)
                }
            }
        })
        // Reloads the images when the view is recreated with data already held; as in
        // TjNetImageTask, nothing is drawn unless exactly three entries exist.
        if (imgListData.size == 3) {
                Picasso.get().load(imgListData[0].code).into(fv.findViewById<ImageView>(R.id.img1))
                Picasso.get().load(imgListData[1].code).into(fv.findViewById<ImageView>(R.id.img2))
                Picasso.get().load(imgListData[2].code).into(fv.findViewById<ImageView>(R.id.img3))
        }
        contentView = fv
        return fv
    }

    fun account(): String {
        // The !! throws NullPointerException when the fragment has no activity; a missing key
        // yields "".
        return activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("account", "")!!
    }

    fun city(): String {
        return context?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("selectedCity", "56187")!!
    }

    fun name(): String {
        return context?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("selectedCityName", "四川")!!
    }

    override fun onResume() {
        super.onResume()
        // Concatenating code and name means a change to either one triggers a reload.
        val currentCity = city() + name()
        if (upperCity != currentCity) {
            upperCity = currentCity
            // setRefreshing(true) does not invoke the OnRefreshListener, so the spinner is shown
            // by hand and the fetch is called explicitly.
            contentView?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            ?.setRefreshing(true)
            getNetData()
        }
    }

     /**
      * Unlike onResume, this does not turn the spinner on.
      */
     fun autoRefresh() {
        getNetData()
    }

    fun getNetData() {
        // The tile request runs alongside the product request, and its result goes through
        // TjNetDataCallback rather than this method.
        getTJNetData()
        // Old rows are cleared at once, so the list stays empty while the request is in flight or
        // if it fails.
        listData.clear()
        adapter?.notifyDataSetChanged()
        val body = FormBody.Builder()
                .add("sta", city())
                .add("name", name())
                .build()
        // A new client is built on every call, with 60 s connect and read timeouts and a 20 s
        // write timeout.
        val okHttpClient = OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        val request: Request = Request.Builder().url(products_url_forecast_new).post(body).build()
        if (ISDEBUG) {
            Log.i("URL REQ: ", request.toString() + "body:" + FormBody2String(body))
        }
        val call: Call = okHttpClient.newCall(request)
        // OkHttp runs these callbacks on a background thread, so all view and list work is posted
        // with runOnUiThread; activity?. drops the update if the fragment is detached.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { // failure
                activity?.runOnUiThread {
                    contentView?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                    ?.setRefreshing(false)
                    showToastMsg(context, "获取数据失败")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The spinner stops on any response, before the body is checked.
                activity?.runOnUiThread {
                    contentView?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                    ?.setRefreshing(false)
                }
                // The body can be read only once; the resulting string is reused for logging and
                // parsing.
                val string: String? = response.body?.string()
                if (ISDEBUG) {
                    Log.i("URL RESP: ", "string:$string")
                }
                // A response needs a non-empty body and a 2xx status; anything else shows the
                // generic error toast.
                if (string != null && string.isNotEmpty() && response.isSuccessful) { // success
                        var result = JSONObject()
                        try {
                            result = JSONObject(string)
                        } catch (e: Exception) {
                            activity?.runOnUiThread { showToastMsg(context, "数据异常，请稍后再试") }
                            return
                        }
                        // optInt returns 0 when retcode is missing or not numeric, so such replies
                        // take the "no data" branch and show retmsg, or its default when retmsg is
                        // absent.
                        val retcode = result.optInt("retcode")
                        val retmsg = result.optString("retmsg", "暂无产品")
                        if (retcode == 0) {
                            activity?.runOnUiThread {
                                showToastMsg(context, retmsg)
                                listData.clear()
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            // Rows are built off the UI thread in a temporary list and swapped in
                            // all at once, so the adapter never sees a half-built list.
                            val listDataTmp = ArrayList<PaperTitle>()
                            val items = result.optJSONArray("data")
                            if (items != null) {
                                // An empty array gives the range 0..-1, which runs no iterations.
                                for (i in 0..(items.length() - 1)) {
                                    val item = items.getJSONObject(i)
                                    val title = item.optString("title")
                                    val pt =
                                            PaperTitle(title = title, cellType = "header")
                                    listDataTmp.add(pt)
                                    val datas = item.optJSONArray("data") ?: continue
                                    for (j in 0..(datas.length() - 1)) {
                                        val piceData = datas.getJSONObject(j)
                                        val picture = piceData.optString("picture")
                                        val unit = piceData.optString("unit")
                                        val pageCnt = piceData.optString("pagecnt")
                                        val pageTitle = piceData.optString("title")
                                        val areacode = piceData.optString("areacode")
                                        val belongto = piceData.optString("belongto")
                                        val type = piceData.optString("type")
                                        val date = piceData.optString("date")
                                        val url = piceData.optString("url")
                                        // Arguments are positional and must match PaperTitle's
                                        // constructor order; "normal" marks the row as tappable.
                                        val currentPT = PaperTitle(picture, unit, pageCnt, pageTitle, areacode, belongto, type, date, url, "normal")

                                        listDataTmp.add(currentPT)
                                    }
                                }
                            }
                            activity?.runOnUiThread {
                                listData.clear()
                                listData.addAll(listDataTmp)
                                adapter?.notifyDataSetChanged()
                            }
                        }
                } else {
                    activity?.runOnUiThread { showToastMsg(context, "数据异常，请稍后再试") }
                }
            }
        })
    }

    fun getTJNetData() {
        val okHttpClient = OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        // A plain GET with no body, unlike the product POST.
        val request: Request = Request.Builder().url("$SERVERADDRESS/dropzonefigure.svt").build()
        if (ISDEBUG) {
            Log.i("URL REQ: ", request.toString())
        }
        val call: Call = okHttpClient.newCall(request)
        // The callback gets this fragment, which the tile tasks use to reach contentView and
        // imgListData.
        call.enqueue(TjNetDataCallback(this))
    }
}
