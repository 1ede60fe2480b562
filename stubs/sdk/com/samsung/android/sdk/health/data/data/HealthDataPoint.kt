// Stand-in for the Samsung Health Data SDK's data point (com.samsung.android.sdk.health.data.data).
package com.samsung.android.sdk.health.data.data

import com.samsung.android.sdk.health.data.request.DataType
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/** One record of [dataType]; its [values] are keyed by the type's fields. */
class HealthDataPoint(
    val uid: String,
    val dataType: DataType,
    val startTime: Instant,
    val endTime: Instant,
    private val values: Map<DataType.Field, Any>,
    val zoneOffset: ZoneOffset = ZoneId.systemDefault().rules.getOffset(startTime)
) {
    val localStartTime: LocalDateTime get() = LocalDateTime.ofInstant(startTime, zoneOffset)

    fun getValue(field: DataType.Field) = values[field]
}
