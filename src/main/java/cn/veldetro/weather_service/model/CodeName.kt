/*
 * Holds a city's name and code and writes both into a new JSONObject under the keys name and code.
 */
package cn.veldetro.weather_service.model

import org.json.JSONException
import org.json.JSONObject

/**
 * 城市名称与代码
 */
data class CodeName(val name: String, val code: String) {

    /**
     * 转换为json对象
     */
    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject {
        val jo = JSONObject()
        jo.put("name", name)
        jo.put("code", code)
        return jo
    }
}
