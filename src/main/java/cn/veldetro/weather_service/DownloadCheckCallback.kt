/*
 * Checks the version reply for UserInfoActivity; OkHttp calls these methods off the main thread,
 * so every UI step is posted through runOnUiThread.
 */
package cn.veldetro.weather_service

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class DownloadCheckCallback(val activity: UserInfoActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread { showToastMsg(activity, "获取数据失败") }
    }

    override fun onResponse(call: Call, response: Response) {
        val resultStr = response.body?.string()
        if (ISDEBUG) Log.i("URL RESP: ", "string:$resultStr")
        if (resultStr.isNullOrEmpty() || !response.isSuccessful) {
            activity.runOnUiThread { showToastMsg(activity, "数据异常，请稍后再试") }
            return
        }
        // Unparsable text becomes an empty object, whose retcode reads 0 and retmsg reads empty,
        // so it reaches the retmsg toast instead of throwing; only retcode 1 with a non-empty url
        // opens the update prompt.
        val result = try { JSONObject(resultStr) } catch (e: Exception) { JSONObject() }
        val url = result.optString("url")
        if (result.optInt("retcode") == 1 && url.isNotEmpty()) {
            activity.runOnUiThread(UpdateResponseCallback(this, url))
        } else {
            activity.runOnUiThread { showToastMsg(activity, result.optString("retmsg")) }
        }
    }
}
