/*
 * Shows a document in a WebView. The page address comes from the "url" intent extra. An empty
 * address loads a built-in HTML page saying there is no data. The action bar's up arrow closes the
 * screen.
 */
package cn.veldetro.weather_service

import android.content.res.Resources
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

class DocReadActivity : AppCompatActivity() {
    // Keep text size independent of the system font scale
    override fun getResources(): Resources {
        super.getResources().apply {
            configuration.fontScale = 1f
            updateConfiguration(null, null)
            return this
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doc_read)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val url =  intent.getStringExtra("url")
        // An empty string means no document, so nothing is fetched and the inline page is rendered
        // with loadData.
        if (url.isEmpty()) {
            // trim only strips the surrounding whitespace, so the markup begins at the doctype.
            // The indentation inside stays.
            val emptyText = """
                <!DOCTYPE html>
                <html>
                <head>
                    <meta charset="utf-8">
                        <meta name="viewport" content="initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
                        <title></title>
                        </head>
                        <body>
                        <center>
                        <h1>There has no data!</h1>
                        </center>
                        </body>
                        </html>
                        """.trim()
            findViewById<WebView>(R.id.web_view).loadData(emptyText, "text/html", "utf-8")
        } else {
            findViewById<WebView>(R.id.web_view).loadUrl(url)
        }
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home is the up arrow enabled in onCreate. The call still reaches the superclass, whose
        // result is returned.
        if (item?.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
