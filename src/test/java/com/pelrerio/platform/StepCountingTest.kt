/*
 * Drives step counting through Robolectric's shadow SensorManager: boot and package broadcasts
 * reach BootReceiver, which may register StepCounterManager as a listener of a TYPE_STEP_COUNTER
 * sensor, and counter readings then turn into per-day rows in StepDataDBHelper. Before each test
 * both singletons are cleared by reflection, and after it the database is closed, so no state
 * carries from one test to the next. The assertions fix the counting rules: a day's steps are the
 * rise of the cumulative counter over that day's first reading, and a counter that drops adds its
 * new value on top.
 */
package com.pelrerio.platform

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.database.StepDataDBHelper
import com.pelrerio.platform.receiver.BootReceiver
import com.pelrerio.platform.service.StepCounterManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StepCountingTest {
    private val app = ApplicationProvider.getApplicationContext<PelreRioApp>()
    /**
     * Shadow of the application's SensorManager; the tests add sensors and inspect the app's
     * registered listeners through it.
     */
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    /**
     * A getter, not a stored value, because freshSingletons replaces the instance before each
     * test.
     */
    private val db get() = StepDataDBHelper.getInstance(app)
    private val today get() = db.getTodayDate()

    @Before
    fun freshSingletons() {
        // Both singletons keep the application of the test that made them.
        listOf(StepCounterManager::class.java, StepDataDBHelper::class.java).forEach {
            // Setting the static INSTANCE field to null makes the next getInstance build a new
            // object on this test's application.
            it.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun closeDb() = db.close()

    /**
     * Sends one reading of the cumulative counter, which reports total steps since boot rather
     * than steps since the last reading.
     */
    private fun counter(total: Int) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, floatArrayOf(total.toFloat())).build())

    /**
     * Calls onReceive directly with a bare intent of the given action, without any broadcast
     * delivery.
     */
    private fun receive(action: String) = BootReceiver().onReceive(app, Intent(action))

    @Test
    fun bootCompleted_countsTodaysStepsFromTheStepCounter() {
        sensors.addSensor(stepCounter)
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is delivered on the main looper, so the receiver runs only once idle() is
        // called.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, sensors.listeners.size)

        counter(1_000)
        counter(1_250)
        // 1,250 − 1,000: the first reading becomes the day's starting point and counts no steps.
        assertEquals(250, db.getStepsByDate(today))
        assertEquals(listOf(mapOf("date" to today, "steps" to 250)), db.getStepsByDateRange(today, today))
    }

    @Test
    fun withoutActivityRecognition_bootAndReplaceStartNothing_restartStartsAnyway() {
        sensors.addSensor(stepCounter)
        listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REPLACED).forEach(::receive)
        assertTrue(sensors.listeners.isEmpty())

        // Sent twice but still one listener: a repeated restart does not register a second time.
        receive(Intent.ACTION_PACKAGE_RESTARTED)
        receive(Intent.ACTION_PACKAGE_RESTARTED)
        assertEquals(1, sensors.listeners.size)
    }

    @Test
    fun checkAndRestart_registersOnceTheSensorIsThere() {
        val manager = StepCounterManager.getInstance(app)
        // No step counter sensor has been added yet, so starting registers nothing and does not
        // throw.
        manager.startStepCounting()
        assertTrue(sensors.listeners.isEmpty())

        sensors.addSensor(stepCounter)
        manager.checkAndRestartService()
        assertTrue(sensors.hasListener(manager, stepCounter))
    }

    @Test
    fun newDayStartsFromZero_rebootContinuesTodaysSteps() {
        // What counting left yesterday: its steps and the counter value its day started from.
        db.saveStepData("2000-01-01", 500)
        // Mode 0 is MODE_PRIVATE.
        app.getSharedPreferences("step_counter_prefs", 0).edit()
            .putString("baseline_date", "2000-01-01").putInt("baseline", 100).commit()
        sensors.addSensor(stepCounter)
        StepCounterManager.getInstance(app).startStepCounting()

        // This is the first reading of a new day, so 700 becomes today's base, today counts 0, and
        // yesterday's 500 stays as it was.
        counter(700)
        assertEquals(0, db.getStepsByDate(today))
        counter(760)
        counter(20) // the counter starts again from zero after a reboot
        // Today's total: 760 − 700 = 60, then the drop to 20 adds 20, giving 80.
        assertEquals(
            listOf(mapOf("date" to "2000-01-01", "steps" to 500), mapOf("date" to today, "steps" to 80)),
            db.getStepsByDateRange("2000-01-01", today)
        )
    }
}
