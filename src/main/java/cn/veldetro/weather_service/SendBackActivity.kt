/*
 * Sends user feedback to the server. onCreate reads the stored account and checks the input on
 * each click. sendBackMessage then posts account and feedback as a form to back_opinion_url
 * through OkHttp's asynchronous enqueue. Callbacks arrive off the main thread, so every view
 * update and toast goes through runOnUiThread. The progress bar is shown before the request and
 * hidden in both callbacks. getResources pins the font scale to 1.
 */
package cn.veldetro.weather_service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException

class SendBackActivity : AppCompatActivity() {
    /**
     * Returns right away; the outcome is reported only by toasts from the callbacks.
     */
    fun sendBackMessage(account: String, feedback: String) {
        val loginProgress = findViewById<ProgressBar>(R.id.login_progress)
        loginProgress.visibility = View.VISIBLE
        val body = FormBody.Builder().add("account", account).add("feedback", feedback).build()
        val okHttpClient = OkHttpClient()
        val request = Request.Builder().url(back_opinion_url).post(body).build()
        if (ISDEBUG) Log.i("URL REQ: ", request.toString() + "body:" + FormBody2String(body))
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    findViewById<View>(R.id.login_progress).visibility = View.GONE
                    showToastMsg(this@SendBackActivity, "获取数据失败")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the worker thread before switching threads, because reading
                // it is I/O and the body can be consumed once.
                val resultStr = response.body?.string()
                if (ISDEBUG) Log.i("URL RESP: ", resultStr)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.login_progress).visibility = View.GONE
                    // Null body, empty body or non-2xx status all end with the generic toast.
                    if (resultStr == null || resultStr.isEmpty() || !response.isSuccessful) {
                        showToastMsg(this@SendBackActivity, "数据异常，请稍后再试")
                        return@runOnUiThread
                    }

                    // An unparseable body becomes an empty object, so for example "OK" leads
                    // optString to return the default message.
                    val jsonObject = try {
                        JSONObject(resultStr)
                    } catch (_: Exception) {
                        JSONObject()
                    }

                    jsonObject.optInt("retcode")
                    val message = jsonObject.optString("retmsg", "数据异常，请稍后再试")
                    showToastMsg(this@SendBackActivity, message)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_back)
        val sharedPreferences: SharedPreferences =
            getSharedPreferences("ws", Context.MODE_PRIVATE)
        // Read once when the screen opens; "" when no account is stored.
        val account = sharedPreferences.getString("account", "").toString()

        findViewById<TextView>(R.id.send_back_action).setOnClickListener {
            val inputBack = findViewById<EditText>(R.id.send_back_et).text.toString()
            // The trimmed check rejects input made only of spaces, e.g. "   " shows the warning
            // toast.
            if (inputBack.isNotEmpty() && inputBack.trim().isNotEmpty()) {
                sendBackMessage(account, inputBack)
            } else {
                showToastMsg(this, "没有输入反馈内容或者全为空格！")
            }
        }
        val backUpper = findViewById<ImageView>(R.id.back_upper)
        backUpper.setOnClickListener { finish() }
    }

    // 固定字体缩放比例，不随系统设置变化
    override fun getResources(): Resources {
        val res = super.getResources()
        // Runs on every getResources call, so text sizes ignore the system font setting throughout
        // this activity.
        res.configuration.fontScale = 1.0F
        res.updateConfiguration(null, null)
        return res
    }
}
