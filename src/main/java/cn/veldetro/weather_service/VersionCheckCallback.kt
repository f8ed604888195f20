/*
 * Handles a version-check reply in the background and never shows an error. Failures are only
 * logged in debug builds, and empty, non-2xx or unparseable replies are dropped without a word.
 */
package cn.veldetro.weather_service

import android.util.Log
import android.view.View
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

// 有新版本时在“检查更新”上显示红点
class VersionCheckCallback(val activity: UserInfoActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (ISDEBUG) Log.i("URL FAIL: ", e.toString())
    }

    override fun onResponse(call: Call, response: Response) {
        val resultStr = response.body?.string()
        if (ISDEBUG) Log.i("URL RESP: ", "string:$resultStr")
        if (resultStr.isNullOrEmpty() || !response.isSuccessful) return
        val result = try { JSONObject(resultStr) } catch (e: Exception) { JSONObject() }
        // Only retcode 1 touches the UI, and it goes through runOnUiThread because this runs on
        // OkHttp's thread.
        if (result.optInt("retcode") == 1) {
            activity.runOnUiThread {
                activity.findViewById<View>(R.id.red_dot).visibility = View.VISIBLE
            }
        }
    }
}
