package cn.veldetro.weather_service.model
