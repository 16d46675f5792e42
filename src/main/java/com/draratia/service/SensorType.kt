/*
 * Names the two step sources a provider can report.
 */
package com.draratia.service

enum class SensorType {
    PEDOMETER,
    ACCELEROMETER
}
