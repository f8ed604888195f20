/*
 * Exposes a custom permission name as a compile-time string constant.
 */
package cn.veldetro.weather_service;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "cn.veldetro.weather_service.permission.JPUSH_MESSAGE";
  }
}
