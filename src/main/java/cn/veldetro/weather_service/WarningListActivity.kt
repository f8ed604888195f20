/*
 * Shows a filterable list of warnings, starting from six string extras in the launching intent and
 * returning the current filters to the caller with result code 9987 on back navigation. The type,
 * grade and area popups and the keyword search field each rewrite a filter field and call
 * getNetData, which posts all filters as a form and hands the reply to a separate callback.
 * getAreaNetData runs once at startup to load the area choices into areaAlerts. When no area came
 * in, it also picks a default area label and code. The account, city and name parameters are
 * re-read from the "ws" shared preferences on every request.
 */
package cn.veldetro.weather_service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cn.veldetro.weather_service.adapter.WarnAdapter
import cn.veldetro.weather_service.model.CodeName
import cn.veldetro.weather_service.model.EWItem
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class WarningListActivity : AppCompatActivity() {
    /**
     * Holds only the latest list request from getNetData, so a new filter can cancel the previous
     * one and onDestroy can cancel whatever is still pending.
     */
    var call: Call? = null

    lateinit var adapter: WarnAdapter
    var keywords:String="";
    var alertType:String=""
    var alertGrade:String=""
    var alertArea:String=""
    var area_text:String=""//标识地市选择的是哪一个
    /**
     * Choices for popup types 1 and 2; the chosen string itself is sent as the filter value.
     */
    val typeAlerts = arrayListOf<String>("干旱","暴雨","暴雪","冰雹","大风","雷电","高温","寒潮","霜冻","大雾","沙尘暴","霾","道路结冰","森林草原火险","重污染","低温","冰冻")
    val gradeAlerts = arrayListOf<String>("红","橙","黄","蓝","消息","警报")
    /**
     * Refilled from the station response on the UI thread; popup type 3 shows each entry's name
     * but sends its code.
     */
    val areaAlerts = arrayListOf<CodeName>()
    /**
     * This instance is passed to WarnAdapter at creation, so reassigning the field would not
     * change the list the adapter was given.
     */
    var warnDatas= arrayListOf<EWItem>()
    var type:String="预警";//默认预警


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning_list)

        // Each extra is forced non-null, so the launching code must put all six keys, even as
        // empty strings, or onCreate throws.
        type =intent.getStringExtra("type")!!
        alertArea = intent.getStringExtra("area")!!
        alertType = intent.getStringExtra("alert_type")!!
        alertGrade = intent.getStringExtra("alert_level")!!
        keywords = intent.getStringExtra("keywords")!!
        area_text = intent.getStringExtra("area_text")!!

        // An empty type or grade keeps the layout's own label; the area label is set later by
        // getAreaNetData.
        if(alertType.isNotEmpty())  findViewById<TextView>(R.id.tv_warn_type).text = alertType
        if(alertGrade.isNotEmpty())  findViewById<TextView>(R.id.tv_warn_grade).text = alertGrade
        findViewById<EditText>(R.id.et_keys).setText(keywords)
        findViewById<TextView>(R.id.title_tv).text = "${type}列表"

        findViewById<ImageView>(R.id.back2upper).setOnClickListener {
            val resultIntent = Intent()

            resultIntent.putExtra("area", alertArea)
            resultIntent.putExtra("alert_type",alertType)
            resultIntent.putExtra("alert_level", alertGrade)
            resultIntent.putExtra("keywords",keywords)
            resultIntent.putExtra("area_text",area_text)
            // Returns the current filters under the same keys used to launch, with the same code
            // 9987 that onKeyDown uses.
            setResult(9987, resultIntent)
            finish()
        }
        //type

        findViewById<TextView>(R.id.tv_warn_type).setOnClickListener {

            // Anchors the popup to the row holding the label; the int picks both the list shown
            // and the field a pick updates.
            showPopupList(it.parent as View,1)
        }
        findViewById<TextView>(R.id.tv_warn_grade).setOnClickListener {
            showPopupList(it.parent as View,2)
        }
        findViewById<TextView>(R.id.tv_warn_area).setOnClickListener {
            showPopupList(it.parent as View,3)
        }
        adapter = WarnAdapter(this,warnDatas)
        findViewById<ListView>(R.id.warning_list_view).adapter = this.adapter

        // The first load runs with the incoming filters, before the area list has arrived.
        getNetData()
        findViewById<EditText>(R.id.et_keys).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action reloads; other editor actions return false so default
                // handling still runs, and typing alone never changes keywords.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    val imm: InputMethodManager = v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)

                    keywords = v.text.toString()
                    getNetData()
                    return true;
                }
                return false;
            }
        });

        findViewById<ListView>(R.id.warning_list_view).onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
            val  url = warnDatas.get(i).url
            val it = Intent(this, WebDetailActivity::class.java)
            it.putExtra("url", url)
            it.putExtra("noSearch",true)
            startActivity(it)
        }


        findViewById<ListView>(R.id.warning_list_view).setEmptyView(findViewById(R.id.tv_list_empty))
        getAreaNetData()

    }

    override fun onDestroy() {
        call?.cancel()
        super.onDestroy()
    }

    override fun getResources(): Resources {
        val res: Resources = super.getResources()
        val config: Configuration = res.getConfiguration()
        // Forces a font scale of 1.0 on the configuration of every Resources returned, so text
        // size does not follow the system setting.
        config.fontScale = 1.0f //1 设置正常字体大小的倍数
        res.updateConfiguration(null, null)
        return res
    }


    fun getAreaNetData(){

        // A new client is built on each call, with long connect and read timeouts; the call is
        // local and is not stored in the call field.
        val okHttpClient = OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url(SERVERADDRESS+"/station.svt?city="+city()+"&name="+name())
            .build()
        if(ISDEBUG) Log.i("URL REQ: ",request.toString())
        val call = okHttpClient.newCall(request)

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showToastMsg(this@WarningListActivity, "获取数据失败") }
            }
            override fun onResponse(call: Call, response: Response) {


                var resultStr = response.body?.string()
                if(ISDEBUG) Log.i("URL RESP: ","string:${resultStr}")

                // A body that is not valid JSON becomes an empty object, whose retcode then reads
                // as 0.
                if(resultStr != null && resultStr.isNotEmpty() && response.isSuccessful){
                    val result:JSONObject = try {
                        JSONObject(resultStr)
                    }catch (e:Exception){
                        JSONObject()
                    }

                    val retcode = result.optInt("retcode")
                    // Only a nonzero retcode updates the area label and list; a missing retcode
                    // reads as 0.
                    if(retcode != 0){

                        runOnUiThread {
                            // Server defaults apply only when neither an area code nor its label
                            // came in; cityname falls back to the stored city name, then to a
                            // fixed label, and citysta falls back to "5101".
                            if(area_text.isEmpty() && alertArea.isEmpty()) {
                                area_text = result.optString("cityname", this@WarningListActivity.getSharedPreferences("ws", Activity.MODE_PRIVATE).getString("selectedCityName", "发布区域"))
                                alertArea = result.optString("citysta", "5101")
                            }
                            findViewById<TextView>(R.id.tv_warn_area).text = area_text
                        }

                        val items = result.optJSONArray("data") ?: JSONArray()
                        val listDataTmp = arrayListOf<CodeName>()
                        // An empty data array gives the range 0..-1, so no items are added and
                        // areaAlerts ends up cleared.
                        for (i in 0..items.length()-1){
                            val item = items.getJSONObject(i)
                            listDataTmp.add(CodeName(item.optString("text"),item.optString("code")))
                        }
                        // The list is swapped on the UI thread because showPopupList reads
                        // areaAlerts there.
                        runOnUiThread {
                            areaAlerts.clear()
                            areaAlerts.addAll(listDataTmp)
                        }

                    }
                }


            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // Back sends the same result as the back arrow and finishes; all other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            val resultIntent = Intent()

            resultIntent.putExtra("area", alertArea)
            resultIntent.putExtra("alert_type", alertType)
            resultIntent.putExtra("alert_level", alertGrade)
            resultIntent.putExtra("keywords", keywords)
            resultIntent.putExtra("area_text", area_text)
            setResult(9987, resultIntent)

            finish()
            return false
        }
        return super.onKeyDown(keyCode, event)
    }
    fun account():String{
        // A missing account or city is sent as an empty string, while a missing name falls back to
        // a fixed default.
        return this@WarningListActivity.getSharedPreferences("ws",Activity.MODE_PRIVATE).getString("account","")!!
    }
    fun city():String{
        return this@WarningListActivity.getSharedPreferences("ws",Activity.MODE_PRIVATE).getString("selectedCity","")!!
    }
    fun name():String{
        return this@WarningListActivity.getSharedPreferences("ws",Activity.MODE_PRIVATE).getString("selectedCityName","四川")!!
    }


    fun showPopupList(v: View,type:Int){
        val mListPop = ListPopupWindow(this)
        val strs = when(type){
            1->typeAlerts
            2->gradeAlerts
            // The names are copied into a new list, so popup position n maps to areaAlerts[n] only
            // while the area list stays unchanged between showing and clicking.
            3->areaAlerts.map { it.name }
            else->emptyList<String>()
        }
        val adapter2 = ArrayAdapter(this, android.R.layout.simple_list_item_1, strs )
        mListPop.setAdapter(adapter2)
        // 高宽
        mListPop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mListPop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        mListPop.setAnchorView(v);

        mListPop.setModal(true);

        // For example, picking position 1 in the grade popup sets alertGrade to gradeAlerts[1],
        // shows it on the label and reloads with alert_level set to that string.
        mListPop.setOnItemClickListener(AdapterView.OnItemClickListener() { adapterView, view, position, id ->

            when(type){
                1->{
                    this.alertType = typeAlerts.get(position)
                    findViewById<TextView>(R.id.tv_warn_type).text = this.alertType
                }
                2->{
                    this.alertGrade = gradeAlerts.get(position)
                    findViewById<TextView>(R.id.tv_warn_grade).text = this.alertGrade
                }
                3->{
                    this.alertArea = areaAlerts.get(position).code
                    this.area_text = areaAlerts.get(position).name
                    findViewById<TextView>(R.id.tv_warn_area).text = areaAlerts.get(position).name
                }
            }
            // Any pick reloads at once, even when the same value is chosen again.
            getNetData()
            mListPop.dismiss();
        });

        mListPop.show();
    }

    fun getNetData(){
        // Clears the empty-view text when each request starts, so the empty view shows blank text
        // until something sets it again.
        findViewById<TextView>(R.id.tv_list_empty).text = ""
        // Every filter is sent on each request, and empty ones go out as empty fields rather than
        // being left out.
        var body = FormBody.Builder()
            .add("type",type)
            .add("account", account()).add("city",city()).add("name",name())
            .add("area",alertArea)
            .add("alert_type",alertType)
            .add("alert_level",alertGrade)
            .add("keywords",keywords).build()
        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
            .url(warn_gis_msg_url)
            .post(body)
            .build()
        // Cancelling before replacing keeps only the newest request active, so the field never
        // loses track of a running call.
        call?.cancel()
        call = okHttpClient.newCall(request)
        if(ISDEBUG) Log.i("URL REQ: ",request.toString() +"body:${FormBody2String(body)}")
        // The reply is handled by a separate callback object that is given this activity.
        call!!.enqueue(WarningListActivityGetNetDataClosure(this@WarningListActivity))
    }
}
