/*
 * Tests of the update check in UserInfoActivity. downapp.svt in WeatherServiceStub reports a newer
 * version, and confirming it must lead first to a storage-permission request, then to the
 * unknown-sources setting and finally to a DownloadManager request. A second test sends
 * download-complete broadcasts, one for another id and one for the stored id, and expects neither
 * to start any activity.
 */
package cn.veldetro.weather_service

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshService()

    /**
     * The version reply arrives asynchronously, so this waits for a shown AppCompat dialog before
     * tapping its positive button.
     */
    private fun confirmUpdate(user: UserInfoActivity) {
        user.findViewById<ConstraintLayout>(R.id.chk_new_version).performClick()
        waitUntil("the update dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        clickPositive()
    }

    @Test
    fun newerVersionAsksForPermissionsThenDownloads() {
        val user = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        // The red dot turns visible once the reply reporting a newer version has arrived, so the
        // later tap has something to confirm.
        waitUntil { user.findViewById<View>(R.id.red_dot).visibility == View.VISIBLE }

        confirmUpdate(user)
        // Without the permission, confirming must request WRITE_EXTERNAL_STORAGE, and only that
        // permission, with request code 101.
        val asked = shadowOf(user).lastRequestedPermission
        assertEquals(101, asked.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Clearing the started activities here makes the later reads see only what the second
        // confirmation starts.
        shadowOf(user).clearNextStartedActivities()

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        confirmUpdate(user)
        // With the permission granted, a second dialog follows; its positive button must open the
        // unknown-app-sources setting for result 119.
        clickPositive()
        val settings = shadowOf(user).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals(119, settings.requestCode)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The setting returns result code 0, yet the test still expects the update dialog, now
        // that installs are allowed.
        shadowOf(user).receiveResult(settings.intent, 0, null)
        waitUntil("the update dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        clickPositive()
        // The app must have stored its download id under downloadId. The default of -1 matches no
        // request, so the lookup below would fail.
        val id = prefs().getLong("downloadId", -1)
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Robolectric's DownloadManager shadow finds the request by that id, and its uri must be
        // the apk link under SERVERADDRESS.
        assertEquals("$SERVERADDRESS/page/WeatherService-1.4.4.apk", shadowOf(shadowOf(manager).getRequest(id)).uri.toString())
    }

    @Test
    fun aFinishedDownloadThatIsNotOursOrNotSignedInstallsNothing() {
        // Download 7 counts as the app's own; 6 is another download.
        prefs().edit().putLong("downloadId", 7L).commit()
        for (finished in listOf(6L, 7L)) {
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, finished))
            // Idling the main looper delivers the broadcast to the receiver before the check. Both
            // ids must leave nothing started.
            shadowOf(app.mainLooper).idle()
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}
