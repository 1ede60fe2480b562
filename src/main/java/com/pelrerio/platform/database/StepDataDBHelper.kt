/*
 * Keeps one step count per calendar day in a SQLite table, reached through a per-process singleton
 * from getInstance. Days are keyed by yyyy-MM-dd text under a UNIQUE constraint, so saveStepData
 * overwrites a day's count instead of adding a second row, and it stamps recorded_at with the
 * current Asia/Seoul time. Reads return one day's count or an ascending list for an inclusive date
 * range, and getTodayDate builds the key for the current Seoul day. Failures are logged and turned
 * into false, 0 or an empty list.
 */
package com.pelrerio.platform.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.steadyseller.basic2.utils.Debug
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 걸음수 데이터를 날짜별로 저장하는 SQLite 데이터베이스 헬퍼
 */
class StepDataDBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "StepData.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "step_data"
        private const val COLUMN_ID = "id"
        private const val COLUMN_DATE = "date"
        private const val COLUMN_STEPS = "steps"
        private const val COLUMN_RECORDED_AT = "recorded_at"

        /**
         * Volatile so that the unlocked read in getInstance sees a fully published helper.
         */
        @Volatile
        private var INSTANCE: StepDataDBHelper? = null

        /**
         * Double-checked locking: the second null check inside the lock stops two racing callers
         * from each creating a helper, and the application context avoids holding a shorter-lived
         * Context.
         */
        fun getInstance(context: Context): StepDataDBHelper {
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: StepDataDBHelper(context.applicationContext)
                INSTANCE = instance
                instance
            }
        }
    }

    /**
     * The UNIQUE constraint on date is what lets CONFLICT_REPLACE in saveStepData replace a day's
     * row. steps defaults to 0 when it is not given.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createTable = """
            CREATE TABLE $TABLE_NAME (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_DATE TEXT NOT NULL UNIQUE,
                $COLUMN_STEPS INTEGER NOT NULL DEFAULT 0,
                $COLUMN_RECORDED_AT DATETIME DEFAULT CURRENT_TIMESTAMP
            )
        """.trimIndent()

        db.execSQL(createTable)
        Debug.printLog("###", "✅ step_data 테이블 생성 완료")

        // date에 대한 인덱스 생성
        val createIndex = "CREATE INDEX idx_date ON $TABLE_NAME($COLUMN_DATE)"
        // Indexes date, which every lookup and range query filters on.
        db.execSQL(createIndex)
        Debug.printLog("###", "✅ date 인덱스 생성 완료")
    }

    /**
     * Any version change drops the table and every stored daily count, then rebuilds it empty.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    /**
     * 하루의 걸음수를 저장합니다.
     * 같은 날짜의 데이터가 있으면 교체됩니다.
     * @param date 날짜 (yyyy-MM-dd 형식)
     * @param steps 걸음수
     * @return 저장 성공 여부
     */
    fun saveStepData(date: String, steps: Int): Boolean {
        return try {
            Debug.printLog("###", "🔍 SQLite 걸음수 저장 시작 - date: $date, steps: $steps")

            val db = writableDatabase
            val values = ContentValues().apply {
                put(COLUMN_DATE, date)
                put(COLUMN_STEPS, steps)
                // recorded_at is set explicitly in Seoul local time rather than left to the column
                // default, which SQLite fills in UTC.
                put(COLUMN_RECORDED_AT, getCurrentDateTime())
            }

            // On a duplicate date, REPLACE deletes the old row and inserts this one, so the day
            // keeps only the latest count under a new id. For example, saving 500 and then 800 for
            // the same day leaves a single row holding 800, not 1300.
            val result = db.insertWithOnConflict(
                TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE  // UNIQUE 제약조건 위반 시 기존 데이터 교체
            )

            if (result != -1L) {
                Debug.printLog("###", "✅ SQLite에 걸음수 데이터 저장 완료 - date: $date, steps: $steps, rowId: $result")
                true
            } else {
                Debug.printLog("###", "❌ SQLite에 걸음수 데이터 저장 실패 - date: $date, steps: $steps")
                false
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ SQLite 걸음수 데이터 저장 오류: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * 특정 날짜의 걸음수를 조회합니다.
     * @param date 날짜 (yyyy-MM-dd 형식)
     * @return 걸음수 (없으면 0 반환)
     */
    fun getStepsByDate(date: String): Int {
        return try {
            val db = readableDatabase
            val cursor = db.rawQuery("""
                SELECT $COLUMN_STEPS
                FROM $TABLE_NAME
                WHERE $COLUMN_DATE = ?
            """.trimIndent(), arrayOf(date))

            // Because date is UNIQUE, at most one row matches. A missing row yields 0, the same
            // result as a stored count of 0 or an exception.
            val steps = cursor.use {
                if (it.moveToNext()) {
                    it.getInt(it.getColumnIndexOrThrow(COLUMN_STEPS))
                } else {
                    0
                }
            }
            Debug.printLog("###", "✅ 걸음수 조회 완료 - date: $date, steps: $steps")
            steps
        } catch (e: Exception) {
            Debug.printLog("###", "❌ SQLite 걸음수 조회 오류: ${e.message}")
            e.printStackTrace()
            0
        }
    }

    /**
     * 기간별 걸음수 데이터를 조회합니다.
     * @param startDate 시작 날짜 (yyyy-MM-dd 형식)
     * @param endDate 종료 날짜 (yyyy-MM-dd 형식)
     * @return 날짜별 걸음수 리스트
     */
    fun getStepsByDateRange(startDate: String, endDate: String): List<Map<String, Any>> {
        val result = mutableListOf<Map<String, Any>>()

        try {
            val db = readableDatabase
            // Both bounds are inclusive, and the comparison is on text: zero-padded yyyy-MM-dd
            // strings sort in the same order as the days they name, so both the filter and ORDER
            // BY are chronological. Days with no saved row are left out of the list rather than
            // returned as 0.
            val cursor = db.rawQuery("""
                SELECT $COLUMN_DATE, $COLUMN_STEPS
                FROM $TABLE_NAME
                WHERE $COLUMN_DATE >= ? AND $COLUMN_DATE <= ?
                ORDER BY $COLUMN_DATE ASC
            """.trimIndent(), arrayOf(startDate, endDate))

            cursor.use {
                while (it.moveToNext()) {
                    val date = it.getString(it.getColumnIndexOrThrow(COLUMN_DATE))
                    val steps = it.getInt(it.getColumnIndexOrThrow(COLUMN_STEPS))
                    // Keys are the literal "date" and "steps", with the count boxed as an Int
                    // inside Map<String, Any>.
                    result.add(mapOf("date" to date, "steps" to steps))
                }
            }

            Debug.printLog("###", "✅ 기간별 걸음수 조회 완료 - $startDate ~ $endDate: ${result.size}개")

        } catch (e: Exception) {
            Debug.printLog("###", "❌ SQLite 기간별 걸음수 조회 오류: ${e.message}")
            e.printStackTrace()
        }

        return result
    }

    /**
     * 오늘 날짜를 yyyy-MM-dd 형식으로 반환합니다.
     * @return 오늘 날짜 (한국 시간대)
     */
    fun getTodayDate(): String {
        // The day boundary follows Asia/Seoul regardless of the device time zone, so near midnight
        // this key can differ from the device's local date.
        val timeZone = TimeZone.getTimeZone("Asia/Seoul")
        // A new SimpleDateFormat is built on each call because that class is not safe to share
        // across threads.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        dateFormat.timeZone = timeZone
        return dateFormat.format(Date())
    }

    /**
     * 현재 시간을 yyyy-MM-dd HH:mm:ss 형식으로 반환합니다.
     */
    private fun getCurrentDateTime(): String {
        // Produces the same yyyy-MM-dd HH:mm:ss layout that SQLite CURRENT_TIMESTAMP uses, but in
        // Seoul time instead of UTC.
        val timeZone = TimeZone.getTimeZone("Asia/Seoul")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        dateFormat.timeZone = timeZone
        return dateFormat.format(Date())
    }
}
