package cn.veldetro.weather_service

internal object VideoUrl : () -> String {
    override fun invoke(): String = "${cn.veldetro.weather_service.SERVERADDRESS}/video.svt"
}
