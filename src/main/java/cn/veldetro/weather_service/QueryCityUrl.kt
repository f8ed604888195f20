package cn.veldetro.weather_service

internal object QueryCityUrl : () -> String {
    override fun invoke(): String = "${cn.veldetro.weather_service.SERVERADDRESS}/querycity.svt"
}
