/*
 * Collects the old password and a typed-twice new password, checks them locally, then posts them
 * with the account read from the "ws" preferences to change_passwords_url. The submit handler runs
 * its checks in a fixed order and calls changePswAction only when all of them pass. That method
 * shows the progress bar and sends the form asynchronously with OkHttp. Both callbacks switch back
 * to the UI thread to hide the bar and report the outcome. A retcode of 1 in the JSON reply opens
 * a confirmation dialog whose button closes the activity.
 */
package cn.veldetro.weather_service

import android.content.DialogInterface
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class PswChangeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_psw_change)
        // The account is read once when the activity is created and defaults to an empty string
        // when no value is stored, so every later submit sends that same value.
        val account = getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("account", "").toString()

        findViewById<TextView>(R.id.submit_psw_change).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The checks stop at the first failure: an empty old password, then an empty new
                // password, then a mismatch. For example, new "abc" and retry "abd" show the
                // mismatch toast and send no request.
                var oldPsw = findViewById<EditText>(R.id.old_psw).text.toString()
                if (oldPsw.length == 0) {
                    showToastMsg(this@PswChangeActivity,"请输入原密码")
                    return;
                }
                val newPsw = findViewById<EditText>(R.id.new_psw).text.toString()
                val newPswRetry = findViewById<EditText>(R.id.new_psw_retry).text.toString()
                if (newPsw.length == 0) {
                    showToastMsg(this@PswChangeActivity,"请输入新密码")
                    return;
                }
                if (newPsw != newPswRetry) {
                    showToastMsg(this@PswChangeActivity,"两次新密码不一样")
                    return;
                }
                changePswAction(account, oldPsw, newPsw)
            }
        })

        findViewById<ImageView>(R.id.back_upper).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
    }

    /**
     * Sets fontScale to 1.0 on the current configuration before handing back the resources.
     */
    override fun getResources(): Resources {
        var resources = super.getResources();
        var configuration = resources.configuration;
        //set font size
        configuration.fontScale = 1.0f
        resources.updateConfiguration(null, null);
        return resources;
    }

    fun changePswAction(account: String, oldpassword: String, newpassword: String){
        val progressBar = findViewById<ProgressBar>(R.id.login_progress)
        progressBar.visibility = View.VISIBLE
        val body = FormBody.Builder()
            .add("account", account)
            .add("oldpassword", oldpassword)
            .add("newpassword", newpassword)
            .build()
        // A fresh client is built on every submit, so nothing is shared between attempts.
        val client = OkHttpClient()
        val request: Request = Request.Builder()
            .url(change_passwords_url)
            .post(body)
            .build()
        if (ISDEBUG)
            Log.i("URL REQ: ", "$request")
        val call = client.newCall(request)
        // enqueue returns at once, so the progress bar stays visible until one of the two
        // callbacks hides it.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        findViewById<View>(R.id.login_progress).visibility = View.GONE
                        showToastMsg(this@PswChangeActivity,"获取数据失败")
                    }
                })
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read here, on OkHttp's worker thread, and only the resulting string
                // is passed to the UI thread.
                val resultStr = response.body?.run { string() }
                if (ISDEBUG)
                    Log.i("URL RESP: ", resultStr)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        findViewById<View>(R.id.login_progress).visibility = View.GONE
                        // An HTTP error status is treated the same as a missing or empty body,
                        // even if that body holds JSON.
                        if (resultStr == null || resultStr.isEmpty() || !response.isSuccessful) {
                            showToastMsg(this@PswChangeActivity,"数据异常，请稍后再试")
                        } else {
                            var result = JSONObject()
                            // If parsing fails, result stays an empty object, so optInt gives 0
                            // and optString gives an empty string. The toast is then blank and no
                            // dialog opens.
                            try { result = JSONObject(resultStr) } catch (_: Exception) { }
                            val retcode = result.optInt("retcode")
                            val retmsg = result.optString("retmsg")
                            showToastMsg(this@PswChangeActivity, retmsg)
                            // For a reply such as {"retcode":1,"retmsg":"ok"}, the toast shows
                            // "ok" and then this dialog appears. Any other retcode leaves the user
                            // on the form to retry.
                            if (retcode == 1) {
                                val dialog = AlertDialog.Builder(this@PswChangeActivity)
                                    .setTitle("提示")
                                    .setMessage("修改密码成功！")
                                    .setPositiveButton("确认", object : DialogInterface.OnClickListener {
                                        override fun onClick(p0: DialogInterface?, p1: Int) {
                                            finish()
                                        }
                                    })
                                    .create()
                                dialog.show()
                            }
                        }
                    }
                })
            }
        })
    }
}
