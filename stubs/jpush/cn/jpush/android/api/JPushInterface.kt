// Stand-in for the JPush Android SDK, which no registry serves: only the members that the app
// calls. init hands the app a registration id through the SDK's REGISTRATION broadcast;
// stopPush and resumePush switch delivery off and on.
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import java.util.UUID

object JPushInterface {
    private var stopped = false

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        // the stand-in keeps no log
    }

    @JvmStatic
    fun init(context: Context) {
        val intent = Intent("cn.jpush.android.intent.REGISTRATION")
        intent.setPackage(context.packageName)
        intent.addCategory(context.packageName)
        intent.putExtra("cn.jpush.android.REGISTRATION_ID", UUID.randomUUID().toString().replace("-", "").take(19))
        context.sendBroadcast(intent)
    }

    @JvmStatic
    fun stopPush(context: Context) {
        stopped = true
    }

    @JvmStatic
    fun resumePush(context: Context) {
        stopped = false
    }

    @JvmStatic
    fun isPushStopped(context: Context): Boolean = stopped
}
