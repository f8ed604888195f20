/*
 * Immutable value record of four strings, compared and copied by value.
 */
package cn.veldetro.weather_service.model

data class ProductMedia(
        val title: String,
        val url: String,
        val date:String,
        val unit:String)
