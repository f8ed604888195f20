/*
 * Handles the OkHttp reply that fills the fragment's list of CodeName entries. An IOException, an
 * empty body or a non-success status posts ServiceFragmentGetTJNetDataFailureTask to the UI
 * thread. Otherwise the JSON is parsed on the callback thread, and the resulting view changes are
 * posted through the fragment's activity. If that activity is null, nothing is posted.
 */
package cn.veldetro.weather_service

import android.util.Log
import android.view.View
import android.widget.ListView
import android.widget.TextView
import cn.veldetro.weather_service.model.CodeName
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class ServiceFragmentGetTJNetDataClosure(internal val fragment: ServiceFragment) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        fragment.activity?.runOnUiThread(ServiceFragmentGetTJNetDataFailureTask(this))
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so the whole string is read here and reused below.
        val resultStr = response.body?.string()
        if (ISDEBUG) {
            Log.i("URL RESP: ", "string:$resultStr")
        }
        if (resultStr == null || resultStr.isEmpty() || !response.isSuccessful) {
            fragment.activity?.runOnUiThread(ServiceFragmentGetTJNetDataFailureTask(this))
            return
        }
        // Malformed JSON falls back to an empty object, so optInt gives 0 and the list is hidden
        // instead of an exception escaping.
        val jsonObjTmp = try {
            JSONObject(resultStr)
        } catch (_: Exception) {
            JSONObject()
        }
        val status = jsonObjTmp.optInt("retcode")
        if (status == 0) {
            // A zero retcode only hides the list
            fragment.activity?.runOnUiThread {
                fragment.contentView?.findViewById<ListView>(R.id.tj_list_view)?.visibility = View.GONE
            }
        } else {
            // A missing "data" array makes the range 0..-1, so the loop doesn't run and the empty
            // case below hides both list and header.
            val jsonArray = jsonObjTmp.optJSONArray("data") ?: JSONArray()
            val listTmp = ArrayList<CodeName>()
            for (i in 0..(jsonArray.length() - 1)) {
                val item = jsonArray.getJSONObject(i)
                val name = item.optString("NAME")
                val code = item.optString("ID")
                val codeName = CodeName(name, code)
                listTmp.add(codeName)
            }
            // The shared tjListData is replaced only on the UI thread, right before the adapter is
            // notified, so the adapter never sees a half-built list.
            fragment.activity?.runOnUiThread {
                fragment.tjListData.clear()
                fragment.tjListData.addAll(listTmp)
                fragment.tjAdapter?.notifyDataSetChanged()
                if (listTmp.size == 0) {
                    fragment.contentView?.findViewById<ListView>(R.id.tj_list_view)?.visibility = View.GONE
                    fragment.contentView?.findViewById<TextView>(R.id.tj_head_tv)?.visibility = View.GONE
                } else {
                    fragment.contentView?.findViewById<ListView>(R.id.tj_list_view)?.visibility = View.VISIBLE
                    fragment.contentView?.findViewById<TextView>(R.id.tj_head_tv)?.visibility = View.VISIBLE
                }
            }
        }
    }
}
