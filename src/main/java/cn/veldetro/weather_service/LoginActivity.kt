/*
 * Signs a user in: the login button checks that both fields are filled, then posts account,
 * password and the stored push id as a form to login_url. The reply is handled on an OkHttp
 * background thread, and each view change is posted back to the UI thread. On a non-zero retcode
 * the account details go into the "ws" preferences and the activity finishes with result code 963.
 * The preference fields are set in onCreate, so loginaction relies on onCreate having run first.
 */
package cn.veldetro.weather_service

import android.os.Bundle
import android.util.Log
import android.view.View
import android.content.SharedPreferences
import android.content.res.Resources
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    lateinit var sharedPreferences: SharedPreferences
    /**
     * One editor is shared by every login reply; values are written from the network thread and
     * committed with apply.
     */
    lateinit var edit: SharedPreferences.Editor
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        sharedPreferences = this.getSharedPreferences("ws", MODE_PRIVATE)
        edit = sharedPreferences.edit()
        if (ISDEBUG){
            findViewById<EditText>(R.id.userName).setText("test-user")
            findViewById<EditText>(R.id.userPsw).setText("PASSWORD_PLACEHOLDER")
        }
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            val user_name = findViewById<EditText>(R.id.userName).getText().toString()
            val user_psw = findViewById<EditText>(R.id.userPsw).getText().toString()
            if(user_name.isNullOrEmpty() || user_psw.isNullOrEmpty()){
                showDialogMsg("请输入用户名和密码！")
            } else {
                // A missing push id is sent as an empty string, since getString falls back to "".
                loginaction(user_name, user_psw, sharedPreferences.getString("pushid", "").toString())
            }
        }
        findViewById<Button>(R.id.back2upper).setOnClickListener {
            finish()
        }
    }
    fun loginaction(account: String, password: String, jpushID: String) {
        findViewById<ProgressBar>(R.id.login_progress).visibility = View.VISIBLE
        val body = FormBody.Builder()
            .add("account", account)
            .add("password", password)
            .add("jpushID", jpushID)
            .build()
        // A new client is built for each attempt, so repeated taps each start their own request.
        val okHttpClient = OkHttpClient()
        val request = Request.Builder().url(login_url).post(body).build()
        val call = okHttpClient.newCall(request)
        if(ISDEBUG) Log.i("URL REQ: ", request.toString())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    findViewById<View>(R.id.login_progress).visibility = View.GONE
                    showToastMsg(this@LoginActivity, "获取数据失败")
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is stored before logging and parsing.
                val resultStr = response.body?.string()
                runOnUiThread{ findViewById<View>(R.id.login_progress).visibility = View.GONE}
                if(ISDEBUG) Log.i("URL RESP: ",resultStr)
                // A failed HTTP status or an empty body only hides the progress bar; no message is
                // shown.
                if (resultStr != null && resultStr.isNotEmpty() && response.isSuccessful) {
                    // Unparseable text becomes an empty object, whose missing retcode reads as 0
                    // and so takes the error branch with the fallback message.
                    val result = try{JSONObject(resultStr)}catch(e: Exception){ JSONObject()}
                    val retcode = result.optInt("retcode")
                    if (retcode == 0){
                        val retmsg = result.optString("retmsg", "数据异常，请稍后再试")
                        runOnUiThread {
                            showToastMsg(this@LoginActivity,retmsg)
                        }
                    }else{
                        // Fields absent from the reply are stored as empty strings because
                        // optString defaults to "".
                        edit.putString("account", account)
                        edit.putString("password", password)
                        edit.putString("area", result.optString("area"))
                        edit.putString("department", result.optString("department"))
                        edit.putString("emp_name", result.optString("emp_name"))
                        edit.putString("role", result.optString("role"))
                        edit.putString("type", result.optString("type"))
                        edit.apply()
                        runOnUiThread {
                            setResult(963)
                            finish()
                        }
                    }
                }
            }
        })
    }

    /**
     * Called for every resource lookup; pinning fontScale to 1 keeps this screen's text at its
     * designed size whatever the system font setting.
     */
    override fun getResources(): Resources {
        val resources: Resources = super.getResources()
        resources.configuration.fontScale = 1f
        resources.updateConfiguration(null, null)
        return resources
    }

    /**
     * Reports local input errors as a cancelable dialog, while network outcomes use toasts.
     */
    fun showDialogMsg(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage(msg)
        builder.setCancelable(true)
        builder.setPositiveButton("确定") { dialog, which ->
            dialog.dismiss()
        }
        builder.create().show()
    }
}
