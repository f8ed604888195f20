/*
 * Shows a local HTML page in a WebView and exposes an "AndroidWebView" JavaScript bridge so page
 * scripts can navigate and read the city, account and coordinates kept in the "ws" shared
 * preferences. Bridge navigation calls become Messages for a Handler built here on the main
 * thread, which either loads the page in place or opens it in WebContentActivity. upperCity stores
 * the city id and name the page was built with. onResume compares it with the current values and
 * reloads the page when they differ.
 */
package cn.veldetro.weather_service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class RealTimeFragment : Fragment() {
    /**
     * City id followed by city name as seen at the last load; compared in onResume to decide
     * whether to reload.
     */
    var upperCity: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_real_time, container, false)

        val mWebView = v.findViewById<WebView>(R.id.web_view)

        /**
         * 控制跳转的handler，涉及状态的操作再使用handler
         */
        val handlerWebView = Handler(
        object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                val url = "file:///android_asset/publicServer/pages/${msg.obj}"
                when (msg.what) {
                    1 -> {
                        mWebView.loadUrl(url)
                    }
                    2 -> {
                        // 当前打开页面可以在全局打开
                        val intent = Intent(inflater.context, WebContentActivity::class.java)
                        intent.putExtra("url", url)
                        startActivity(intent)
                    }
                }
                return true
            }
        })

        // 加载 web 页面
        mWebView.loadUrl("file:///android_asset/publicServer/pages/homeLiveNew.html")

        // 启用数据存储
        mWebView.settings.apply {
            // JavaScript is required both by the pages and by the bridge below; DOM storage lets
            // pages use localStorage.
            javaScriptEnabled = true
            domStorageEnabled = true
            // 启用 JavaScript 打开新窗口
            javaScriptCanOpenWindowsAutomatically = true
            // 增加 插件记载开关
            pluginState = WebSettings.PluginState.ON
            // 启用文件访问
            allowFileAccess = true
            // 其他默认设置
            textZoom = 100  // Ensure font scale is set to 100%
        }
        mWebView.webChromeClient = WebChromeClient()
        // 设置WebView背景为透明
        mWebView.setBackgroundColor(
            ContextCompat.getColor(
                inflater.context,
                android.R.color.transparent
            )
        )

        //设置webView填充背景
        mWebView.setBackgroundResource(R.drawable.custombgs)

        // 添加 JavaScript 到原生通信接口
        mWebView.addJavascriptInterface(object {
            // Bridge methods run on a WebView background thread, not the UI thread, so navigation
            // is posted to handlerWebView instead of touching mWebView here.
            @JavascriptInterface
            fun redirectPath(path: String) {
                // 跳转当前指定的页面，可在前端调用此方法
                val message = handlerWebView.obtainMessage()
                message.obj = path
                message.what = 1
                message.sendToTarget()
            }

            // Picked when the page passes a second argument; that call opens the path in a new
            // WebContentActivity (what = 2).
            @JavascriptInterface
            fun redirectPath(path: String, create: Boolean) {
                // 在新页面中打开指定的页面，可在前端调用此方法
                val message = handlerWebView.obtainMessage()
                message.obj = path
                message.what = 2
                message.sendToTarget()
            }


            @JavascriptInterface
            fun getCity(): String {
                // 返回指定的城市id，可在前端调用此方法
                return city()
            }

            @JavascriptInterface
            fun getCityName(): String {
                // Returns "" when no name is stored; without an attached activity the null result
                // becomes the text "null" via toString.
                return activity?.getSharedPreferences(
                    "ws",
                    Context.MODE_PRIVATE
                )?.getString("selectedCityName", "").toString()
            }

            @JavascriptInterface
            fun getAccount(): String {
                // 返回当前账号，可在前端调用此方法
                return account()
            }
            @JavascriptInterface
            fun getLat():Float{

                // The same literal is used when the key is missing and when the fragment has no
                // activity.
                return activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getFloat("cityLat",30.655628F) ?: 30.655628F
            }

            @JavascriptInterface
            fun getLong():Float{
                return activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getFloat("cityLong",104.06526F) ?: 104.06526F
            }

        }, "AndroidWebView")


        // Snapshot taken at view creation so onResume only reloads after a later change.
        upperCity = "${city()}${name()}"
        return v
    }

    fun refreshView() {
        // Reloading reruns page scripts, which read the bridge values again.
        requireView().findViewById<WebView>(R.id.web_view).reload()
    }
    /**
     * Must be called while attached, since the non-null assertion throws otherwise; gives "" when
     * no account is stored.
     */
    fun account() =
        activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("account", "")!!

    /**
     * Gives "56187" when no city is stored and the text "null" when detached.
     */
    fun city() = activity?.getSharedPreferences(
        "ws", Context.MODE_PRIVATE
    )?.getString("selectedCity", "56187").toString()

    /**
     * Default here is "四川", while getCityName defaults to "", so the two can differ for the same
     * preferences.
     */
    fun name() = context?.getSharedPreferences(
        "ws", Context.MODE_PRIVATE
    )?.getString("selectedCityName", "四川")!!

    fun jpushMsg() = activity?.getSharedPreferences(
        "ws", Context.MODE_PRIVATE
    )?.getString("latestMsg", "暂无预警").toString()

    override fun onResume() {
        super.onResume()
        // For example, after another screen stores a different selectedCity, the concatenation
        // changes and the page reloads once.
        val currentCity = "${city()}${name()}"
        if (upperCity != currentCity){
            upperCity = currentCity
            requireView().findViewById<WebView>(R.id.web_view).reload()
        }
    }
}
