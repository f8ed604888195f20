/*
 * Handles JPush broadcast intents by action. It saves the registration ID, plus the latest
 * notification's alert text and URL, into the private "ws" shared preferences. When the user opens
 * a notification, it starts WebDetailActivity. The URL comes from the "url" field of the JSON in
 * the EXTRA string. Other actions only log, and only when ISDEBUG is true; any exception in
 * onReceive is caught, ending handling quietly.
 */
package cn.veldetro.weather_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import org.json.JSONObject

class JpushMsgReceiver: BroadcastReceiver() {

    val TAG = "JpushMsgReceiver"

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // Both intent and extras must be non-null; if either is null this throws, and the
            // outer catch ends handling before any branch runs.
            val bundle = intent!!.extras!!
            when (intent.action) {
                "cn.jpush.android.intent.REGISTRATION" -> {
                    val regId = bundle.getString("cn.jpush.android.REGISTRATION_ID")
                    if (regId != null && context != null) {
                        // Saved under "pushid" in the same "ws" file the notification branch
                        // writes to.
                        context.getSharedPreferences("ws", Context.MODE_PRIVATE)?.let {
                            it.edit()?.run{
                                putString("pushid", regId)
                            }?.apply()
                        }
                    }
                    if (ISDEBUG) {
                        Log.i(TAG, "[MyReceiver] 接收Registration Id : " + regId!!)
                    }
                }
                "cn.jpush.android.intent.MESSAGE_RECEIVED" -> if (ISDEBUG) {
                    Log.i(TAG, "[MyReceiver] 接收到推送下来的自定义消息: $bundle")
                }
                "cn.jpush.android.intent.NOTIFICATION_RECEIVED" -> {
                    // 保存最近一条通知的信息
                    val msg = bundle.getString("cn.jpush.android.ALERT", "")
                    if (context != null) {
                        context.getSharedPreferences("ws", Context.MODE_PRIVATE)?.let {
                            it.edit()?.run{
                                putString("latestMsg", msg)
                            }?.apply()
                        }
                    }
                    // Example: EXTRA {"url":"a"} gives "a". EXTRA without a url key gives "" via
                    // optString. Non-JSON text, including the "" default, makes JSONObject throw,
                    // and the catch sets "". In every case latestURL is written, so an earlier URL
                    // is replaced.
                    var url = ""
                    try {
                        val extraMsg = bundle.getString("cn.jpush.android.EXTRA", "")
                        val jsonextra = JSONObject(extraMsg)
                        url = jsonextra.optString("url")
                    } catch (e: Exception) {
                        url = ""
                    }
                    if (context != null) {
                        context.getSharedPreferences("ws", Context.MODE_PRIVATE)?.let {
                            it.edit()?.run{
                                putString("latestURL", url)
                            }?.apply()
                        }
                    }
                    if (ISDEBUG) {
                        Log.i(TAG, "[MyReceiver] 接收到推送下来的通知: $bundle")
                    }
                }
                "cn.jpush.android.intent.NOTIFICATION_OPENED" -> {
                    if (ISDEBUG) {
                        Log.i(TAG, "[MyReceiver] 用户点击打开了通知")
                    }
                    val extraMsg = bundle.getString("cn.jpush.android.EXTRA", "")
                    var url = ""
                    try {
                        val jsonextra = JSONObject(extraMsg)
                        // Unlike optString above, getString throws on a missing key, which the
                        // catch turns into "", so a missing key and bad JSON both skip opening a
                        // page.
                        url = jsonextra.getString("url")
                    } catch (e: Exception) {
                        url = ""
                    }
                    // 做准备工作 & 打开url
                    if (url.isNotEmpty()) {
                        val openURL = Intent(context, WebDetailActivity::class.java)
                        openURL.putExtra("url", url)
                        openURL.putExtra("noSearch", true)
                        openURL.putExtra("isPush", true)
                        // NEW_TASK is needed because a receiver's context is not an Activity;
                        // CLEAR_TOP closes activities above an existing WebDetailActivity in that
                        // task.
                        openURL.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        context?.startActivity(openURL)
                    }
                }
                "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK" -> if (ISDEBUG) {
                    Log.i(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA")!!)
                }
                "cn.jpush.android.intent.CONNECTION" -> {
                    // Defaults to false when the extra is absent.
                    val connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false)
                    if (ISDEBUG) {
                        Log.i(TAG, "[MyReceiver]" + intent.action + " connected state change to " + connected)
                    }
                }
                else -> if (ISDEBUG) {
                    Log.i(TAG, "[MyReceiver] Unhandled intent - " + intent.action)
                }
            }
        } catch (e: Exception) {
            // Every failure, including the non-null checks at the top, ends here and is logged
            // only when ISDEBUG is set.
            if (ISDEBUG) {
                Log.i(TAG, "[MyReceiver] $e")
            }
        }
    }
}
