/*
 * Handles the reply to a logout request from UserInfoActivity. The body is read on OkHttp's
 * background thread, and all view work happens inside runOnUiThread. Only a readable 2xx reply
 * with a non-zero retcode clears the saved login data and closes the activity with result 963.
 */
package cn.veldetro.weather_service

import android.util.Log
import android.view.View
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class LogoutCallback(val activity: UserInfoActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            activity.findViewById<View>(R.id.login_progress).visibility = View.GONE
            showToastMsg(activity, "获取数据失败")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // OkHttp lets a body be read only once, and reading it here keeps the wait off the UI
        // thread.
        val resultStr = response.body?.string()
        if (ISDEBUG) Log.i("URL RESP: ", "string:$resultStr")
        activity.runOnUiThread {
            activity.findViewById<View>(R.id.login_progress).visibility = View.GONE
            if (resultStr.isNullOrEmpty() || !response.isSuccessful) {
                showToastMsg(activity, "数据异常，请稍后再试")
                return@runOnUiThread
            }
            // Unparseable text becomes an empty object, which reads as retcode 0, so the user sees
            // an empty message and stays signed in.
            val result = try { JSONObject(resultStr) } catch (e: Exception) { JSONObject() }
            if (result.optInt("retcode") == 0) {
                showToastMsg(activity, result.optString("retmsg"))
                return@runOnUiThread
            }
            // 清除登录时保存的用户信息
            activity.sharedPreferences.edit()
                .remove("account").remove("password").remove("area").remove("department")
                .remove("emp_name").remove("role").remove("type")
                .apply()
            activity.setResult(963)
            activity.finish()
        }
    }
}
