/*
 * Runs the account and settings screen: it shows either a login entry or account controls based on
 * the "ws" preferences, stores the push and auto-download switches, and sends push-state, logout
 * and version requests asynchronously with OkHttp. Permission results for codes 101 and 119, the
 * codes used by InstallPermissionDialogListener and SettingsRedirectListener, both lead back to
 * checkDownload. downloadApk hands the APK to the system DownloadManager and returns its id.
 * Network callbacks run off the main thread, so any UI change they make goes through
 * runOnUiThread.
 */
package cn.veldetro.weather_service

import android.app.DownloadManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import cn.jpush.android.api.JPushInterface

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class UserInfoActivity : AppCompatActivity() {
    /**
     * Runs each time the screen comes back, so the account display refreshes after LoginActivity
     * closes. An empty or missing account shows the login entry and hides the password-change and
     * logout controls.
     */
    override fun onResume() {
        super.onResume()
        val account = getSharedPreferences("ws", MODE_PRIVATE).getString("account", "")!!
        if (account.isEmpty()) {
            findViewById<TextView>(R.id.txt_user_account).text = "登录"
            findViewById<TextView>(R.id.go_change_psw).visibility = View.GONE
            findViewById<Button>(R.id.log_out).visibility = View.GONE
            findViewById<TextView>(R.id.txt_user_account).setOnClickListener {
                startActivityForResult(Intent(this@UserInfoActivity,LoginActivity::class.java), 963)
            }
        } else {
            findViewById<TextView>(R.id.go_change_psw).visibility = View.VISIBLE
            findViewById<Button>(R.id.log_out).visibility = View.VISIBLE
            // sharedPreferences is set in onCreate, which always runs before onResume, so the
            // lateinit field is ready here.
            findViewById<TextView>(R.id.txt_user_account).text = sharedPreferences.getString("emp_name","")
        }
    }


    /**
     * Points to the "ws" preferences file. It is assigned in onCreate and then read by onResume
     * and the click handlers.
     */
    lateinit var sharedPreferences: SharedPreferences
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When a child screen returns result code 963, this screen passes the same code to its own
        // caller and closes.
        if(resultCode==963) {
            setResult(963)
            finish()
        }

        // Code 119 returns from the unknown-app-sources settings screen. The download check
        // restarts only if installs are now allowed on Android 8.0 or later; otherwise nothing
        // happens.
        if(requestCode==119){
                    if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
                        val canRequest = packageManager.canRequestPackageInstalls()
                        if(canRequest){
                            checkDownload()
                            return
                        }
                    }
                    return
        }
    }

    /**
     * Resets fontScale to 1 on every resources lookup so that the system font-size setting does
     * not enlarge this screen's text.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        res.configuration.fontScale = 1F //1 设置正常字体大小的倍数
        res.updateConfiguration(null, null)
        return res
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("ws", MODE_PRIVATE)
        setContentView(R.layout.activity_user_info)
        findViewById<ImageView>(R.id.back_upper).setOnClickListener {
            this@UserInfoActivity.finish()
        }

        findViewById<TextView>(R.id.go_change_psw).setOnClickListener {
            startActivity(Intent(this@UserInfoActivity, PswChangeActivity::class.java))
        }
        // Both switches default to on when no value has been stored yet.
        var isMsgPush = sharedPreferences.getBoolean("isMsgPush", true)
        findViewById<SwitchCompat>(R.id.open_msg_push).isChecked = isMsgPush
        // The listener reads isChecked after the toggle, so the stored value and the request both
        // reflect the new state.
        findViewById<SwitchCompat>(R.id.open_msg_push).setOnClickListener {
            sharedPreferences.edit().putBoolean("isMsgPush", findViewById<SwitchCompat>(R.id.open_msg_push).isChecked)
                .apply()
            // A missing push id is sent as an empty string.
            val jpushID = getSharedPreferences("ws", MODE_PRIVATE).getString("pushid","")!!

            if (findViewById<SwitchCompat>(R.id.open_msg_push).isChecked) {
                // Push is resumed or stopped locally right away, and the server is told through
                // pushToken.svt with recieveAble set to 1 or 0. The server's reply does not change
                // the switch.
                JPushInterface.resumePush(this@UserInfoActivity)
                val body = FormBody.Builder()
                        .add("jpushID",jpushID)
                        .add("recieveAble","1")
                        .build()
                val okHttpClient = OkHttpClient()
                val request = Request.Builder().url("$SERVERADDRESS/pushToken.svt").post(body).build()
                val call = okHttpClient.newCall(request)
                call.enqueue(PushEnabledCallback())

            } else {
                JPushInterface.stopPush(this@UserInfoActivity)
                val body = FormBody.Builder()
                    .add("jpushID",jpushID)
                    .add("recieveAble","0")
                    .build()
                val okHttpClient = OkHttpClient()
                val request = Request.Builder().url("$SERVERADDRESS/pushToken.svt").post(body).build()
                val call = okHttpClient.newCall(request)
                call.enqueue(PushDisabledCallback())

            }

        }
        var isAutoDownLoad = sharedPreferences.getBoolean("isAutoDownLoad", true)
        findViewById<SwitchCompat>(R.id.auto_down_load_on_wifi).isChecked = isAutoDownLoad
        findViewById<SwitchCompat>(R.id.auto_down_load_on_wifi).setOnClickListener {
            sharedPreferences.edit()
                .putBoolean("isAutoDownLoad", findViewById<SwitchCompat>(R.id.auto_down_load_on_wifi).isChecked).apply()
        }
        // Tapping the new-version row runs the same check that a granted permission triggers.
        findViewById<ConstraintLayout>(R.id.chk_new_version).setOnClickListener {
            checkDownload()

        }
        findViewById<TextView>(R.id.go_about).setOnClickListener {
            startActivity(Intent(this@UserInfoActivity, AboutActivity::class.java))
        }
        findViewById<TextView>(R.id.show_send_back).setOnClickListener {
            startActivity(Intent(this@UserInfoActivity,SendBackActivity::class.java))
        }
        findViewById<Button>(R.id.log_out).setOnClickListener {
            // 退出登录
            val account = sharedPreferences.getString("account", "").toString()
            assert(account != "")
            // also runs whenever getString returns a value. With no push id stored, that value is
            // the default empty string.
            sharedPreferences.getString("pushid", "")?.also {pushid ->
                logoutSend(account,pushid)
            }
        }
        // versionName is shown for reading, while the server checks below send the integer
        // versionCode.
        findViewById<TextView>(R.id.current_version).text =
            "当前版本" + this.packageManager.getPackageInfo(this.packageName, 0).versionName
        checkShowReddot()


    }

    /**
     * Posts the current versionCode to version_url, and VersionCheckCallback receives the reply
     * off the main thread. The request matches checkDownload's; only the callback differs.
     */
    fun checkShowReddot() {
        val pk = this.packageName
        val version = this.packageManager.getPackageInfo(pk, 0).versionCode
        val body = FormBody.Builder()
            .add("version", version.toString())
            .build()
        val okHttpClient = OkHttpClient()
        val request = Request.Builder().url(version_url).post(body).build()
        if (ISDEBUG) Log.i("URL REQ: ", "$request" + "body:" + FormBody2String(body))
        val call = okHttpClient.newCall(request)

        call.enqueue(VersionCheckCallback(this))
    }

    /**
     * Shows login_progress, then posts the account and push id to logout_url. LogoutCallback
     * receives the reply.
     */
    fun logoutSend(account:String,jpushID:String) {
        // 退出登录
        findViewById<View>(R.id.login_progress).visibility = View.VISIBLE
        val body = FormBody.Builder()
            .add("account", account)
            .add("jpushID", jpushID)
            .build()

        val okHttpClient = OkHttpClient()
        val request = Request.Builder().url(logout_url).post(body).build()
        val call = okHttpClient.newCall(request)
        if(ISDEBUG)
            Log.i("URL REQ: ","$request" + "body:" + FormBody2String(body)  )
        call.enqueue(LogoutCallback(this))
    }

    /**
     * Sends the same version request as checkShowReddot, answered by DownloadCheckCallback. This
     * is where the flow starts again after storage or install permission is granted.
     */
    fun checkDownload() {
        val pk = this.packageName
        val version = this.packageManager.getPackageInfo(pk, 0).versionCode
        val body = FormBody.Builder()
            .add("version", version.toString())
            .build()
        //进行POST请求
        val okHttpClient = OkHttpClient()
        val request = Request.Builder().url(version_url).post(body).build()
        if (ISDEBUG) Log.i("URL REQ: ", "$request" + "body:" + FormBody2String(body))
        val call = okHttpClient.newCall(request)

        call.enqueue(DownloadCheckCallback(this))

    }


    /**
     * Enqueues destPath as the source URL with the system DownloadManager, saving to
     * WeatherService.apk in the public Downloads folder. It returns the id that enqueue assigns,
     * and the download continues after this method returns.
     */
    public fun downloadApk(destPath:String):Long {
        val dirURI = Environment.getExternalStorageDirectory().absolutePath + "/" +
                Environment.DIRECTORY_DOWNLOADS + "/WeatherService.apk"
        val apkFile = File(dirURI)
        // Removes an earlier copy so that the new download can use the same file name.
        if (apkFile.exists()) { // delete if apk file exists
            apkFile.delete()
        }
        val uri = Uri.parse(destPath)
        val request = DownloadManager.Request(uri)
        request.setTitle("天府气象服务")
        request.setDescription("新版本下载")
        // Metered networks are allowed, so the download does not wait for Wi-Fi.
        request.setAllowedOverMetered(true)
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE)

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "WeatherService.apk")
        //获取下载管理器
        val manager: DownloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        return manager.enqueue(request)



    }
    private fun downloadApk1(path:String) {
        //通过Url得到输入流
        var fos: FileOutputStream? =null//定义一个文件输出流
        val apkPath="/mnt/sdcard/WeatherService.apk"
        val file = File(apkPath)
        if(file.exists()){
            file.delete()
        }

        val okHttpClient = OkHttpClient()
        val request = Request.Builder().url(path).build()
        showToastMsg(this@UserInfoActivity, "开始下载更新.")
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showToastMsg(this@UserInfoActivity,"更新下载失败" )

            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                if (!response.isSuccessful) {

                    return
                }
                val inputStream = response.body!!.byteStream()//获取输入流
                val buf = ByteArray(2048)
                var len: Int
                try {
                    fos = FileOutputStream(apkPath)
                    while (true) {
                        len = inputStream.read(buf)
                        if (len > 0) {

                            fos!!.write(buf,0,len)
                        } else {
                            break
                        }
                    }
                    fos!!.flush()
                    fos!!.close()


                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(
                        Uri.fromFile(file),
                        "application/vnd.android.package-archive"
                    )
                    this@UserInfoActivity.startActivity(intent)


                } catch (e: Exception) {
                } finally {
                    fos?.close()
                }
            }
        })


    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array comes from a cancelled request, and nothing is retried.
        if(grantResults.isEmpty()){
            return
        }
        // Only the first entry is checked because code 101 asks for WRITE_EXTERNAL_STORAGE alone.
        // A grant restarts the version check instead of downloading directly, so the server is
        // queried again.
        if(grantResults[0]==PackageManager.PERMISSION_GRANTED && requestCode==101) {
            checkDownload()
        }
    }

    // 推送开关的服务器应答：失败或被拒绝时提示
    open inner class PushEnabledCallback : Callback {
        /**
         * OkHttp calls this on a background thread, so the toast is posted to the UI thread.
         */
        override fun onFailure(call: Call, e: IOException) {
            runOnUiThread { showToastMsg(this@UserInfoActivity, "获取数据失败") }
        }

        override fun onResponse(call: Call, response: Response) {
            // string() reads the whole body. A null body becomes empty text, and text that is not
            // JSON becomes an empty object: for example, a body of "oops" gives an empty
            // JSONObject, optInt returns 0, and the toast shows the fallback message.
            val resultStr = response.body?.string()
            if (ISDEBUG) Log.i("URL RESP: ", "string:$resultStr")
            val result = try { JSONObject(resultStr ?: "") } catch (e: Exception) { JSONObject() }
            // A toast appears only when retcode is 0. It shows retmsg or, if that is absent, the
            // fallback text.
            if (result.optInt("retcode") == 0) {
                runOnUiThread { showToastMsg(this@UserInfoActivity, result.optString("retmsg", "数据异常，请稍后再试")) }
            }
        }
    }

    /**
     * Inherits all behaviour unchanged; the separate name only tells disable requests apart from
     * enable requests.
     */
    inner class PushDisabledCallback : PushEnabledCallback()
}
