/*
 * Carries the sensor type of the service's active step provider.
 */
package com.draratia.service

data class SensorInfo(val type: SensorType)
