/*
 * Unit systems for weather values: imperial or metric.
 */
package com.obdaro.mlndata.weather.service

interface WeatherService {
    enum class Units { IMPERIAL, METRIC }
}
