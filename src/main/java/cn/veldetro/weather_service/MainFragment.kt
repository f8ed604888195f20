/*
 * Hosts a WebView that shows local HTML pages from the app's assets and exposes native methods to
 * their JavaScript under the name AndroidWebView. The bridge methods read values the app keeps in
 * the "ws" SharedPreferences (selected city, account, location, latest push message). Navigation
 * requests from JavaScript are not handled directly: they become Handler messages that either load
 * a new page in place or open WebContentActivity. upperCity and onResume reload the page when the
 * stored city selection has changed since it was last checked.
 */
package cn.veldetro.weather_service

import android.annotation.SuppressLint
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

class MainFragment : Fragment() {
    /**
     * Kept so bridge callbacks can find the WebView later to reload it after the push message is
     * cleared.
     */
    var mainView : View? = null
    /**
     * Holds the city key that onResume compares against; onCreateView seeds it with city() alone,
     * while onResume compares it with city() followed by name().
     */
    var upperCity = ""

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v: View = inflater.inflate(R.layout.fragment_main, container, false)
        val mWebView = v.findViewById<WebView>(R.id.web_view)
        // Created in onCreateView, so messages are handled on the thread that built the view
        // rather than on the thread that called the JavaScript bridge.
        val handlerWebView = Handler(object : Handler.Callback {
            override fun handleMessage(message: Message): Boolean {
                var url = ""
                try {
                    url = message.obj.toString()
                }
                catch (_: Exception) {}
                url = "file:///android_asset/publicServer/pages/$url"
                // Message codes other than 1 and 2 are ignored, yet still count as handled.
                when (message.what) {
                    1 -> {
                        //在当前Webview中跳转
                        mWebView.loadUrl(url)
                    }
                    2 -> {
                        //在新的activity中跳转
                        val it = Intent(inflater.context, WebContentActivity::class.java)
                        it.putExtra("url", url)
                        startActivity(it)
                    }
                }
                return true
            }
        })

        // A transparent background lets the fragment's own layout show through the page.
        mWebView.setBackgroundColor(ContextCompat.getColor(inflater.context, android.R.color.transparent))
        mWebView.loadUrl("file:///android_asset/publicServer/pages/home.html");
        val webSettings: WebSettings = mWebView.getSettings()
        webSettings.setJavaScriptEnabled(true)
        webSettings.domStorageEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setPluginState(WebSettings.PluginState.ON)
        // 允许webview对文件的操作
        webSettings.allowFileAccess = true
        webSettings.textZoom = 100
        mWebView.webChromeClient = WebChromeClient()
        mWebView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun redirectPath(path: String) {      //在当前Webview中跳转
                // Sends what 1 so the handler loads the path in this same WebView.
                val msg = handlerWebView.obtainMessage()
                msg.what = 1
                msg.obj = path
                msg.sendToTarget()
            }

            @JavascriptInterface
            fun redirectPath(path: String, create: Boolean) {      //在新Activity中跳转
                // Sends what 2 so the handler opens the path in a new WebContentActivity.
                val msg = handlerWebView.obtainMessage()
                msg.what = 2
                msg.obj = path
                msg.sendToTarget()
            }

            @JavascriptInterface
            fun getCity(): String {
                return city()
            }

            @JavascriptInterface
            fun getCityName(): String {
                return activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("selectedCityName", "").toString()
            }

            @JavascriptInterface
            fun getAccount(): String {
                return account()
            }

            @JavascriptInterface
            fun getJPushMsg(): String {
                return jpushMsg()
            }

            @JavascriptInterface
            fun showJPushMsg() {
                val shared = activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)
                val url = shared?.getString("latestURL", "").toString()
                // An empty or missing latestURL means there is no pending message, so nothing is
                // opened or cleared.
                if (url.length > 0) {
                    // Starting an activity is posted to the UI thread because bridge methods are
                    // not called on it.
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            val it = Intent(context, WebDetailActivity::class.java)
                            it.putExtra("url", url)
                            it.putExtra("noSearch", true)
                            startActivity(it)
                        }
                    })
                    //删除消息通知
                    val shared = activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)
                    // Removing both keys makes jpushMsg() fall back to its default text and makes
                    // later calls here do nothing until a new URL is stored.
                    val editor = shared?.edit()
                    if (editor != null) {
                        editor.remove("latestMsg")
                        editor.remove("latestURL")
                        editor.apply()
                        // The reload lets the page fetch the cleared message state again through
                        // getJPushMsg.
                        activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                mainView?.run {
                                    val mWebView = mainView?.findViewById<WebView>(R.id.web_view)
                                    mWebView?.reload()
                                }
                            }
                        })
                    }
                }
            }


            /**
             * 获取提供定位服务的城市，注意与获取用户选择城市的区分
             */
            @JavascriptInterface
            fun getLat(): Float {
                // Returns a fixed default coordinate when no location is stored or the fragment
                // has no activity; getLong does the same.
                return activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getFloat("locationCityLat", 30.655628F) ?: 30.655628F
            }

            @JavascriptInterface
            fun getLong(): Float {
                return activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getFloat("locationCityLong", 104.06526F) ?: 104.06526F
            }

            @JavascriptInterface
            fun getLocationCity(): String {
                // Returns an empty string when no location city is stored or the fragment is
                // detached, as getLocationADCode does.
                return activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("locationCity", "")?:""
            }

            @JavascriptInterface
            fun getLocationADCode(): String {
                return activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("locationADCode", "")?:""
            }
        }, "AndroidWebView") //AndroidWebView是与H5界面交互的约定，H5会遵守这个名字来调用安卓原生方法

        // Records the city shown at creation so onResume can tell whether the selection changed.
        upperCity = city()
        mainView = v
        return v
    }

    fun refreshView() {
        // Requires the fragment's view to exist; onResume, its caller here, runs only after the
        // view has been created.
        val wv = view!!.findViewById<WebView>(R.id.web_view)
        wv.reload()
    }

    fun account():String {
        return activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("account", "")!!
    }

    fun city():String {
        return activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("selectedCity", "").toString()
    }

    fun name():String {
        return context?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("selectedCityName", "四川")!!
    }

    /**
     * The default text is returned when no push message is stored.
     */
    fun jpushMsg():String {
        return activity?.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("latestMsg", "暂无预警").toString()
    }

    override fun onResume() {
        super.onResume()
        // Joining code and name means a change to either one triggers a reload; when they match
        // upperCity the page is left as it is.
        val currCity = city() + name()
        if (upperCity != currCity) {
            upperCity = currCity
            refreshView()
        }
    }
}
