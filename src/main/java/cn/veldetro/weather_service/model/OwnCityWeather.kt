/*
 * Holds one local city's weather, temperature range, flag and coordinates.
 */
package cn.veldetro.weather_service.model

import org.json.JSONObject

/**
 * 本地城市天气数据
 */
data class OwnCityWeather(
    val city: String,
    val code: String,
    val weather: Int,
    val tem_h: Double,
    val tem_l: Double,
    var flag: Int,
    var cityLat: Float,
    var cityLong: Float
){
    /**
     * Only city and code go into the JSON, under the same name and code keys that CodeName writes.
     */
    fun toJsonObject():JSONObject{
        var jsonObject = JSONObject()
        jsonObject.put("name",city)
        jsonObject.put("code",code)
        return jsonObject
    }
}
