/*
 * Tests of the account screens: login, the user centre, password change, feedback, about and
 * logout. Each test starts from freshService. The assertions read the requests that
 * WeatherServiceStub records and the preferences file "ws". Asynchronous replies are awaited with
 * waitUntil. Reset restores the data file, so the password changed by one test returns to the
 * file's value before the next.
 */
package cn.veldetro.weather_service

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.WeatherServiceStub

@RunWith(RobolectricTestRunner::class)
class UserTest {
    @Before
    fun setUp() = freshService()

    private fun <T : android.app.Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /**
     * Each call starts a new LoginActivity, fills both fields and taps login, then returns without
     * waiting for any reply.
     */
    private fun loginWith(account: String, password: String): LoginActivity {
        val login = start(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.userName).setText(account)
        login.findViewById<EditText>(R.id.userPsw).setText(password)
        login.findViewById<Button>(R.id.btn_login).performClick()
        return login
    }

    /**
     * An AlertDialog shows its message in the TextView android.R.id.message, so this reads the
     * newest dialog's text.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun loginKeepsTheAccountAndTheTabsRefreshForIt() {
        val main = mainActivity()
        // Waiting for the two public products first makes the later switch to account products an
        // observable change.
        waitUntil { main.serviceFragment.listData.size == 2 }

        loginWith("zhangsan", "")
        // A blank password gets a dialog at once, before any request, so no wait is needed.
        assertEquals("请输入用户名和密码！", dialogMessage())
        // login.svt refuses because the password differs from the one stored for zhangsan, and the
        // activity must stay open.
        val wrong = loginWith("zhangsan", "000000")
        waitUntil { toasted("用户名或密码错误") }
        assertFalse(wrong.isFinishing)
        // The override makes login.svt answer with HTML instead of JSON. The app must toast a data
        // error, hide its progress and stay open; clearing the overrides restores the computed
        // answers.
        WeatherServiceStub.replies["login.svt"] = "<html>服务器维护中</html>"
        val broken = loginWith("zhangsan", "123456")
        waitUntil { toasted("数据异常，请稍后再试") && broken.findViewById<View>(R.id.login_progress).visibility == View.GONE }
        assertFalse(broken.isFinishing)
        WeatherServiceStub.replies.clear()
        val right = loginWith("zhangsan", "123456")
        waitUntil { right.isFinishing }
        // A successful login must finish with result 963 and store the fields.
        assertEquals(963, shadowOf(right).resultCode)
        // Except for the typed password, these values come from zhangsan's record in
        // weather-data.json, which login.svt copies into its reply.
        assertEquals(listOf("zhangsan", "123456", "成都", "成都市气象局", "张三", "decision", "1"),
            listOf("account", "password", "area", "department", "emp_name", "role", "type").map { prefs().getString(it, "") })

        main.findViewById<ImageView>(R.id.user_btn).performClick()
        val userCentre = shadowOf(main).nextStartedActivityForResult
        assertEquals(UserInfoActivity::class.java.name, userCentre.intent.component?.className)
        // Handing 963 back from the user centre must make the service tab reload with account
        // products. The request it sends must carry the stored account.
        shadowOf(main).receiveResult(userCentre.intent, 963, null)
        waitUntil { main.serviceFragment.listData.firstOrNull()?.title == "决策服务" }
        assertEquals("zhangsan", WeatherServiceStub.last("newhome_Prediction.svt")!!["account"])
    }

    @Test
    fun userCentreShowsLoginOrTheEmployeeAndOpensItsEntries() {
        val guest = start(UserInfoActivity::class.java)
        assertEquals("登录", guest.findViewById<TextView>(R.id.txt_user_account).text)
        assertEquals(View.GONE, guest.findViewById<View>(R.id.go_change_psw).visibility)
        assertEquals(View.GONE, guest.findViewById<View>(R.id.log_out).visibility)
        // The version text is asserted exactly, so the app's version name must read 1.4.3.
        assertEquals("当前版本1.4.3", guest.findViewById<TextView>(R.id.current_version).text)
        guest.findViewById<TextView>(R.id.txt_user_account).performClick()
        // A guest tapping the account text starts login for result with request code 963.
        assertEquals(963, shadowOf(guest).nextStartedActivityForResult.requestCode)
        // Each entry is tapped in turn, and the class of the activity it started is collected in
        // the same order.
        val opened = listOf(R.id.go_about, R.id.show_send_back).map {
            guest.findViewById<View>(it).performClick()
            shadowOf(guest).nextStartedActivity.component?.className
        }
        assertEquals(listOf(AboutActivity::class.java.name, SendBackActivity::class.java.name), opened)
        guest.findViewById<SwitchCompat>(R.id.auto_down_load_on_wifi).performClick()
        // The default of true means this passes only if the switch tap stored false.
        assertFalse(prefs().getBoolean("isAutoDownLoad", true))

        login("zhangsan")
        // login() stores the account as emp_name too. Overwriting it makes the displayed name
        // distinguishable from the account.
        prefs().edit().putString("emp_name", "张三").commit()
        val user = start(UserInfoActivity::class.java)
        assertEquals("张三", user.findViewById<TextView>(R.id.txt_user_account).text)
        assertEquals(View.VISIBLE, user.findViewById<View>(R.id.log_out).visibility)
        user.findViewById<View>(R.id.go_change_psw).performClick()
        assertEquals(PswChangeActivity::class.java.name, shadowOf(user).nextStartedActivity.component?.className)
    }

    @Test
    fun passwordChangeChecksTheFieldsAndTheNewPasswordLogsIn() {
        login("zhangsan")
        val change = start(PswChangeActivity::class.java)
        val submit = change.findViewById<TextView>(R.id.submit_psw_change)
        // Setting all three fields before each submit means every message belongs to that call
        // alone.
        fun fill(old: String, new: String, retry: String) {
            change.findViewById<EditText>(R.id.old_psw).setText(old)
            change.findViewById<EditText>(R.id.new_psw).setText(new)
            change.findViewById<EditText>(R.id.new_psw_retry).setText(retry)
            submit.performClick()
        }
        fill("", "654321", "654321")
        // The three field checks toast immediately, without a request, so the toast is read
        // directly.
        assertEquals("请输入原密码", toastText())
        fill("123456", "", "")
        assertEquals("请输入新密码", toastText())
        fill("123456", "654321", "654320")
        assertEquals("两次新密码不一样", toastText())
        fill("111111", "654321", "654321")
        // The old password reaches passwords.svt, which refuses when it differs from the stored
        // one. The reply is asynchronous, hence the wait.
        waitUntil { toastText() == "原密码错误" }
        fill("123456", "654321", "654321")
        // On success, WeatherServiceStub replaces the stored password, so the login below with the
        // new password must succeed.
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog && dialogMessage() == "修改密码成功！" }

        val login = loginWith("zhangsan", "654321")
        waitUntil { login.isFinishing }
    }

    @Test
    fun feedbackRefusesBlankTextAndSendsTheRest() {
        login("zhangsan")
        val send = start(SendBackActivity::class.java)
        val text = send.findViewById<EditText>(R.id.send_back_et)
        text.setText("   ")
        send.findViewById<TextView>(R.id.send_back_action).performClick()
        // Text of spaces only is refused locally.
        assertEquals("没有输入反馈内容或者全为空格！", toastText())
        text.setText("预报很准")
        send.findViewById<TextView>(R.id.send_back_action).performClick()
        waitUntil { toastText() == "感谢您的反馈！" }
        // Exactly one feedback entry means the blank attempt sent nothing to opinion.svt.
        assertEquals(listOf("预报很准"), WeatherServiceStub.feedbacks)
        assertEquals("zhangsan", WeatherServiceStub.last("opinion.svt")!!["account"])
    }

    @Test
    fun aboutLoadsTheAboutPage() {
        val about = start(AboutActivity::class.java)
        assertEquals("$SERVERADDRESS/about.svt", shadowOf(about.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun logoutForgetsTheAccountAndReturns963() {
        login("zhangsan")
        val user = start(UserInfoActivity::class.java)
        user.findViewById<Button>(R.id.log_out).performClick()
        // Logout ends asynchronously: the activity must finish with 963, forget account and
        // emp_name, and send the account to logout.svt.
        waitUntil { user.isFinishing }
        assertEquals(963, shadowOf(user).resultCode)
        assertFalse(prefs().contains("account"))
        assertFalse(prefs().contains("emp_name"))
        assertEquals("zhangsan", WeatherServiceStub.last("logout.svt")!!["account"])
        assertTrue(user.findViewById<View>(R.id.login_progress).visibility == View.GONE)
    }
}
