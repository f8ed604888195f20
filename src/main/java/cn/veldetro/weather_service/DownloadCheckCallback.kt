package cn.veldetro.weather_service

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class DownloadCheckCallback(val outer: UserInfoActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        outer.runOnUiThread { showToastMsg(outer, "获取数据失败") }
    }

    override fun onResponse(call: Call, response: Response) {
        val resultStr = response.body?.string()
        if (ISDEBUG) Log.i("URL RESP: ", "string:$resultStr")
        if (resultStr.isNullOrEmpty() || !response.isSuccessful) {
            outer.runOnUiThread { showToastMsg(outer, "数据异常，请稍后再试") }
            return
        }
        val result = try { JSONObject(resultStr) } catch (e: Exception) { JSONObject() }
        val url = result.optString("url")
        if (result.optInt("retcode") == 1 && url.isNotEmpty()) {
            outer.runOnUiThread(UpdateResponseCallback(this, url))
        } else {
            outer.runOnUiThread { showToastMsg(outer, result.optString("retmsg")) }
        }
    }
}
