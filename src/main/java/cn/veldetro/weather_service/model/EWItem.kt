package cn.veldetro.weather_service.model

/**
 * 天气预警项的数据
 */
data class EWItem(
    var lon: String, var title: String, var station: String, var stationaddress: String,
    var number: String, var type: String, var stationnum: String, var date: String,
    var lat: String, var url: String
)
