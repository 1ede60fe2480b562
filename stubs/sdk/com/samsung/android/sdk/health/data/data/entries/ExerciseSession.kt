// Stand-in for the Samsung Health Data SDK's exercise entries (com.samsung.android.sdk.health.data.data.entries).
package com.samsung.android.sdk.health.data.data.entries

import java.time.Duration
import java.time.Instant

class ExerciseSession(
    val exerciseType: ExerciseType?,
    val startTime: Instant,
    val endTime: Instant,
    val duration: Duration = Duration.between(startTime, endTime),
    val distance: Float? = null,
    val calories: Float = 0f,
    val route: List<ExerciseLocation>? = null,
    val altitudeGain: Float? = null,
    val meanCadence: Float? = null,
    val meanPower: Float? = null,
    val maxSpeed: Float? = null,
    val maxRpm: Float? = null,
    val meanHeartRate: Float? = null,
    val maxHeartRate: Float? = null
) {
    /**
     * Only four kinds exist here, while the real SDK defines many more exercise types.
     */
    enum class ExerciseType { WALKING, RUNNING, CYCLING, HIKING }
}

class ExerciseLocation(
    val timestamp: Instant?,
    val latitude: Float,
    val longitude: Float,
    val altitude: Float? = null,
    val accuracy: Float? = null
)
