/*
 * Shows the currently active weather warnings as markers on a map page loaded from a local asset
 * into a WebView, which is driven by javascript: URLs. The fragment keeps the selected tab type
 * and the search filters in fields. getNetData posts these, together with the account and city
 * read from the "ws" preferences, and hands the reply to NetDataCallback. addmMarks draws the
 * items held in locations and runs once when the page first finishes loading. A tapped marker
 * calls back into clickIcon through the AndroidWebView bridge, and the search screen's result
 * rewrites the filters and triggers a new fetch.
 */
package cn.veldetro.weather_service

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import cn.veldetro.weather_service.model.EWItem

import okhttp3.Call
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class EarlyWarningFragment : Fragment() {
    var contentView: View? = null
    lateinit var mWebView: WebView
    var isInitView = false
    /**
     * Holds the city code and city name joined together, as last seen by onResume; when either
     * changes, the area filters are reset and the data is reloaded.
     */
    var upperCity = ""
    /**
     * Only messages with what 2 are acted on: obj is read as a URL string and opened in
     * WebDetailActivity without search. Every message is reported as handled.
     */
    val handler = Handler { msg ->
        when (msg.what) {
            2 -> {
                val intent = Intent(activity, WebDetailActivity::class.java)
                intent.putExtra("url", msg.obj.toString())
                intent.putExtra("noSearch", true)
                startActivity(intent)
            }
        }
        true
    }
    /**
     * Items with lat, lon, type, stationnum and url; addmMarks draws them and clickIcon looks taps
     * up in them, and several items may share one stationnum.
     */
    val locations = ArrayList<EWItem>()
    /**
     * Text put into msg_count when the view is created.
     */
    var size = "0"
    /**
     * Together with the next four fields, these are the search filters sent with every request;
     * area and area_text are cleared when the city changes and on autoRefresh.
     */
    var area = ""
    var alert_type = ""
    var alert_level = ""
    var keywords = ""
    var area_text = ""
    /**
     * Selected tab, one of the two literals the tab listeners compare; it is sent as the type form
     * field and shown in the tv1 title.
     */
    var type = "预警信号"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val mainView = inflater.inflate(R.layout.fragment_early_warning, container, false)
        contentView = mainView
        mWebView = mainView.findViewById(R.id.t_web_view)
        mWebView.setBackgroundColor(ContextCompat.getColor(inflater.context, android.R.color.transparent))
        mWebView.loadUrl("file:///android_asset/tianditu.html")
        val settings = mWebView.settings
        //support javascript
        settings.javaScriptEnabled = true
        //set dom storage
        settings.domStorageEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.pluginState = WebSettings.PluginState.ON
        settings.allowFileAccess = true
        settings.textZoom = 100
        //监听alert()函数
        mWebView.webChromeClient = WebChromeClient()
        // Arms onPageFinished so that markers are drawn after the asset page is ready.
        isInitView = true
        //添加js接口：js回调
        mWebView.addJavascriptInterface(object : Any() {
            //定义js调用的方法
            @JavascriptInterface
            fun clickIcon(stationnum: String) {
                // Collects all items at the tapped station; more than one opens a chooser dialog
                // wired to handler, and exactly one opens its url directly.
                val sames: List<EWItem> = locations.filter { item -> item.stationnum == stationnum }
                if (sames.size > 1) {
                    // Bridge methods are not called on the UI thread, so the dialog is shown
                    // through runOnUiThread.
                    activity?.runOnUiThread { EarlyWarningChooseDialog(context!!, handler, sames).show() }
                } else {
                    val intent = Intent(activity, WebDetailActivity::class.java)
                    intent.putExtra("url", sames.first().url)
                    intent.putExtra("noSearch", true)
                    startActivity(intent)
                }
            }
        }, "AndroidWebView") //AndroidWebView 是js脚本中window下的一个属性，使用AndroidWebView.xx可以调用到这个类内部定义的方法
        mWebView.webViewClient = object : WebViewClient() {
            // js页面加载完成后执行回调方法
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (isInitView) {
                    // The flag is cleared before drawing, so only the first finished load calls
                    // addmMarks.
                    isInitView = false
                    //地图加载完成
                    addmMarks()
                }
            }
        }

        mainView.findViewById<TextView>(R.id.txt_yj).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Tapping the tab that is already selected does nothing; otherwise switchType
                // restyles the tabs and refetches.
                if (type != "预警") {
                    type = "预警"
                    switchType()
                }
            }
        })


        mainView.findViewById<TextView>(R.id.txt_yjxh).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (type != "预警信号") {
                    type = "预警信号"
                    switchType()
                }
            }
        })

        //搜索
        mainView.findViewById<ImageView>(R.id.search_warn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(activity, WarningListActivity::class.java)
                intent.putExtra("type", type)
                intent.putExtra("area", area)
                intent.putExtra("alert_type", alert_type)
                intent.putExtra("alert_level", alert_level)
                intent.putExtra("keywords", keywords)
                intent.putExtra("area_text", area_text)
                // onActivityResult matches on 9987; the list screen receives the current filters
                // so it can prefill them.
                startActivityForResult(intent, 9987)
            }
        })

        mainView.findViewById<TextView>(R.id.tv1).text = "当前生效$type"
        mainView.findViewById<TextView>(R.id.msg_count).text = size

        // The selected tab gets black text on a light grey background and the other gets white
        // text on circle_tv_bg; this is the same styling as switchType, but without sending a
        // request.
        if (type == "预警") {
            contentView!!.findViewById<TextView>(R.id.txt_yj).setTextColor(Color.BLACK)
            contentView!!.findViewById<TextView>(R.id.txt_yj).setBackgroundColor(Color.parseColor("#f4f3f3"))
            contentView!!.findViewById<TextView>(R.id.txt_yjxh).setTextColor(Color.WHITE)
            contentView!!.findViewById<TextView>(R.id.txt_yjxh).setBackgroundResource(R.drawable.circle_tv_bg)
        } else {
            contentView!!.findViewById<TextView>(R.id.txt_yjxh).setTextColor(Color.BLACK)
            contentView!!.findViewById<TextView>(R.id.txt_yjxh).setBackgroundColor(Color.parseColor("#f4f3f3"))
            contentView!!.findViewById<TextView>(R.id.txt_yj).setTextColor(Color.WHITE)
            contentView!!.findViewById<TextView>(R.id.txt_yj).setBackgroundResource(R.drawable.circle_tv_bg)
        }
        return mainView
    }


    /**
     * Repaints the tab pair for the current type, then requests data with the stored filters; it
     * needs contentView, so it must be called after onCreateView.
     */
    fun switchType() {
        if (type == "预警") {
            contentView!!.findViewById<TextView>(R.id.txt_yj).setTextColor(Color.BLACK)
            contentView!!.findViewById<TextView>(R.id.txt_yj).setBackgroundColor(Color.parseColor("#f4f3f3"))
            contentView!!.findViewById<TextView>(R.id.txt_yjxh).setTextColor(Color.WHITE)
            contentView!!.findViewById<TextView>(R.id.txt_yjxh).setBackgroundResource(R.drawable.circle_tv_bg)
            getNetData(contentView!!, account(), city(), type)
        } else {
            contentView!!.findViewById<TextView>(R.id.txt_yjxh).setTextColor(Color.BLACK)
            contentView!!.findViewById<TextView>(R.id.txt_yjxh).setBackgroundColor(Color.parseColor("#f4f3f3"))
            contentView!!.findViewById<TextView>(R.id.txt_yj).setTextColor(Color.WHITE)
            contentView!!.findViewById<TextView>(R.id.txt_yj).setBackgroundResource(R.drawable.circle_tv_bg)
            getNetData(contentView!!, account(), city(), type)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and the result code must be 9987, and all five extras must be
        // present because !! throws on a missing one.
        if (requestCode == 9987 && resultCode == 9987 && data != null) {
            area = data.getStringExtra("area")!!
            alert_type = data.getStringExtra("alert_type")!!
            alert_level = data.getStringExtra("alert_level")!!
            keywords = data.getStringExtra("keywords")!!
            area_text = data.getStringExtra("area_text")!!
            // Refetches with the new filters and keeps the current tab type.
            getNetData(view!!, account(), city(), type)
        }
    }

    /**
     * Reads the private "ws" preferences, where a missing key gives an empty string; a fragment
     * with no context makes !! throw.
     */
    fun account(): String {
        return context?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("account", "")!!
    }

    fun city(): String {
        return context?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("selectedCity", "")!!
    }

    /**
     * Works like city(), but returns a fixed province name when the key is unset.
     */
    fun name(): String {
        return context?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("selectedCityName", "四川")!!
    }

    override fun onResume() {
        super.onResume()
        // The first resume always differs from the empty initial upperCity, so it always loads.
        val currentCity = "${city()}${name()}"
        if (upperCity != currentCity) {
            upperCity = currentCity
            area_text = ""
            area = ""
            getNetData(view!!, account(), city(), type)
            // switchType also repaints the tabs and sends its own request for the same type.
            switchType()
        }
    }

    /**
     * Recenters the map on the stored city coordinates, using fallback values when they are unset,
     * then clears the area filters and refetches; the recentering is skipped without a context,
     * but view!! still needs a created view.
     */
    fun autoRefresh() {
        //重新获取一下中心点
        if (context != null) {
            val lat: Float = context!!.getSharedPreferences("ws", Context.MODE_PRIVATE).getFloat("cityLat", 30.655628F)
            val lon: Float = context!!.getSharedPreferences("ws", Context.MODE_PRIVATE).getFloat("cityLong", 104.06526F)
            mWebView.loadUrl("javascript:setMapCenter($lat,$lon)")
            if (ISDEBUG) Log.i("Set Map Center GPS: ", "$lat,$lon")
        }
        area_text = ""
        area = ""
        getNetData(view!!, account(), city(), type)
    }

    /**
     * Posts the type, account, city, city name and four filters as form fields to
     * warn_gis_msg_url; empty filters are sent as empty fields. enqueue runs the call on OkHttp's
     * dispatcher, so this returns at once, and NetDataCallback receives this fragment, the view
     * and the type.
     */
    fun getNetData(mainView: View, account: String, city: String, type: String) {
        //发送 post请求
        val body = FormBody.Builder().add("type", type)
            .add("account", account)
            .add("city", city)
            .add("name", name())
            .add("area", area)
            .add("alert_type", alert_type)
            .add("alert_level", alert_level)
            .add("keywords", keywords)
            .build()
        val okHttpClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url(warn_gis_msg_url)
            .post(body)
            .build()
        if (ISDEBUG) Log.i("URL REQ: ", "$request" + "body:" + FormBody2String(body))
        val call: Call = okHttpClient.newCall(request)
        call.enqueue(NetDataCallback(this, mainView, type))
    }


    /**
     * Clears the overlays, centers on the stored city and then on the first item, and adds one
     * marker per distinct stationnum. For stationnums [A, B, A], markers are drawn for items 0 and
     * 1; the inner loop finds A at index 0, so the third item is skipped.
     */
    fun addmMarks() {
        //先移除所有
        mWebView.loadUrl("javascript:remove_overlay()")
        // remove_overlay is sent before this check, so the old markers are cleared even without a
        // context.
        if (context == null) return
        val lat: Float = context!!.getSharedPreferences("ws", Context.MODE_PRIVATE).getFloat("cityLat", 30.655628F)
        val lon: Float = context!!.getSharedPreferences("ws", Context.MODE_PRIVATE).getFloat("cityLong", 104.06526F)
        mWebView.loadUrl("javascript:setMapCenter($lat,$lon)")
        if (ISDEBUG) Log.i("Set Map Center GPS: ", "$lat,$lon")
        var first = true

        for (i in locations.indices) {
            val l: EWItem = locations[i]
            // Only the first item recenters, overriding the city center; an empty list leaves the
            // map on the city center.
            if (first) {
                first = false
                //地图中心挪到最新的中心点location
                val lat: Float = l.lat.toFloat()
                val lon: Float = l.lon.toFloat()
                mWebView.loadUrl("javascript:setMapCenter($lat,$lon)")
            }
            //判断是否已画过
            var exist = false
            for (j in 0 until i) {
                if (locations[j].stationnum == l.stationnum) {
                    //已存在相同区县 则不画了
                    exist = true
                    break
                }
            }
            if (!exist) {
                val lat: Float = l.lat.toFloat()
                val lon: Float = l.lon.toFloat()
                val type = l.type
                val stationnum = l.stationnum
                //lat, lon, type, stationnum
                val urlmark = "javascript:addMarker($lat,$lon,${jsString(type)},${jsString(stationnum)})"
                mWebView.loadUrl(urlmark)
            }

        }
    }

    private fun jsString(value: String?): String {
        val sb = StringBuilder("'")
        for (c in value ?: "") {
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9') {
                sb.append(c)
            } else {
                sb.append(String.format("\\u%04x", c - '\u0000'))
            }
        }
        sb.append("'")
        return sb.toString()
    }

}
