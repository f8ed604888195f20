package cn.veldetro.weather_service

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.WeatherServiceStub

/**
 * Lets the app's start settle, starts the stand-in weather service with its data as the file has it
 * and clears the app's preferences.
 * Robolectric creates content providers only when they are first asked for, where a device creates them
 * at the app's start: Picasso's is asked for here.
 */
fun freshService() {
    // Posts from the app's start run first, so they cannot act on the data or preferences reset
    // below.
    shadowOf(Looper.getMainLooper()).idle()
    RuntimeEnvironment.getApplication().contentResolver
        .acquireContentProviderClient("cn.veldetro.weather_service.com.squareup.picasso")?.close()
    WeatherServiceStub.start()
    // start() does nothing once the server runs, so reset() is called on its own to reload the
    // data for every test.
    WeatherServiceStub.reset()
    prefs().edit().clear().commit()
}

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("ws", Context.MODE_PRIVATE)

/** Runs the main looper until the condition holds, as replies come back from okhttp's threads. */
fun waitUntil(what: String = "the reply", condition: () -> Boolean) {
    // Fails after 10 s; the condition is checked after each idle, and the 20 ms sleep lets
    // okhttp's threads post their replies.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

fun toastText(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun toasted(text: String): Boolean = ShadowToast.showedToast(text)

fun login(account: String) {
    prefs().edit().putString("account", account).putString("emp_name", account).commit()
}

/** Calls a method of the page bridge that a fragment registered on its WebView as AndroidWebView. */
fun callBridge(view: WebView, name: String, vararg args: Any): Any? {
    val bridge = shadowOf(view).getJavascriptInterface("AndroidWebView")
    // Matches by name and argument count only, taking the first public method that fits.
    val method = bridge.javaClass.methods.first { it.name == name && it.parameterCount == args.size }
    // Lets invoke() reach the method even when the bridge's class is not public.
    method.isAccessible = true
    return method.invoke(bridge, *args)
}

/**
 * Each call builds a new activity, taken through create, start and resume.
 */
fun mainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Taps the positive button of the newest AppCompat dialog; the dialog hands the tap on through the main looper. */
fun clickPositive() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
