/*
 * Returns the video.svt address under SERVERADDRESS, built again on every invocation.
 */
package cn.veldetro.weather_service

internal object VideoUrl : () -> String {
    override fun invoke(): String = "$SERVERADDRESS/video.svt"
}
