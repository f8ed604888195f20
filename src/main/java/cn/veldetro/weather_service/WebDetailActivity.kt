/*
 * Shows a detail page from the url and title extras, with an optional search button that opens a
 * choice dialog. The dialog receives a main-thread handler. On that handler, message 1 shows its
 * text as a toast, and message 2 opens the text as a url in DocReadActivity. A page opened from a
 * push notification starts MainActivity on the way back.
 */
package cn.veldetro.weather_service

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cn.veldetro.weather_service.dialog.DetailListChooseDialog

class WebDetailActivity : AppCompatActivity() {
    val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            1 -> showToastMsg(this, msg.obj.toString())
            2 -> {
                val intent = Intent(this, DocReadActivity::class.java)
                intent.putExtra("url", msg.obj.toString())
                startActivity(intent)
            }
        }
        // Returning true marks every message as handled, including unknown codes, which are
        // ignored.
        true
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_detail)
        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // Setting a WebViewClient keeps link clicks inside this web view.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url") ?: "")
        findViewById<TextView>(R.id.title_tv).text = intent.getStringExtra("title") ?: ""
        // The arrow routes through onBackPressed rather than finish, so the push check below also
        // applies to it.
        findViewById<ImageView>(R.id.back_upper).setOnClickListener { onBackPressed() }
        val search = findViewById<ImageView>(R.id.search_btn)
        if (intent.getBooleanExtra("noSearch", false)) {
            search.visibility = View.GONE
        } else {
            search.setOnClickListener {
                DetailListChooseDialog(this, intent.getStringExtra("account") ?: "",
                    intent.getStringExtra("type") ?: "", handler).show()
            }
        }
    }

    override fun onBackPressed() {
        // 从推送打开时，返回进入首页
        if (intent.getBooleanExtra("isPush", false)) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        super.onBackPressed()
    }
}
