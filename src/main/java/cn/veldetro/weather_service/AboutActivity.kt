/*
 * Shows the about screen. A web view loads the about page address, and the back arrow closes the
 * activity to return to the previous screen.
 */
package cn.veldetro.weather_service

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<WebView>(R.id.web_view).loadUrl(about_url)
        findViewById<ImageView>(R.id.back_upper).setOnClickListener { finish() }
    }
}
