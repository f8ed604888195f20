/*
 * Launch screen that sets no layout, immediately starts MainActivity, then closes itself.
 */
package cn.veldetro.weather_service

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class Splash : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing drops this screen from the back stack, so Back from MainActivity won't return
        // here.
        finish()
    }

}
