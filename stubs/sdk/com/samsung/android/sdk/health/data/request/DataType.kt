// Stand-in for the Samsung Health Data SDK's data types, requests and responses
// (com.samsung.android.sdk.health.data.request): what the app's reads and the in-memory store use.
package com.samsung.android.sdk.health.data.request

import java.time.Duration
import java.time.LocalDateTime

sealed class DataType {
    class Field(val name: String)

    object ExerciseType : DataType() {
        val SESSIONS = Field("sessions")
        val allFields = listOf(SESSIONS)
        val readDataRequestBuilder get() = ReadDataRequest.Builder(this)
    }

    object ExerciseLocationType : DataType()

    object StepsType : DataType() {
        val COUNT = Field("count")
        val TOTAL = AggregateOperation()

        class AggregateOperation internal constructor() {
            val requestBuilder get() = AggregateRequest.Builder()
        }
    }
}

object DataTypes {
    val EXERCISE = DataType.ExerciseType
    val EXERCISE_LOCATION = DataType.ExerciseLocationType
}

enum class Ordering { ASC, DESC }

class IdFilter private constructor(val uids: Set<String>) {
    companion object {
        fun fromDataUid(vararg uids: String) = IdFilter(uids.toSet())
    }
}

/** Start inclusive, end exclusive, on the local clock. */
class LocalTimeFilter private constructor(val start: LocalDateTime, val end: LocalDateTime) {
    operator fun contains(time: LocalDateTime) = time >= start && time < end

    companion object {
        fun of(start: LocalDateTime, end: LocalDateTime) = LocalTimeFilter(start, end)
    }
}

/**
 * Only hourly grouping exists here, while the real SDK also groups by larger units such as days.
 */
enum class LocalTimeGroupUnit(val duration: Duration) { HOURLY(Duration.ofHours(1)) }

class LocalTimeGroup private constructor(val unit: LocalTimeGroupUnit, val multiplier: Int) {
    companion object {
        fun of(unit: LocalTimeGroupUnit, multiplier: Int) = LocalTimeGroup(unit, multiplier)
    }
}

class ReadDataRequest(val dataType: DataType, val timeFilter: LocalTimeFilter?, val idFilter: IdFilter?, val ordering: Ordering) {
    class Builder(private val dataType: DataType) {
        private var timeFilter: LocalTimeFilter? = null
        private var idFilter: IdFilter? = null
        private var ordering = Ordering.ASC

        fun setLocalTimeFilter(filter: LocalTimeFilter) = apply { timeFilter = filter }
        fun setIdFilter(filter: IdFilter) = apply { idFilter = filter }
        fun setOrdering(order: Ordering) = apply { ordering = order }
        fun build() = ReadDataRequest(dataType, timeFilter, idFilter, ordering)
    }
}

class AggregateRequest(val timeFilter: LocalTimeFilter, val group: LocalTimeGroup, val ordering: Ordering) {
    class Builder {
        private lateinit var timeFilter: LocalTimeFilter
        private lateinit var group: LocalTimeGroup
        private var ordering = Ordering.ASC

        fun setLocalTimeFilterWithGroup(filter: LocalTimeFilter, group: LocalTimeGroup) = apply {
            timeFilter = filter
            this.group = group
        }
        fun setOrdering(order: Ordering) = apply { ordering = order }
        fun build() = AggregateRequest(timeFilter, group, ordering)
    }
}

class DataResponse<T>(val dataList: List<T>)

class AggregatedData(val value: Long?)
