package cn.veldetro.weather_service

internal object WarnsDetailUrl : () -> String {
    override fun invoke(): String = "${cn.veldetro.weather_service.SERVERADDRESS}/warms.svt"
}
