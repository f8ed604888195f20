/*
 * Builds every server endpoint URL by appending a path to a base address taken from the
 * "weather.server" system property, or a default when it is unset. Each URL is lazy, so it is
 * joined on first use. Two helpers follow: one turns a form body into a readable string, and one
 * shows short toasts through the shared toast field.
 */
package cn.veldetro.weather_service

import android.content.Context
import android.widget.Toast
import java.net.URLDecoder
import okhttp3.FormBody

val ISDEBUG = false

// 弹窗
var toast: Toast? = null

//服务器地址
val SERVERADDRESS = System.getProperty("weather.server") ?: "https://api.weather.example/pcc"

//登录地址
val login_url: String by lazy {
    SERVERADDRESS+"/login.svt"
}

//登出地址
val logout_url: String by lazy {
    SERVERADDRESS+"/logout.svt"
}

// 修改密码
val change_passwords_url: String by lazy {
    SERVERADDRESS+"/passwords.svt"
}

// 意见反馈
val back_opinion_url: String by lazy {
    SERVERADDRESS+"/opinion.svt"
}

// 意见反馈
val feedback_opinion_url: String by lazy {
    SERVERADDRESS+"/feedbackopinion.svt"
}

// 关于我们
val about_url: String by lazy {
    SERVERADDRESS+"/about.svt"
}

// 获取新版本
val version_url: String by lazy {
    SERVERADDRESS+"/downapp.svt"
}

// 城市列表
val city_url: String by lazy {
    SERVERADDRESS+"/city.svt"
}

val querycity_url: String by lazy {
    SERVERADDRESS+"/querycity.svt"
}

// 城市编辑提交存储地址
val handle_city_url: String by lazy {
    SERVERADDRESS+"/handle_city.svt"
}

// 获取产品列表
val products_url: String by lazy {
    SERVERADDRESS+"/product_type.svt"
}
//获取首页产品列表
val products_url_new: String by lazy {
    SERVERADDRESS+"/newhome_Prediction.svt"
}

//获取首页分地区气象科技产品列表
val products_url_forecast_new: String by lazy {
    SERVERADDRESS+"/newproduct_Prediction.svt"
}

//获取首页分地区气象科技产品前三条文字列表
val products_url_table: String by lazy {
    SERVERADDRESS+"/newproduct_Prediction_three.svt"
}

//获取文书列表
val products_docs_url: String by lazy {
    SERVERADDRESS + "/products.svt"
}


// 预警列表
val warn_gis_msg_url: String by lazy {
    SERVERADDRESS+"/warn_gis.svt"
}

//预警详情
val warns_detail_url: String by lazy {
    SERVERADDRESS+"/warn_detail.svt"
}

//要闻地址
val news_url: String by lazy {
    SERVERADDRESS+"/news.svt"
}

//实况
val live_weather_url: String by lazy{
    SERVERADDRESS+"/live_weather.svt"
}

//视频直播地址
val video_url: String by lazy{
    SERVERADDRESS+"/video.svt"
}

//文件读取地址
val file_read_url: String by lazy{
    // Ends with a slash only, so callers append the file path themselves.
    SERVERADDRESS+"/"
}


//根据GPS信息获取城市地址
val city_code_url: String by lazy{
    SERVERADDRESS+"/getGPScode.svt"
}

/**
 * Writes each field as name:value plus a tab. Names stay percent-encoded and values are decoded,
 * so name "city" with value "a%20b" gives "city:a b\t".
 */
fun FormBody2String(body:FormBody):String{
    var res:String = ""
    // With size 0 the range 0..-1 is empty, so an empty body returns "".
    for (i in 0 .. body.size-1){
        res += body.encodedName(i)+":"+URLDecoder.decode(body.encodedValue(i), "UTF-8")+"\t"
    }
    return res
}

fun showToastMsg(context: Context?,content:String){
    // A null context shows nothing.
    if(context==null) return
    // Cancelling the previous toast first makes a new message replace the one on screen instead of
    // queueing behind it.
    toast?.cancel()
    toast = Toast.makeText(context,content, Toast.LENGTH_SHORT)
    toast?.show()
}
