/*
 * Stores and reads per-exercise location records, each kept as JSON text in one SQLite table,
 * through a single shared helper per process obtained from getInstance. saveLocationData appends
 * rows keyed by exercise number and lets SQLite fill recorded_at. getLocationData returns one
 * exercise's rows oldest first, getAllExerciseNumbers lists the distinct exercise numbers, and
 * deleteLocationData removes every row of one exercise. Each public method catches any exception,
 * logs it and returns false or an empty list, so callers cannot tell a failure from an absent
 * result.
 */
package com.pelrerio.platform.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.steadyseller.basic2.utils.Debug

class LocationDataDBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "LocationData.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "location_data"
        private const val COLUMN_ID = "id"
        private const val COLUMN_EXERCISE_NO = "exercise_no"
        private const val COLUMN_LOCATION_JSON = "location_json"
        private const val COLUMN_RECORDED_AT = "recorded_at"

        /**
         * Volatile so that a thread reading outside the lock sees an instance that another thread
         * has fully published.
         */
        @Volatile
        private var INSTANCE: LocationDataDBHelper? = null

        /**
         * Double-checked locking: the unlocked read skips locking once the instance exists, and
         * the second null check inside the lock stops two racing callers from each building a
         * helper. The application context is kept so the singleton does not hold on to an Activity
         * or other shorter-lived Context.
         */
        fun getInstance(context: Context): LocationDataDBHelper {
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: LocationDataDBHelper(context.applicationContext)
                INSTANCE = instance
                instance
            }
        }
    }

    /**
     * Runs only when the database file has no schema yet. recorded_at falls back to SQLite
     * CURRENT_TIMESTAMP, which is UTC text at one-second resolution, because saveLocationData
     * never supplies that column.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createLocationTable = """
            CREATE TABLE $TABLE_NAME (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_EXERCISE_NO TEXT NOT NULL,
                $COLUMN_LOCATION_JSON TEXT NOT NULL,
                $COLUMN_RECORDED_AT DATETIME DEFAULT CURRENT_TIMESTAMP
            )
        """.trimIndent()

        db.execSQL(createLocationTable)
        Debug.printLog("###", "✅ location_data 테이블 생성 완료")

        // exercise_no에 대한 인덱스 생성
        val createIndex = "CREATE INDEX idx_exercise_no ON $TABLE_NAME($COLUMN_EXERCISE_NO)"
        // The index serves the exercise_no lookups in getLocationData and deleteLocationData.
        db.execSQL(createIndex)
        Debug.printLog("###", "✅ exercise_no 인덱스 생성 완료")
    }

    /**
     * Any version change drops the table with all stored locations and rebuilds it empty, so no
     * rows are carried over.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    /**
     * 위치 데이터를 SQLite에 저장합니다.
     * @param exerciseNo 운동번호
     * @param locationJson JSON 형태의 위치 데이터
     * @return 저장 성공 여부
     */
    fun saveLocationData(exerciseNo: String, locationJson: String): Boolean {
        return try {
            // Logs only the length and the first 100 characters of the JSON, which keeps large
            // payloads out of the log.
            Debug.printLog("###", "🔍 SQLite DB 저장 시작 exerciseNo: '$exerciseNo' 길이: ${locationJson.length} 미리보기: ${locationJson.take(100)}...")

            val db = writableDatabase
            val values = ContentValues().apply {
                put(COLUMN_EXERCISE_NO, exerciseNo)
                put(COLUMN_LOCATION_JSON, locationJson)
            }

            // insert returns the new row id, or -1 when SQLite rejects the row (for example on a
            // NOT NULL violation) instead of throwing.
            val result = db.insert(TABLE_NAME, null, values)

            if (result != -1L) {
                Debug.printLog("###", "✅ SQLite에 위치 데이터 저장 완료 - exerciseNo: '$exerciseNo', rowId: $result")
                true
            } else {
                Debug.printLog("###", "❌ SQLite에 위치 데이터 저장 실패 - exerciseNo: '$exerciseNo', result: $result")
                false
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ SQLite 위치 데이터 저장 오류: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * 특정 운동번호의 위치 데이터를 조회합니다.
     * @param exerciseNo 운동번호
     * @return 위치 데이터 JSON 리스트 (Map 형태)
     */
    fun getLocationData(exerciseNo: String): List<Map<String, Any>> {
        // Stays empty when the query throws, so a failed read looks the same as an exercise with
        // no rows.
        val result = mutableListOf<Map<String, Any>>()

        try {
            val db = readableDatabase
            // 날짜 필터링 없이 해당 exercise_no의 모든 위치 데이터를 시간 순으로 조회
            val cursor = db.rawQuery("""
                SELECT $COLUMN_ID, $COLUMN_EXERCISE_NO, $COLUMN_LOCATION_JSON, $COLUMN_RECORDED_AT
                FROM $TABLE_NAME
                WHERE $COLUMN_EXERCISE_NO = ?
                ORDER BY $COLUMN_RECORDED_AT ASC
            """.trimIndent(), arrayOf(exerciseNo))

            cursor.use {
                while (it.moveToNext()) {
                    // Each row becomes a map keyed by the schema's column names, so callers read
                    // fields with the same strings, such as "location_json".
                    val rowData = mapOf(
                        COLUMN_ID to it.getLong(it.getColumnIndexOrThrow(COLUMN_ID)),
                        COLUMN_EXERCISE_NO to it.getString(it.getColumnIndexOrThrow(COLUMN_EXERCISE_NO)),
                        COLUMN_LOCATION_JSON to it.getString(it.getColumnIndexOrThrow(COLUMN_LOCATION_JSON)),
                        COLUMN_RECORDED_AT to it.getString(it.getColumnIndexOrThrow(COLUMN_RECORDED_AT))
                    )
                    result.add(rowData)
                }
            }

            Debug.printLog("###", "✅ 위치 데이터 조회 완료 - exerciseNo: $exerciseNo, 결과: ${result.size}개")

        } catch (e: Exception) {
            Debug.printLog("###", "❌ SQLite 위치 데이터 조회 오류: ${e.message}")
            e.printStackTrace()
        }

        return result
    }

    /**
     * 모든 고유한 exerciseNo 목록을 조회합니다.
     * @return exerciseNo 리스트
     */
    fun getAllExerciseNumbers(): List<String> {
        val result = mutableListOf<String>()

        try {
            val db = readableDatabase
            // Sorting is on text, so the order is lexical: "10" comes before "9".
            val cursor = db.rawQuery("SELECT DISTINCT $COLUMN_EXERCISE_NO FROM $TABLE_NAME ORDER BY $COLUMN_EXERCISE_NO", null)

            cursor.use {
                while (it.moveToNext()) {
                    // The column is declared NOT NULL, so getString does not return null here and
                    // the assertion holds.
                    val exerciseNo = it.getString(it.getColumnIndexOrThrow(COLUMN_EXERCISE_NO))!!
                    result.add(exerciseNo)
                }
            }

            Debug.printLog("###", "✅ 전체 exerciseNo 목록 조회 완료: ${result.size}개")

        } catch (e: Exception) {
            Debug.printLog("###", "❌ SQLite exerciseNo 목록 조회 오류: ${e.message}")
            e.printStackTrace()
        }

        return result
    }

    /**
     * 특정 운동번호의 위치 데이터를 삭제합니다.
     * @param exerciseNo 운동번호
     * @return 삭제 성공 여부
     */
    fun deleteLocationData(exerciseNo: String): Boolean {
        return try {
            val db = writableDatabase
            // delete returns the number of rows it removed for this exercise number.
            val result = db.delete(TABLE_NAME, "$COLUMN_EXERCISE_NO = ?", arrayOf(exerciseNo))

            // Zero deleted rows is reported as false, the same value returned when an exception
            // occurs.
            if (result > 0) {
                Debug.printLog("###", "✅ 위치 데이터 삭제 성공 - exerciseNo: $exerciseNo, 삭제된 행: ${result}개")
                true
            } else {
                Debug.printLog("###", "⚠️ 삭제할 위치 데이터가 없음 - exerciseNo: $exerciseNo")
                false
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ SQLite 위치 데이터 삭제 오류: ${e.message}")
            e.printStackTrace()
            false
        }
    }
}
