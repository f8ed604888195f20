/*
 * Immutable value record of five strings and one integer, compared by value.
 */
package cn.veldetro.weather_service.model

data class UserNews(
        val type: String,
        val title: String,
        val flag:Int,
        val content: String,
        val date: String,
        val p_type: String)
