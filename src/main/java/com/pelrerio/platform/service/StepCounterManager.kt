package com.pelrerio.platform.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.pelrerio.platform.database.StepDataDBHelper
import com.steadyseller.basic2.utils.Debug

/**
 * 걸음수 측정 관리: 걸음 센서(TYPE_STEP_COUNTER)의 누적값을 오늘 걸음수로 바꿔 StepDataDBHelper 에 날짜별로 저장한다.
 * The sensor counts from boot, so the counter value at the start of the day (or after a reboot,
 * the value that continues the stored steps) is kept as the day's baseline.
 */
class StepCounterManager private constructor(context: Context) : SensorEventListener {

    companion object {
        private const val PREF_NAME = "step_counter_prefs"
        private const val KEY_BASELINE_DATE = "baseline_date"
        private const val KEY_BASELINE = "baseline"

        @Volatile
        private var INSTANCE: StepCounterManager? = null

        fun getInstance(context: Context): StepCounterManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: StepCounterManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val dbHelper = StepDataDBHelper.getInstance(appContext)
    private val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private var isListening = false

    fun startStepCounting() {
        if (isListening) {
            Debug.printLog("###", "⏭️ 걸음수 측정 이미 실행 중")
            return
        }
        val stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (stepSensor == null) {
            Debug.printLog("###", "❌ 걸음 센서가 없습니다")
            return
        }
        isListening = sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL)
        Debug.printLog("###", "👣 걸음수 측정 시작: $isListening")
    }

    /** Registers again when the listener was lost. */
    fun checkAndRestartService() {
        if (!isListening) {
            Debug.printLog("###", "🔄 걸음수 측정이 중지되어 재시작")
            startStepCounting()
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_STEP_COUNTER) return
        val counter = event.values[0].toInt()
        val today = dbHelper.getTodayDate()
        var baseline = prefs.getInt(KEY_BASELINE, 0)
        if (prefs.getString(KEY_BASELINE_DATE, null) != today) {
            // 새 날짜: 지금의 누적값부터 0걸음
            baseline = counter
        } else if (counter < baseline) {
            // 재부팅으로 누적값이 0부터 다시 시작: 저장된 오늘 걸음수에 이어서 센다
            baseline = -dbHelper.getStepsByDate(today)
        }
        prefs.edit().putString(KEY_BASELINE_DATE, today).putInt(KEY_BASELINE, baseline).apply()
        dbHelper.saveStepData(today, counter - baseline)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
