/*
 * Drives a bubble-level screen from accelerometer readings. Each reading is rotated by two fixed
 * small angles, its y and z parts are scaled to 9.81 m/s² using a different divisor for each sign,
 * and the result yields a side tilt, a forward tilt and a forward grade in percent. Each of these
 * three values is smoothed over the last ten samples. The smoothed values then set a text label,
 * the background colour and the offsets of two bubble images. The listener is registered in
 * onResume and removed in onPause, so readings arrive only while the activity is in the
 * foreground.
 */
package de.gardatro.toolbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements SensorEventListener {

    private static final String TAG = "de.gardatro.toolbox.MainActivity";

    /**
     * Moving average over a fixed ring of values. The running total saves re-summing the ring, but
     * the average always divides by size, so early results lean toward zero: after a single
     * add(5.0) with size 10, getAverage() gives 0.5.
     */
    public static class Rolling {
        private final double values[];

        private final int size;

        private double total = 0.0d;

        private int index = 0;

        public Rolling (int size) {
            this.size = size;
            values = new double[size];
            for (int i = 0; i < size; i++) {
                values[i] = 0.0d;
            }
        }

        /**
         * Replaces the oldest slot, keeping total equal to the sum of all slots, and wraps index
         * back to 0 after size adds.
         */
        public void add (double x) {
            total -= values[index];
            values[index] = x;
            total += x;
            index++;
            if (index == size) {
                index = 0;
            }
        }

        public double getAverage() {
            return total / size;
        }
    }


    /**
     * Plain row-by-column product that returns null when m1's column count differs from m2's row
     * count. Java zero-fills the result array, so the += sums start at 0.
     */
    public static double[][] multiplyByMatrix
            (double[][] m1, double[][] m2) {

        int m1ColLength = m1[0].length; // m1 columns length
        int m2RowLength = m2.length;    // m2 rows length
        if(m1ColLength != m2RowLength) return null; // matrix multiplication is not possible
        int mRRowLength = m1.length;    // m result rows length
        int mRColLength = m2[0].length; // m result columns length
        double[][] mResult = new double[mRRowLength][mRColLength];
        for(int i = 0; i < mRRowLength; i++) {         // rows from m1
            for(int j = 0; j < mRColLength; j++) {     // columns from m2
                for(int k = 0; k < m1ColLength; k++) { // columns from m1
                    mResult[i][j] += m1[i][k] * m2[k][j];
                }
            }
        }
        return mResult;
    }

    /**
     * Radians. The matrices below use their negatives: ROTATE_Y_ANGLE rotates about the x axis,
     * changing y and z, and ROTATE_X_ANGLE rotates about the y axis, changing x and z.
     */
    final double ROTATE_Y_ANGLE = 0.109d;
    final double ROTATE_X_ANGLE = 0.009d;

    /**
     * All three get one add per event, so their indexes stay in step and the check on
     * rollX10.index alone can stand for all three.
     */
    Rolling rollX10 = new Rolling(10);
    Rolling rollY10 = new Rolling(10);
    Rolling rollYG10 = new Rolling(10);

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.waage);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        setTitle(R.string.bubblelevel);
    }

    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    public void onRuler (View v) {
        Intent intent = new Intent(this, RulerActivity.class);
        startActivity(intent);
    }


    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // Column vector (3x1), so the 3x3 rotations can multiply it.
            double[][] accValuesSubMatrix = {{event.values[0]},{event.values[1]},{event.values[2]}};


            // Rotation um die X-Achse
            double[][] rotateY = {
                    {1, 0, 0},
                    {0, Math.cos(-ROTATE_Y_ANGLE), -Math.sin(-ROTATE_Y_ANGLE)},
                    {0, Math.sin(-ROTATE_Y_ANGLE), Math.cos(-ROTATE_Y_ANGLE)}

            };
            // Rotation um die Y-Achse
            double[][] rotateX = {
                    {Math.cos(-ROTATE_X_ANGLE), 0, Math.sin(-ROTATE_X_ANGLE)},
                    {0, 1, 0},
                    {-Math.sin(-ROTATE_X_ANGLE), 0, Math.cos(-ROTATE_X_ANGLE)}
            };

            // The rotation about x is applied first, then the rotation about y.
            double[][] tmpMatrix = multiplyByMatrix(rotateY, accValuesSubMatrix);

            double[][] result = multiplyByMatrix(rotateX, tmpMatrix);

            double accValue_y = result[1][0];
            double accValue_z = result[2][0];
            // Y- und Z-Werte je Richtung auf 9.81 m/s² normieren
            double x = result[0][0];
            // Example: a raw y of 8.73 becomes 9.81, and a raw y of -11.01 becomes -9.81.
            double y = accValue_y * 9.81d / ((accValue_y > 0) ? 8.73d : 11.01d);
            double z = accValue_z * 9.81d / ((accValue_z > 0) ? 10.21d : 9.63d);

            // Degrees from atan2. When y equals z, the grade is 100% and the angle is 45°. The
            // clamps keep outliers from dominating the averages.
            double tiltDegXZ = Math.atan2(x, z)/Math.PI * 180d;
            double tiltPercentYZ = y/z * 100d;
            double tiltDegYZ = Math.atan2(y, z)/Math.PI * 180d; // between -180 and +180
            if (tiltDegXZ < -15d) tiltDegXZ = -15d;
            if (tiltDegXZ > 15d) tiltDegXZ = 15d;
            if (tiltDegYZ < -90d) tiltDegYZ = -90d;
            if (tiltDegYZ > 90d) tiltDegYZ = 90d;
            if (tiltPercentYZ < -1000) tiltPercentYZ = -1000d;
            if (tiltPercentYZ > 1000) tiltPercentYZ = 1000d;

            rollX10.add(tiltDegXZ);
            rollY10.add(tiltDegYZ);
            rollYG10.add(tiltPercentYZ);


            tiltDegXZ = rollX10.getAverage();
            tiltDegYZ = rollY10.getAverage();
            tiltPercentYZ = rollYG10.getAverage();
            // Index returns to 0 after every tenth event, so the text refreshes once per ten
            // samples.
            if (rollX10.index == 0) {
                String yGradStr = String.format(Locale.US, "%.1f", tiltDegYZ);
                String yPercentStr = String.format(Locale.US, "%.1f", tiltPercentYZ);
                String xGradStr = String.format(Locale.US, "%.1f", tiltDegXZ);

                TextView tv = findViewById(R.id.scanResult);

                String text = "y:" + yGradStr + "° / " + yPercentStr + "%" + "\nx:" + xGradStr + "°";
                SpannableString spannableString = new SpannableString(text);
                // Enlarges only the first line, which holds the y values.
                spannableString.setSpan(new RelativeSizeSpan(1.3f), 0, ("y:" + yGradStr + "° / " + yPercentStr + "%").length(), 0);

                tv.setText(spannableString);
            }

            int red;
            int green;
            int blue = 32;
            // Within ±2°, red rises from 32 to 254 while green stays 255. Beyond that, red is 255
            // and green falls from 255 at 2° to 34 at the 15° clamp.
            if (Math.abs(tiltDegXZ) <= 2) {
                red = (int) (32 + (Math.abs(tiltDegXZ) * 111));
                green = 255;
            } else {
                red = 255;
                green = (int) (255 + ((2 - Math.abs(tiltDegXZ)) * 221 / (15 - 2)));
            }

            LinearLayout bgr = findViewById(R.id.bgr);

            bgr.setBackgroundColor(Color.rgb(red, green, blue));


            // This clamp applies only to positioning, because the text has already been formatted.
            // The top margin is 107 dp at 0°, -4 dp at +30° and 218 dp at -30°.
            if (tiltDegYZ < -30) tiltDegYZ = -30;
            if (tiltDegYZ > 30) tiltDegYZ = 30;
            double augeY107 = 107 - 3.7 * tiltDegYZ;
            // Converts dp to pixels, and the cast truncates the result.
            int mHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) augeY107, this.getResources().getDisplayMetrics() );
            ImageView augeY = findViewById(R.id.augeY);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)augeY.getLayoutParams();
            params.setMargins(0, mHeight, 0, 0);
            augeY.setLayoutParams(params);


            // tiltDegXZ is already limited to ±15, so the left margin ranges from -2.5 dp to 174.5
            // dp.
            double augeX86 = 86 + tiltDegXZ * 5.9;
            int mWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) augeX86, this.getResources().getDisplayMetrics() );
            ImageView augeX = findViewById(R.id.augeX);
            RelativeLayout.LayoutParams paramsX = (RelativeLayout.LayoutParams)augeX.getLayoutParams();
            paramsX.setMargins(mWidth, 0,0, 0);
            augeX.setLayoutParams(paramsX);
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
