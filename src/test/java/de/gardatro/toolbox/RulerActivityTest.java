/*
 * Tests the ruler screen, which is reached through the level screen's ruler intent. Calibration
 * and display settings are kept in the "AppPrefs" shared preferences, which the tests seed before
 * open() and read back after a second open(). The helpers build touch events with one or two
 * pointers and send them straight to the wood view. This drives drag and pinch calibration. After
 * state changes the tests idle or advance the main looper, so that posted layout passes and
 * delayed range corrections run before anything is asserted. Out-of-range typed values are
 * corrected after two seconds, or at once on a focus change or a touch. The last test exercises
 * the task behind that delay in isolation.
 */
package de.gardatro.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RulerActivityTest {
    /**
     * Mode 0 is MODE_PRIVATE; the values written here are the ones the ruler applies when it
     * opens, as the first test shows.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0);
    private ActivityController<RulerActivity> controller;
    private RulerActivity ruler;

    /** Opens the ruler from the level screen's button and waits until it has laid itself out. */
    private RulerActivity open() {
        // The ruler is opened through the real button handler, so the test also covers the intent
        // that the level screen builds; the handler is called with a null view.
        MainActivity level = Robolectric.buildActivity(MainActivity.class).setup().get();
        level.onRuler(null);
        Intent intent = shadowOf(level).getNextStartedActivity();
        // Each call replaces controller and ruler, so a second open() in a test shows how settings
        // are restored from the preferences.
        controller = Robolectric.buildActivity(RulerActivity.class, intent).setup();
        // Layout work is posted to the main looper; without idling, the view sizes asserted later
        // would still be zero.
        shadowOf(Looper.getMainLooper()).idle();
        ruler = controller.get();
        return ruler;
    }

    private <T extends View> T view(int id) {
        return ruler.findViewById(id);
    }

    private String text(int id) {
        return ((EditText) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void calibrate() {
        ((SwitchCompat) view(R.id.calibrateSwitch)).setChecked(true);
        // The switch's effects are posted, so the panels only change after the idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one touch event to the wood, each pointer given as an x, y pair. */
    private void touch(int action, float... xy) {
        // Each x, y pair is one pointer, and its pointer id is its index. A odd trailing value is
        // dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event has zero times, a precision of 1 and no meta state, and it goes straight to
        // the wood view rather than through the window.
        view(R.id.wood).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Putting index 1 into the pointer-index bits makes the event report that the second pointer
     * went down or up, not the first.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private void pinch(float fromSpread, float toSpread) {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(SECOND_DOWN, 100, 100, 100 + fromSpread, 100);
        // Each finger moves by half the change in spread, so the midpoint stays where it was. With
        // pinch(100, 120), shift is 10, the fingers end at 90 and 210, and the spread becomes 120.
        float shift = (toSpread - fromSpread) / 2;
        touch(MotionEvent.ACTION_MOVE, 100 - shift, 100, 100 + fromSpread + shift, 100);
        // The second finger is lifted before the first, so the gesture ends in the order that a
        // real two-finger release reports.
        touch(SECOND_UP, 100 - shift, 100, 100 + fromSpread + shift, 100);
        touch(MotionEvent.ACTION_UP, 100 - shift, 100);
    }

    @Test
    public void theStoredCalibrationSizesAndPlacesBothRulers() {
        // 254 dpi makes a centimetre 100 px.
        prefs.edit().putFloat("realDpi", 254f).putFloat("xoff", 1f).putFloat("yoff", 2f)
                .putBoolean("caseOffset", true).commit();
        open();
        assertEquals("Ruler", ruler.getTitle().toString());
        View bgr = view(R.id.bgr);
        View verti = view(R.id.rulerVerti);
        // At 100 px per cm, a ruler is 1 cm wide and 20 cm long.
        assertEquals(100, verti.getWidth(), 1);
        assertEquals(2000, verti.getHeight(), 1);
        // The y offset of 2 cm puts the vertical ruler's bottom 200 px below bgr's bottom edge.
        assertEquals(bgr.getHeight() + 200, verti.getBottom(), 1);
        View hori = view(R.id.rulerHori);
        assertEquals(100, hori.getWidth(), 1);
        assertEquals(2000, hori.getHeight(), 1);
        // Turned a quarter about its centre, it spans -1 cm to 19 cm along the bottom edge.
        assertEquals(900, (hori.getLeft() + hori.getRight()) / 2f, 1);
        // The rotated ruler's centre sits half its 100 px width above bgr's bottom.
        assertEquals(bgr.getHeight() - 50, (hori.getTop() + hori.getBottom()) / 2f, 1);
        assertEquals(90f, hori.getRotation(), 0);
        assertEquals(((ImageView) hori).getDrawable().getConstantState(),
                ruler.getDrawable(R.drawable.lineal20_1).getConstantState());

        LinearLayout scaleHori = view(R.id.scaleHori);
        assertEquals(-100, scaleHori.getLeft(), 1);
        assertEquals(100, scaleHori.getHeight(), 1);
        // Labels 1 to 9 at 1.04 cm to 9.04 cm, then "10" as two digits side by side at 10.04 cm.
        assertEquals(104, scaleHori.getChildAt(0).getLeft(), 1);
        // The label for n ≥ 10 starts at child 9 + 2(n − 10): 10 is children 9 and 10, 11 starts
        // at child 11, and 19 starts at child 27.
        assertEquals(1004, scaleHori.getChildAt(9).getLeft(), 1);
        assertEquals(scaleHori.getChildAt(9).getRight(), scaleHori.getChildAt(10).getLeft());
        assertEquals(1104, scaleHori.getChildAt(11).getLeft(), 1);
        assertEquals(1904, scaleHori.getChildAt(27).getLeft(), 1);
        LinearLayout scaleVerti = view(R.id.scaleVerti);
        assertEquals(2000, scaleVerti.getWidth(), 1);
        // The vertical label strip is centred at the vertical ruler's bottom minus half of its
        // 2000 px length.
        assertEquals(bgr.getHeight() + 200 - 1000, (scaleVerti.getTop() + scaleVerti.getBottom()) / 2f, 1);

        // Clicking a ruler raises it above the other one, with its own label strip above it.
        hori.performClick();
        assertTrue(hori.getTranslationZ() > verti.getTranslationZ());
        assertTrue(scaleHori.getTranslationZ() > hori.getTranslationZ());
        verti.performClick();
        assertTrue(verti.getTranslationZ() > hori.getTranslationZ());
        assertTrue(scaleVerti.getTranslationZ() > verti.getTranslationZ());
    }

    @Test
    public void eachSettingIsStoredAppliedAndRestored() {
        prefs.edit().putFloat("realDpi", 254f).putFloat("xoff", 1f).commit();
        open();
        ((SwitchCompat) view(R.id.halfMilli)).setChecked(true);
        assertEquals(((ImageView) view(R.id.rulerVerti)).getDrawable().getConstantState(),
                ruler.getDrawable(R.drawable.lineal20_2).getConstantState());
        ((SwitchCompat) view(R.id.scaleIn)).setChecked(true);
        // With scaleIn on, both rulers are turned the other way: the vertical one no longer
        // rotates, and the horizontal one turns −90°.
        assertEquals(0f, view(R.id.rulerVerti).getRotation(), 0);
        assertEquals(-90f, view(R.id.rulerHori).getRotation(), 0);
        ((Slider) view(R.id.textSize)).setValue(16);
        ((SwitchCompat) view(R.id.caseOffset)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout scaleHori = view(R.id.scaleHori);
        // A text size of 16 makes each single-digit label 16 px wide.
        assertEquals(16, scaleHori.getChildAt(0).getWidth());
        assertEquals(-100, scaleHori.getLeft(), 1);
        assertTrue(ruler.getSupportActionBar().isShowing());

        SwitchCompat fullScreen = view(R.id.fullScreen);
        // The switch is pressed before the click, as a finger would leave it.
        fullScreen.setPressed(true);
        fullScreen.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("fullScreen", false));
        // The activity is fetched again from the controller before its action bar is checked.
        ruler = controller.get();
        assertFalse(ruler.getSupportActionBar() != null && ruler.getSupportActionBar().isShowing());

        // Reopening must restore every switch, the slider and the offset from the stored
        // preferences.
        open();
        assertTrue(((SwitchCompat) view(R.id.halfMilli)).isChecked());
        assertTrue(((SwitchCompat) view(R.id.scaleIn)).isChecked());
        assertEquals(16f, ((Slider) view(R.id.textSize)).getValue(), 0);
        assertTrue(((SwitchCompat) view(R.id.caseOffset)).isChecked());
        assertTrue(((SwitchCompat) view(R.id.fullScreen)).isChecked());
        assertEquals(-100, view(R.id.scaleHori).getLeft(), 1);
    }

    @Test
    public void typedValuesRecalibrateAndSaveKeepsThem() {
        open();
        SwitchCompat calibrate = view(R.id.calibrateSwitch);
        assertEquals(View.VISIBLE, view(R.id.configurePanel).getVisibility());
        calibrate();
        // In calibrate mode the configure panel gives way to the calibrate panel, and Save stays
        // hidden until a value changes.
        assertEquals("Calibrate", calibrate.getText().toString());
        assertEquals(View.GONE, view(R.id.configurePanel).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.calibratePanel).getVisibility());
        assertEquals(View.GONE, view(R.id.saveButton).getVisibility());

        int width = view(R.id.bgr).getWidth();
        type(R.id.widthEdit, "8");
        // Typing the screen width in cm sets the dpi to px / cm × 2.54. A 320 px wide bgr at 8 cm
        // gives 40 px/cm, which is 101.60 dpi.
        assertEquals(String.format(Locale.US, "%.2f", width / 8f * 2.54f), text(R.id.dpiEdit));
        assertEquals(View.VISIBLE, view(R.id.saveButton).getVisibility());

        // Out of range (66.5 to 399 at density 1): corrected after two seconds.
        type(R.id.dpiEdit, "10");
        // The correction is delayed by two seconds: at 1.9 s the typed 10 still shows, and by 2.1
        // s it has been raised to the lower bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals("10", text(R.id.dpiEdit));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("66.50", text(R.id.dpiEdit));

        // An empty field falls back to 133 dpi.
        type(R.id.dpiEdit, "");
        // The width field is worked out from the fallback of 133 dpi, the reverse of the
        // width-to-dpi step.
        assertEquals(String.format(Locale.US, "%.2f", width / 133f * 2.54f), text(R.id.widthEdit));

        type(R.id.dpiEdit, "200");
        type(R.id.xoffEdit, "1.25");
        // The keyboard opening and closing moves bgr's bottom edge; the unsaved values stay.
        for (int keyboard : new int[] {300, 0}) {
            // A keyboard of 300 px, then none, is sent as ime insets, which re-lays out bgr
            // without resetting the fields being edited.
            ViewCompat.dispatchApplyWindowInsets(ruler.getWindow().getDecorView(), new WindowInsetsCompat.Builder()
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard)).build());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1.25", text(R.id.xoffEdit));
        view(R.id.saveButton).performClick();
        assertEquals(View.GONE, view(R.id.saveButton).getVisibility());
        open();
        assertEquals("200.00", text(R.id.dpiEdit));
        assertEquals("1.25", text(R.id.xoffEdit));
        // At the saved 200 dpi, the ruler is 200 / 2.54 ≈ 78.7 px wide.
        assertEquals(200 / 2.54f, view(R.id.rulerVerti).getWidth(), 1);
    }

    @Test
    public void draggingMovesTheOffsetsAndPinchingScalesTheDpi() {
        open();
        calibrate();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 200);
        // 50 px right and 100 px down at 271 dpi: x offset 0.7 - 0.47, y offset 1.5 + 0.94 cm.
        assertEquals("0.23", text(R.id.xoffEdit));
        assertEquals("2.44", text(R.id.yoffEdit));
        // Save stays hidden while the finger is down and only appears on ACTION_UP.
        assertEquals(View.GONE, view(R.id.saveButton).getVisibility());
        touch(MotionEvent.ACTION_UP, 150, 200);
        assertEquals(View.VISIBLE, view(R.id.saveButton).getVisibility());

        pinch(100, 120);
        // Spreading the fingers from 100 to 120 px scales the dpi by 1.2: 271 × 1.2 = 325.2.
        assertEquals("325.20", text(R.id.dpiEdit));
        assertEquals("0.70", text(R.id.xoffEdit));
        assertEquals(325.2f / 2.54f, view(R.id.rulerVerti).getLayoutParams().width, 1);

        // A typed dpi is where the next gesture starts.
        type(R.id.dpiEdit, "300");
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A move of zero leaves the dpi at the typed 300 instead of going back to the pinch's
        // 325.2.
        touch(MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals("300.00", text(R.id.dpiEdit));
    }

    @Test
    public void gestureAndTypedValuesAreKeptInRange() {
        open();
        calibrate();
        // Tripling the spread would make 813 dpi, but the result is held at 399.
        pinch(100, 300);
        assertEquals("399.00", text(R.id.dpiEdit));
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 0, 0);
        assertEquals("2.00", text(R.id.xoffEdit));
        assertEquals("-1.00", text(R.id.yoffEdit));
        touch(MotionEvent.ACTION_UP, 0, 0);

        // The x offset is held at 2.00 whether it comes from dragging or from typing.
        type(R.id.xoffEdit, "5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("2.00", text(R.id.xoffEdit));
        // A focus change applies a pending correction at once.
        type(R.id.yoffEdit, "9");
        view(R.id.xoffEdit).requestFocus();
        assertEquals("4.00", text(R.id.yoffEdit));
        // So does touching the wood.
        type(R.id.dpiEdit, "1000");
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals("399.00", text(R.id.dpiEdit));
    }

    @Test
    public void aCorrectionTaskRunsOnceAfterTwoSecondsUnlessReplacedOrCancelled() {
        // Each run appends its label, so the list shows which scheduled actions ran and in what
        // order.
        List<String> ran = new ArrayList<>();
        DelayedCorrectionTask task = new DelayedCorrectionTask();
        task.schedule(() -> ran.add("first"));
        // A second schedule replaces the pending first one, so only "second" runs.
        task.schedule(() -> ran.add("second"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("second"), ran);

        task.schedule(() -> ran.add("now"));
        task.enforceImmediately();
        // Forcing it runs the pending action once; the second force and the timer that follows
        // find nothing left to run.
        task.enforceImmediately();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("second", "now"), ran);

        task.schedule(() -> ran.add("cancelled"));
        // Cancelling drops the pending action, so it never runs.
        task.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("second", "now"), ran);
    }
}
