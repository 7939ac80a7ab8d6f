/*
 * Drives the bubble-level screen under Robolectric by feeding fake accelerometer events to
 * whichever activity the launcher intent resolves to, then reading its text readout, background
 * colour and bubble margins. Every test shares the state set up in launch(), and readings only
 * appear once ten events have arrived. Each reading is clamped before it is averaged. The
 * ten-sample averaging helper and the matrix helper are also checked directly.
 */
package de.gardatro.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Drives the activity through its lifecycle; launch() assigns it, and pause() in the last test
     * moves it on from there.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    /** Starts the app as Android does: from the launcher intent that the manifest resolves to. */
    @Before
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent fails the setup if the manifest does not route the
        // launcher to MainActivity, because the cast or class lookup then breaks.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, intent);
        activity = controller.get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before setup() so that it already exists when the
        // lifecycle calls run and the activity looks up sensors.
        sensors.addSensor(accelerometer);
        controller.setup();
    }

    /**
     * Sends the same reading the given number of times to every registered listener, with
     * timestamps 0, 1, 2 and so on.
     */
    private void tilt(int events, float x, float y, float z) {
        for (int i = 0; i < events; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {x, y, z}).setTimestamp(i).build());
        }
    }

    /**
     * The text of the scanResult view, which stays empty until enough readings have been averaged.
     */
    private String readout() {
        return ((TextView) activity.findViewById(R.id.scanResult)).getText().toString();
    }

    @Test
    public void tenEventsShowTheAveragedTilt() {
        assertEquals("Bubble level", activity.getTitle().toString());
        // Nine events leave the readout empty, and the tenth fills it.
        tilt(9, 1.0f, 2.0f, 9.5f);
        assertEquals("", readout());
        tilt(1, 1.0f, 2.0f, 9.5f);
        assertEquals("y:20.9° / 38.3%\nx:5.9°", readout());
        // Tilted only sideways the phone keeps the y tilt it has lying flat.
        tilt(10, 0f, 0f, 9.81f);
        assertEquals("y:7.3° / 12.8%\nx:-0.5°", readout());
        tilt(10, 3.0f, 0f, 9.3f);
        assertEquals("y:7.3° / 12.8%\nx:15.0°", readout());
    }

    @Test
    public void everyEventColoursTheLevelAndMovesTheBubbles() {
        // One event of 5.9° x and 20.9° y tilt: the averages are a tenth of those.
        tilt(1, 1.0f, 2.0f, 9.5f);
        LinearLayout bgr = activity.findViewById(R.id.bgr);
        assertEquals(Color.rgb(97, 255, 32), ((ColorDrawable) bgr.getBackground()).getColor());
        assertEquals(99, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.augeY).getLayoutParams()).topMargin);
        assertEquals(89, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.augeX).getLayoutParams()).leftMargin);
        tilt(9, 1.0f, 2.0f, 9.5f);
        assertEquals(Color.rgb(255, 188, 32), ((ColorDrawable) bgr.getBackground()).getColor());
        assertEquals(29, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.augeY).getLayoutParams()).topMargin);
        assertEquals(120, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.augeX).getLayoutParams()).leftMargin);
    }

    @Test
    public void theRulerButtonOpensTheRuler() {
        // The ruler button is found by position, as the last child of the panel that holds the
        // parent of augeX.
        LinearLayout panel = (LinearLayout) activity.findViewById(R.id.augeX).getParent().getParent();
        Button ruler = (Button) panel.getChildAt(panel.getChildCount() - 1);
        assertEquals("Ruler", ruler.getText().toString());
        ruler.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RulerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void readingsAreClampedBeforeAveraging() {
        // A z reading near zero drives the y tilt to 90°, and the percentage is held at ±1000,
        // while the x tilt is held at ±15°.
        tilt(10, 0f, 5f, 0.001f);
        assertEquals("y:90.0° / -1000.0%\nx:15.0°", readout());
        tilt(10, -8f, 1f, 0.2f);
        assertEquals("y:89.1° / 1000.0%\nx:-15.0°", readout());
    }

    @Test
    public void rollingAveragesOverItsSizeAndDropsTheOldest() {
        // The average divides by the window size, not by the number of values added: one add(3)
        // into a window of 3 gives 1.0, and after 3, 3, 3, 6 the window holds 3, 3, 6, so 12 / 3 =
        // 4.0.
        MainActivity.Rolling rolling = new MainActivity.Rolling(3);
        rolling.add(3);
        assertEquals(1.0, rolling.getAverage(), 1e-9);
        rolling.add(3);
        rolling.add(3);
        rolling.add(6);
        assertEquals(4.0, rolling.getAverage(), 1e-9);
        // A 2×3 matrix cannot multiply a 2×1 one because 3 ≠ 2, so the result is null.
        assertNull(MainActivity.multiplyByMatrix(new double[2][3], new double[2][1]));
    }

    @Test
    public void noUpdatesAfterPause() {
        // Pausing unregisters the activity as a listener, so the ten later events never reach it
        // and the readout stays empty.
        controller.pause();
        assertFalse(sensors.hasListener(activity));
        tilt(10, 1.0f, 2.0f, 9.5f);
        assertEquals("", readout());
    }
}
