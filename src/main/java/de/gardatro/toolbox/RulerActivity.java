/*
 * Draws a horizontal and a vertical ruler image sized in centimetres from a dpi value, and lets
 * the user calibrate that dpi and two offsets by typing into edit fields or by dragging and
 * pinching. The shared state is mDpi, mXoff and mYoff. Text watchers, the touch listener and the
 * layout listener change these values. setMySize turns them into sizes and margins for the rulers
 * and their label rows, and updateNumbers writes them back into the fields. Settings and
 * calibration are kept in the "AppPrefs" SharedPreferences: typed dpi values are written at once,
 * while the offsets are written only by the save button, in a screen-relative form.
 */
package de.gardatro.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.slider.Slider;

import java.util.Locale;

public class RulerActivity extends AppCompatActivity {
    private static final String TAG = RulerActivity.class.getName();

    /**
     * Pixels per inch; every length in this class converts as px / mDpi * 2.54 = cm, so 254 gives
     * 100 px per cm.
     */
    float mDpi;
    /**
     * Offsets in cm measured from bgr: the stored screen-relative value plus bgr's distance from
     * the screen's left or bottom edge. setMySize applies them to the ruler positions when
     * caseOffset is on or while calibrating.
     */
    float mXoff,mYoff;
    /**
     * bgr's distance in pixels from the screen's left and bottom edges when the layout listener
     * last ran.
     */
    float mXstart,mYstart;
    /**
     * mAutoChange is true while code writes into the edit fields, so their watchers return at once
     * instead of parsing text and changing mDpi or the offsets. mLayoutChangeHandled makes the
     * layout listener act once per arming; the insets listener clears it.
     */
    boolean mAutoChange=false,mLayoutChangeHandled=false;
    /**
     * Receives the clamp callbacks for out-of-range typed values; focus changes, clicks on the
     * vertical ruler and touches on wood call enforceImmediately, and in-range input calls cancel.
     */
    private DelayedCorrectionTask correctionTask;

    /**
     * Recomputes sizes and margins of both rulers, both label rows and each label image from mDpi,
     * mXoff, mYoff, bgr's current size and the textSize, caseOffset and scaleIn preferences. It
     * has to run after bgr has been laid out, because it reads bgr's height and width.
     */
    void setMySize() {
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        float textSize = prefs.getFloat("textSize", 12);
        RelativeLayout bgr = findViewById(R.id.bgr);
        float height = bgr.getHeight();
        float width = bgr.getWidth();

        SwitchCompat calibrate = findViewById(R.id.calibrateSwitch);
        boolean caseOffset = prefs.getBoolean("caseOffset", false) || calibrate.isChecked();

        float density = Resources.getSystem().getDisplayMetrics().density;

        ImageView rulerHori = findViewById(R.id.rulerHori);
        RelativeLayout.LayoutParams rulerHoriLayoutParams;
        rulerHoriLayoutParams = (RelativeLayout.LayoutParams) rulerHori.getLayoutParams();
        // 0.39370078 is 1/2.54, so the ruler is 1 cm wide; at 254 dpi that is 100 px.
        rulerHoriLayoutParams.width = (int)(mDpi*0.39370078f);
        // 3.7401576 is 9.5/2.54, so this is minus 9.5 cm in pixels, used as a negative bottom
        // margin.
        int vertOffset = -(int)(mDpi*3.7401576f);
        // Left position in inches, 9.5 cm less the x offset. With mXoff 0.7 this gives 8.8 / 2.54
        // ≈ 3.465 in, which is 346 px at 100 dpi.
        float xoff = (9.5f - (caseOffset ? mXoff: 0))/2.54f;
        // 7.874016 is 20/2.54. The top margin works out to height - 20 cm + 9.5 cm = height - 10.5
        // cm; at 254 dpi and a 1500 px tall bgr that is 450 px. The bottom margin is -9.5 cm.
        rulerHoriLayoutParams.setMargins((int)(xoff*mDpi), -(int)(-height+mDpi*7.874016f + vertOffset),0, vertOffset);
        rulerHori.setLayoutParams(rulerHoriLayoutParams);

        LinearLayout scaleHori = findViewById(R.id.scaleHori);
        RelativeLayout.LayoutParams scaleHoriLayoutParams = (RelativeLayout.LayoutParams) scaleHori.getLayoutParams();
        scaleHoriLayoutParams.height = (int)(mDpi*0.39370078f);
        // The label row shifts left by mXoff cm so the labels follow the ruler; without the case
        // offset it stays at 0.
        scaleHoriLayoutParams.setMargins((int)((caseOffset ? -mXoff: 0)/2.54f * mDpi), 0,0, 0);
        scaleHori.setLayoutParams(scaleHoriLayoutParams);
        // Bottom margin of each label in dp, by text size: size 10 gives 31 - 10 = 21 dp, and
        // sizes from 12 up give 19 dp. With scaleIn the formulas change, for example size 14 gives
        // 43 - 28 = 15 dp.
        int bottom = (int) ((textSize < 12 ? 31 - textSize : 19) * density);
        boolean scale_in = prefs.getBoolean("scaleIn", false);
        if (scale_in)  bottom = (int) ((textSize < 12 ? 19 : 43 - textSize*2) * density);
        int offset = 0;
        // Positions the labels in absolute cm even though LinearLayout stacks its children: offset
        // holds the x where the previous child ended, so each margin is the target x minus offset.
        for (int i = 0; i < scaleHori.getChildCount(); i++) {
            ImageView img = (ImageView) scaleHori.getChildAt(i);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) img.getLayoutParams();
            p.width = (int) (textSize * density);
            // The first ten children map to cm 0..9. From index 10 on, children come in pairs that
            // share one cm value: 10 and 11 give 10, and 12 and 13 give 11.
            int j = i<10 ? i : 10 + (i-10)/2;
            float rulerpos = (j + 1.04f) * mDpi/2.54f;
            p.height = (int) (textSize * density * 31 / 20f);
            // Children below 10 and odd children start at (j + 1.04) cm; even children from 10 on
            // get no margin and sit right after the previous child. At 100 px per cm with 24 px
            // labels: child 0 gets left 104, child 1 gets 204 - 128 = 76, so it starts at 204.
            int left = (int) (i<10 || i%2==1 ? rulerpos - offset : 0);
            p.setMargins(left, 0, 0, bottom);
            img.setLayoutParams(p);
            // Truncating left to int can shift later labels by up to a pixel each, since offset
            // adds the truncated values.
            offset += left + p.width;
        }

        ImageView rulerVerti = findViewById(R.id.rulerVerti);
        RelativeLayout.LayoutParams rulerVertiLayoutParams;
        rulerVertiLayoutParams = (RelativeLayout.LayoutParams) rulerVerti.getLayoutParams();
        // The vertical ruler is also 1 cm wide. Its bottom margin is -mYoff cm, and its top margin
        // becomes height - 20 cm + mYoff cm, so a larger mYoff moves it down.
        rulerVertiLayoutParams.width = (int)(mDpi/2.54f);
        vertOffset = - (int)((caseOffset ? mYoff :0)/2.54f*mDpi);
        rulerVertiLayoutParams.setMargins(0,-(int)(-height+mDpi*7.874016f + vertOffset),0,vertOffset);
        rulerVerti.setLayoutParams(rulerVertiLayoutParams);

        LinearLayout scaleVerti = findViewById(R.id.scaleVerti);
        RelativeLayout.LayoutParams scaleVertiLayoutParams = (RelativeLayout.LayoutParams) scaleVerti.getLayoutParams();
        scaleVertiLayoutParams.height = (int)(mDpi*0.39370078f);
        // The label row's top sits at height - (10.5 - mYoff) cm. Its left margin is -9.5 cm and
        // its right margin is width - 10.5 cm, using the same 20 cm and 9.5 cm conversions as
        // above.
        float yoff=10.5f-(caseOffset ? mYoff :0);
        vertOffset = -(int)(mDpi*3.7401576f);
        scaleVertiLayoutParams.setMargins(vertOffset,(int)(height - yoff/2.54f*mDpi),-(int)( -width + mDpi*7.874016f+vertOffset),0);
        scaleVerti.setLayoutParams(scaleVertiLayoutParams);
        // The vertical labels use the two bottom-margin formulas the other way round from the
        // horizontal ones: the scaleIn case here matches the plain horizontal case. This plain
        // case switches formulas at textSize 12 inclusive (<=), where the others use < 12.
        bottom = (int) ((textSize <= 12 ? 19 : 43 - textSize*2) * density);
        if (scale_in)  bottom = (int) ((textSize < 12 ? 31 - textSize : 19) * density);
        offset = 0;
        for (int i = 0; i < scaleVerti.getChildCount(); i++) {
            ImageView img = (ImageView) scaleVerti.getChildAt(i);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) img.getLayoutParams();
            p.width = (int) (textSize * density);
            int j = i<10 ? i : 10 + (i-10)/2;
            float rulerpos = (j + 1.04f) * mDpi/2.54f;
            p.height = (int) (textSize * density * 31 / 20f);
            int left = (int) (i<10 || i%2==1 ? rulerpos -offset : 0);
            p.setMargins(left, 0, 0, bottom);
            img.setLayoutParams(p);
            offset += left + p.width;
        }

    }

    /**
     * Picks one of two ruler drawables for both rulers from the halfMilli preference; it changes
     * only the image, not any size.
     */
    void setMyScales() {
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        boolean halfMilli = prefs.getBoolean("halfMilli",false);
        ((ImageView) findViewById(R.id.rulerVerti)).setImageResource(halfMilli ? R.drawable.lineal20_2 : R.drawable.lineal20_1);
        ((ImageView) findViewById(R.id.rulerHori)).setImageResource(halfMilli ? R.drawable.lineal20_2 : R.drawable.lineal20_1);

    }
    /**
     * Hides status and navigation bars and lets a swipe show them for a moment, or shows them with
     * the default behaviour.
     */
    void setFullscreen(boolean fullScreen) {
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (fullScreen) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
        }
    }
    /**
     * Writes dpi, bgr's width and height in cm, and both offsets into the five edit fields with
     * two decimals and a dot separator. mAutoChange is raised around the writes so the watchers
     * don't treat them as user input.
     */
    void updateNumbers(View focusView) {
        mAutoChange=true;
        RelativeLayout bgr = findViewById(R.id.bgr);
        float width   = bgr.getWidth();
        float height   = bgr.getHeight();

        EditText dpiEdit=findViewById(R.id.dpiEdit);
        // The field passed as focusView keeps its text, so the field the user is typing in is not
        // rewritten while they type; null refreshes all five.
        if(dpiEdit!=focusView) {
            dpiEdit.setText(String.format(Locale.US,"%.2f",mDpi));
        }

        EditText widthEdit=findViewById(R.id.widthEdit);
        if(widthEdit!=focusView) {
            // For example, a 1000 px wide bgr at 254 dpi shows 1000 / 254 * 2.54 = 10.00.
            widthEdit.setText(String.format(Locale.US,"%.2f",width/mDpi*2.54f));
        }

        EditText heightEdit = findViewById(R.id.heightEdit);
        if(heightEdit!=focusView) {
            heightEdit.setText(String.format(Locale.US, "%.2f", height / mDpi * 2.54f));
        }

        EditText xoffEdit = findViewById(R.id.xoffEdit);
        if(xoffEdit!=focusView) {
            xoffEdit.setText(String.format(Locale.US, "%.2f", mXoff));
        }

        EditText yoffEdit = findViewById(R.id.yoffEdit);
        if(yoffEdit!=focusView) {
            yoffEdit.setText(String.format(Locale.US, "%.2f", mYoff));
        }
        // Not restored if a setText above throws; the watchers would then keep ignoring input.
        mAutoChange=false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

        // Pads the decor view by system-bar and keyboard insets so bgr stays inside the visible
        // area. Returning CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.ime()
            );
            int left = insets.left;
            int top = insets.top;
            int right = insets.right;
            int bottom = insets.bottom;

            // Rounded-corner radii are only available from API 31. Each corner widens the two
            // sides it touches to at least its radius; for example, a top inset of 80 with a
            // top-left radius of 120 gives top 120 and left at least 120.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SwitchCompat calibrate = findViewById(R.id.calibrateSwitch);
                WindowInsets barInsets = windowInsets.toWindowInsets();
                if (barInsets != null && calibrate.isChecked()) {
                    // Honor rounded corners if we are in the calibration mode
                    RoundedCorner topLeft = barInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
                    RoundedCorner topRight = barInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
                    RoundedCorner bottomLeft = barInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
                    RoundedCorner bottomRight = barInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
                    if (topLeft != null) {
                        left = Math.max(left, topLeft.getRadius());
                        top = Math.max(top, topLeft.getRadius());
                    }
                    if (topRight != null) {
                        right = Math.max(right, topRight.getRadius());
                        top = Math.max(top, topRight.getRadius());
                    }
                    if (bottomLeft != null) {
                        left = Math.max(left, bottomLeft.getRadius());
                        bottom = Math.max(bottom, bottomLeft.getRadius());
                    }
                    if (bottomRight != null) {
                        right = Math.max(right, bottomRight.getRadius());
                        bottom = Math.max(bottom, bottomRight.getRadius());
                    }
                }
            }
            // Apply the insets paddings to the view.
            view.setPadding(left, top, right, bottom);
            // New padding moves bgr on screen, and the stored offsets are screen-relative, so the
            // one-shot layout listener is re-armed to reload them, or to move unsaved ones with bgr.
            mLayoutChangeHandled=false;
            // Don't pass the window insets down to descendant views.
            return WindowInsetsCompat.CONSUMED;

        });
        // Window features have to be requested before setContentView, so changing this preference
        // needs recreate() to take effect.
        boolean fullScreen = prefs.getBoolean("fullScreen", false);
        if (fullScreen) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        setContentView(R.layout.winkel);
        setFullscreen(fullScreen);
        correctionTask = new DelayedCorrectionTask();
        // Shared by all five edit fields: any focus change asks correctionTask to enforce at once.
        View.OnFocusChangeListener listener = (v, hasFocus) -> {
            correctionTask.enforceImmediately();
        };

        boolean scale_in = prefs.getBoolean("scaleIn", false);

        final ImageView rulerVerti=findViewById(R.id.rulerVerti);
        // The scaleIn preference flips which side of each ruler faces inward, through rotation
        // only; setMySize also swaps the label margins to match.
        rulerVerti.setRotation(scale_in ? 0 : 180);
        final ImageView rulerHori=findViewById(R.id.rulerHori);
        rulerHori.setRotation(scale_in ? -90 : 90);
        final LinearLayout scaleVerti = findViewById(R.id.scaleVerti);
        final LinearLayout scaleHori = findViewById(R.id.scaleHori);

        // Raises the clicked ruler over the other one, with its label row one step higher so the
        // labels draw on top of the ruler image. It then hides the keyboard and clears focus.
        rulerVerti.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                rulerVerti.setTranslationZ(10);
                scaleVerti.setTranslationZ(11);
                rulerHori.setTranslationZ(0);
                scaleHori.setTranslationZ(1);
                correctionTask.enforceImmediately();
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Clearing focus also fires the shared focus listener.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    focusView.clearFocus();
                }
            }
        });
        rulerHori.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                rulerVerti.setTranslationZ(0);
                scaleVerti.setTranslationZ(1);
                rulerHori.setTranslationZ(10);
                scaleHori.setTranslationZ(11);
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    focusView.clearFocus();
                }

            }
        });

        final RelativeLayout layout=findViewById(R.id.bgr);
        final Button save=findViewById(R.id.saveButton);

        final SwitchCompat calibrate = findViewById(R.id.calibrateSwitch);
        // Toggles between the calibration panel and the configuration panel. Calibration mode also
        // enables the case offset in setMySize and the rounded-corner padding.
        calibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                calibrate.setText(isChecked ? "Calibrate" : "Configure");
                LinearLayout configPanel = findViewById(R.id.configurePanel);
                configPanel.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                LinearLayout calibratePanel = findViewById(R.id.calibratePanel);
                calibratePanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Leaving calibration hides save. If bgr then lays out again, the layout listener
                // reloads the stored calibration and drops unsaved values.
                if (!isChecked) {
                    save.setVisibility(View.GONE);
                }
                // Re-runs the insets listener, which adds or removes the corner padding and
                // re-arms the one-shot layout listener.
                layout.requestApplyInsets();
                updateNumbers(null);
            }
        });

        SwitchCompat halfMilli=findViewById(R.id.halfMilli);
        halfMilli.setChecked(prefs.getBoolean("halfMilli",false));
        halfMilli.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persisted at once; setMyScales reads the preference back instead of taking
                // isChecked.
                prefs.edit().putBoolean("halfMilli", isChecked).apply();
                setMyScales();
            }
        });
        SwitchCompat scaleIn=findViewById(R.id.scaleIn);
        scaleIn.setChecked(scale_in);
        scaleIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Rotation and label margins both depend on this flag, so both are redone here.
                prefs.edit().putBoolean("scaleIn", isChecked).apply();
                findViewById(R.id.rulerVerti).setRotation(isChecked ? 0 : 180);
                findViewById(R.id.rulerHori).setRotation(isChecked ? -90 : 90);
                setMySize();
            }
        });

        Slider textSize=findViewById(R.id.textSize);
        textSize.setValue(prefs.getFloat("textSize",12));
        textSize.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                // Called on every slider step, so each step writes the preference and lays out all
                // labels again.
                prefs.edit().putFloat("textSize", value).apply();
                setMySize();
            }
        });

        SwitchCompat caseOffset=findViewById(R.id.caseOffset);
        caseOffset.setChecked(prefs.getBoolean("caseOffset",false));
        caseOffset.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("caseOffset", isChecked).apply();
                setMySize();
            }
        });

        SwitchCompat fullscreenCompat=findViewById(R.id.fullScreen);
        // Turns off the framework's saving and restoring of this switch's state, so after
        // recreate() its checked state comes only from the preference.
        fullscreenCompat.setSaveEnabled(false);
        fullscreenCompat.setChecked(fullScreen);
        fullscreenCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acts only on changes made by pressing the switch; programmatic setChecked calls
                // don't persist anything or recreate the activity.
                if (!buttonView.isPressed()) return;
                prefs.edit().putBoolean("fullScreen", isChecked).apply();
                recreate();
            }
        });

        EditText widthEdit=findViewById(R.id.widthEdit);
        // Derives dpi from a typed bgr width in cm. The value is written to prefs right away, and
        // the offset fields are refreshed from the new dpi.
        widthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if(mAutoChange) return;
                float width =  layout.getWidth();
                float density = Resources.getSystem().getDisplayMetrics().density;
                // Fallback for text that does not parse, such as an empty field. It makes mDpi
                // come out as exactly 133 * density.
                float rulerSize = width / 133 / density*2.54f;
                try {
                    rulerSize=Float.parseFloat(s.toString());
                } catch(Exception e) {
                }

                // For example, a 1000 px wide bgr typed as 10 cm gives 1000 / 10 * 2.54 = 254 dpi.
                // Typing 0 gives infinity, which the range check below catches as too large.
                mDpi=width/rulerSize*2.54f;
                prefs.edit().putFloat("realDpi", mDpi).apply();
                updateNumbers(widthEdit);
                setMySize();
                // Allowed range is 133 * density / 2 to 133 * density * 3, which is 133 to 798
                // with density 2.
                if(mDpi<density*133/2 || mDpi>density*133*3) {
                    // The callback checks mDpi again when it runs and returns if mDpi has come
                    // back into range by then.
                    correctionTask.schedule(() -> {
                        if (mDpi < density * 133 / 2) {
                            mDpi = density * 133 / 2;
                        } else if (mDpi > density * 133 * 3) {
                            mDpi = density * 133 * 3;
                        } else return;
                        prefs.edit().putFloat("realDpi", mDpi).apply();
                        updateNumbers(null);
                        setMySize();
                    });
                } else {
                    // Input that is in range drops any pending clamp, so an earlier out-of-range
                    // value is not applied over it.
                    correctionTask.cancel();
                }
                // Any accepted edit shows save; cancelling calibration or tapping save hides it
                // again.
                save.setVisibility(View.VISIBLE);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        widthEdit.setOnFocusChangeListener(listener);

        EditText heightEdit=findViewById(R.id.heightEdit);
        // Same as the width field but uses bgr's height; for example, 1500 px typed as 15 cm gives
        // 254 dpi.
        heightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if(mAutoChange) return;
                float height =  layout.getHeight();
                float density = Resources.getSystem().getDisplayMetrics().density;
                float rulerSize = height / 133 / density*2.54f;
                try {
                    rulerSize=Float.parseFloat(s.toString());
                } catch(Exception e) {
                }

                mDpi=height/rulerSize*2.54f;
                prefs.edit().putFloat("realDpi", mDpi).apply();
                updateNumbers(heightEdit);
                setMySize();
                if(mDpi<density*133/2 || mDpi>density*133*3) {
                    correctionTask.schedule(() -> {
                        if (mDpi < density * 133 / 2) {
                            mDpi = density * 133 / 2;
                        } else if (mDpi > density * 133 * 3) {
                            mDpi = density * 133 * 3;
                        } else return;
                        prefs.edit().putFloat("realDpi", mDpi).apply();
                        updateNumbers(null);
                        setMySize();
                    });
                } else {
                    correctionTask.cancel();
                }
                save.setVisibility(View.VISIBLE);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        heightEdit.setOnFocusChangeListener(listener);

        EditText dpiEdit=findViewById(R.id.dpiEdit);
        // Keeps the keyboard from opening a full-screen extract editor, so the rulers stay visible
        // while dpi is typed.
        dpiEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        dpiEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if(mAutoChange) return;
                float density = Resources.getSystem().getDisplayMetrics().density;
                // Fallback dpi for text that does not parse, the same 133 * density value as the
                // other fields.
                mDpi=133*density;
                try{
                    mDpi=Float.parseFloat(s.toString());
                } catch(Exception e) {
                }
                prefs.edit().putFloat("realDpi", mDpi).apply();
                updateNumbers(dpiEdit);
                setMySize();
                if(mDpi<density*133/2 || mDpi>density*133*3) {
                    correctionTask.schedule(() -> {
                        if (mDpi < density * 133 / 2) {
                            mDpi = density * 133 / 2;
                        } else if (mDpi > density * 133 * 3) {
                            mDpi = density * 133 * 3;
                        } else return;
                        prefs.edit().putFloat("realDpi", mDpi).apply();
                        updateNumbers(null);
                        setMySize();
                    });
                } else {
                    correctionTask.cancel();
                }
                save.setVisibility(View.VISIBLE);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        dpiEdit.setOnFocusChangeListener(listener);

        // Takes mXoff in cm as typed. Unlike dpi, it is not written to prefs here; only save
        // stores it.
        EditText xoffEdit=findViewById(R.id.xoffEdit);
        xoffEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if(mAutoChange) return;
                mXoff=0;
                try {
                    mXoff=Float.parseFloat(s.toString());
                } catch (Exception ignored) {
                }
                int location[]=new int[2];
                layout.getLocationOnScreen(location);
                // bgr's left edge in screen pixels, used to check the bound in the stored,
                // screen-relative form.
                float xoff=location[0];
                setMySize();
                // The stored form mXoff - left-in-cm must lie between -1 and 2. For example, with
                // bgr 100 px from the left at 254 dpi (1 cm), mXoff can be 0 to 3.
                if(mXoff-xoff/mDpi*2.54f<-1 || mXoff-xoff/mDpi*2.54f>2){
                    // The clamp uses the xoff measured when the text was typed, not the position
                    // at the time the callback runs.
                    correctionTask.schedule(() -> {
                        if (mXoff - xoff / mDpi * 2.54f < -1) {
                            mXoff = -1 + xoff / mDpi * 2.54f;
                        } else if (mXoff - xoff / mDpi * 2.54f > 2) {
                            mXoff = 2 + xoff / mDpi * 2.54f;
                        } else return;
                        // Raised so that writing the clamped value does not re-enter this watcher.
                        mAutoChange = true;
                        xoffEdit.setText(String.format(Locale.US, "%.2f", mXoff));
                        mAutoChange = false;
                        setMySize();
                    });
                } else {
                    correctionTask.cancel();
                }
                save.setVisibility(View.VISIBLE);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        xoffEdit.setOnFocusChangeListener(listener);

        EditText yoffEdit=findViewById(R.id.yoffEdit);
        // Turns off the framework's saving and restoring of this field's text, so its value comes
        // from updateNumbers.
        yoffEdit.setSaveEnabled(false);
        yoffEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if(mAutoChange) return;
                mYoff=0;
                try {
                    mYoff=Float.parseFloat(s.toString());
                } catch (Exception ignored) {
                }
                int location[]=new int[2];
                layout.getLocationOnScreen(location);

                // bgr's distance from the bottom of the decor view in pixels; y offsets are
                // measured from the bottom edge.
                float yoff=getWindow().getDecorView().getHeight()-location[1]-layout.getHeight();
                setMySize();
                // The stored form of the y offset may lie between -1 and 4 cm, a wider upper bound
                // than the 2 cm for x.
                if(mYoff-yoff/mDpi*2.54f<-1 || mYoff-yoff/mDpi*2.54f>4) {
                    correctionTask.schedule(() -> {
                        if (mYoff - yoff / mDpi * 2.54f < -1) {
                            mYoff = -1 + yoff / mDpi * 2.54f;
                        } else if (mYoff - yoff / mDpi * 2.54f > 4) {
                            mYoff = 4 + yoff / mDpi * 2.54f;
                        } else return;
                        mAutoChange = true;
                        yoffEdit.setText(String.format(Locale.US, "%.2f", mYoff));
                        mAutoChange = false;
                        setMySize();
                    });
                } else {
                    correctionTask.cancel();
                }
                save.setVisibility(View.VISIBLE);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        yoffEdit.setOnFocusChangeListener(listener);

        // Persists dpi and converts both offsets to screen-relative form. For example, mXoff 1.7
        // with bgr 1 cm from the left stores 0.7.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putFloat("realDpi", mDpi).apply();
                int location[]=new int[2];
                layout.getLocationOnScreen(location);
                float xoff=location[0];
                prefs.edit().putFloat("xoff", mXoff-xoff/mDpi*2.54f).apply();
                float yoff=getWindow().getDecorView().getHeight()-location[1]-layout.getHeight();
                prefs.edit().putFloat("yoff", mYoff-yoff/mDpi*2.54f).apply();
                save.setVisibility(View.GONE);
            }
        });

        // Only the wood view receives drag and pinch calibration; the listener changes values only
        // while the calibrate switch is on.
        findViewById(R.id.wood).setOnTouchListener(new AdvancedTouchListener());

        // Loads the stored calibration once per arming; the insets listener clears the flag again.
        // While the save button shows, the unsaved calibration is kept in the same place on screen.
        // The stored offsets are screen-relative and become bgr-relative by adding bgr's distance
        // to the screen's left and bottom edges in cm.
        layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(!mLayoutChangeHandled) {
                    mLayoutChangeHandled=true; // Ignore all other events
                    int location[]=new int[2];
                    layout.getLocationOnScreen(location);
                    float xoff=location[0];
                    float yoff=getWindow().getDecorView().getHeight()-location[1]-layout.getHeight();
                    // While save shows, unsaved offsets move by as far as bgr moved since the last
                    // run. For example, if bgr shifts 100 px right at 254 dpi, mXoff grows by 1 cm
                    // and the ruler keeps its place on screen.
                    if(save.getVisibility()==View.VISIBLE) {
                        mXoff+=(xoff-mXstart)/mDpi*2.54f;
                        mYoff+=(yoff-mYstart)/mDpi*2.54f;
                    } else {
                        // Without unsaved changes, the stored calibration is reloaded with
                        // defaults 271 dpi, 0.7 cm and 1.5 cm, and made bgr-relative.
                        mDpi=prefs.getFloat("realDpi", 271.0f);
                        mXoff=prefs.getFloat("xoff",0.7f)+xoff/mDpi*2.54f;
                        mYoff=prefs.getFloat("yoff",1.5f)+yoff/mDpi*2.54f;
                    }
                    // Remembered so that the next armed run can tell how far bgr moved.
                    mXstart=xoff;
                    mYstart=yoff;
                    // Posted so the field updates and layout-param changes run after this layout
                    // callback, not inside it.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            updateNumbers(null);
                            setMyScales();
                            setMySize();
                        }
                    });
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Sets the title on every resume.
        setTitle(R.string.ruler);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        // Suppress the text watchers while the fields are restored
        mAutoChange=true;
        // Restoring the fields' text fires afterTextChanged; without the flag each watcher would
        // parse the restored text, rewrite realDpi in prefs and show save.
        super.onRestoreInstanceState(savedInstanceState);
        mAutoChange=false;
    }
    /**
     * Turns one- and multi-finger gestures into a total translation and scale. Each change in
     * finger count starts a segment: the totals so far become the base, and the new centroid and
     * finger spread become the reference. Moves then add the centroid shift to the base
     * translation and multiply the base scale by the spread ratio. Lifting the last finger resets
     * everything.
     */
    public class AdvancedTouchListener implements View.OnTouchListener {
        /**
         * Time in ms of the last setMySize call from a gesture, used to run it at most once per
         * 200 ms.
         */
        long lastupdate;
        // Total transformation representing the gesture's current state.
        private float totalScale = 1.0f;
        // Total accumulated translation deltas for the X and Y axes.
        private float totalTranslationX = 0.0f;
        private float totalTranslationY = 0.0f;

        // Flag to track if a multi-touch gesture is currently active.
        private boolean isGestureActive = false;
        // Keeps track of the number of fingers on the screen.
        private int activePointerCount = 0;

        // --- GESTURE START STATE ---
        // Stores the centroid (average center) of all fingers at the start of a gesture.
        private final PointF startFocus = new PointF();
        // Stores the distance between the first two fingers at the start of a gesture segment.
        private float startFingerDistance = 1.0f;

        // Base values from the previous gesture segment, used as a starting point for the next one.
        private float baseScale = 1.0f;
        private float baseTranslationX = 0.0f;
        private float baseTranslationY = 0.0f;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                correctionTask.enforceImmediately();
                // Close all input fields when the ruler is touched.
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                    focusView.clearFocus();
                }
            }

            // Determine the number of active pointers, accounting for pointers that are in the process of being released.
            int pointerCount = event.getPointerCount();
            // On UP and CANCEL events getPointerCount still includes the finger that is leaving,
            // so it is removed here. Lifting one of two fingers counts as a change to a one-finger
            // segment.
            if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pointerCount--;
            }

            // Handle gesture end: when the last finger is lifted or the gesture is canceled.
            if (pointerCount == 0) {
                if(isGestureActive) onGestureComplete();
                // Reset all state variables for the next gesture.
                isGestureActive = false;
                activePointerCount = 0;
                totalScale = 1.0f;
                totalTranslationX = 0.0f;
                totalTranslationY = 0.0f;
                baseScale = 1.0f;
                baseTranslationX = 0.0f;
                baseTranslationY = 0.0f;
                startFingerDistance = 1.0f;
                return true;
            }

            // Check if the number of fingers on the screen has changed (added or removed).
            if (pointerCount != activePointerCount) {
                // A change in pointer count means a new gesture "segment" has started.
                activePointerCount = pointerCount;
                // Committing the totals here means that adding or lifting a finger does not make
                // the ruler jump: the new segment starts from where the last one ended.
                isGestureActive = true;

                // Commit the transformation from the previous gesture segment as the new base state.
                baseScale = totalScale;
                baseTranslationX = totalTranslationX;
                baseTranslationY = totalTranslationY;

                // Record the initial focus center for this new segment to calculate translation later.
                calculateCurrentFocus(event, action, startFocus);

                // If we have two or more fingers, calculate the initial spread for scaling.
                if (activePointerCount >= 2) {
                    startFingerDistance = calculateFingerDistance(event, action);
                    // Ensure we don't start with a zero distance, which would cause division by zero.
                    if (startFingerDistance < 1.0f) startFingerDistance = 1.0f;
                }
                return true; // Event handled for this new gesture segment.
            }

            // Process ongoing gesture motion.
            if (action == MotionEvent.ACTION_MOVE && isGestureActive) {
                // Calculate the total translation from where the current gesture segment started.
                PointF currentFocus = new PointF();
                // For example, base 0 and a centroid moving from x 300 to 400 gives
                // totalTranslationX 100.
                calculateCurrentFocus(event, action, currentFocus);
                totalTranslationX = baseTranslationX + (currentFocus.x - startFocus.x);
                totalTranslationY = baseTranslationY + (currentFocus.y - startFocus.y);

                // If we have two or more fingers, calculate the ratio of current spread to initial spread for scaling.
                if (activePointerCount >= 2) {
                    float currentFingerDistance = calculateFingerDistance(event, action);
                    // For example, fingers starting 200 px apart and spread to 300 give 1.5; with
                    // baseScale 1, totalScale becomes 1.5. With one finger the scale stays as it
                    // was.
                    float scaleFactor = currentFingerDistance / startFingerDistance;
                    // Apply the relative scale factor to the base scale.
                    totalScale = baseScale * scaleFactor;
                }

                // Update the calibration from the current total transformation.
                onGestureUpdate(totalTranslationX, totalTranslationY, totalScale);
            }

            return true; // Consume all touch events on this view.
        }

        /**
         * Calculates the center point (centroid) of all active pointers.
         * @param event The current motion event.
         * @param action The current motion action.
         * @param outFocus The PointF to store the calculated focus point.
         */
        private void calculateCurrentFocus(MotionEvent event, int action, PointF outFocus) {
            float totalX = 0, totalY = 0;
            int count = 0;
            // If a pointer is being lifted (ACTION_POINTER_UP), it must be excluded from the calculation
            // to avoid a sudden jump in the centroid.
            int actionIndex = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;

            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i == actionIndex) continue; // Skip the pointer that is being removed.
                totalX += event.getX(i);
                totalY += event.getY(i);
                count++;
            }

            // If no pointer remains, outFocus keeps its previous value.
            if (count > 0) {
                outFocus.set(totalX / count, totalY / count);
            }
        }

        /**
         * Calculates the distance between the first two active pointers.
         * This is used as a measure of the "spread" of the fingers for scaling.
         * @param event The current motion event.
         * @param action The current motion action.
         * @return The calculated distance, or 1 if fewer than two pointers are active.
         */
        private float calculateFingerDistance(MotionEvent event, int action) {
            int actionIndex = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;

            // Find the first two active pointers to define the span for scaling.
            int p1 = -1;
            int p2 = -1;

            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i == actionIndex) continue; // Skip the pointer being removed.
                if (p1 == -1) {
                    p1 = i;
                } else {
                    p2 = i;
                    break; // Found the second pointer, stop searching.
                }
            }

            // Returns 1 with fewer than two remaining pointers, which matches the floor applied to
            // startFingerDistance.
            if (p1 == -1 || p2 == -1) return 1.0f; // Need at least two pointers to calculate distance.

            // Calculate the Euclidean distance between the two chosen pointers.
            float dx = event.getX(p1) - event.getX(p2);
            float dy = event.getY(p1) - event.getY(p2);
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        /**
         * Works only in calibration mode. It applies the gesture to the saved calibration in
         * prefs, not to the current fields, so each gesture starts again from the stored values.
         */
        private void onGestureUpdate(float translationX, float translationY, float scale) {
            SwitchCompat calibrate = findViewById(R.id.calibrateSwitch);
            if (calibrate.isChecked()) {
                SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                float dpi = prefs.getFloat("realDpi", 271.0f);
                float xoff = prefs.getFloat("xoff", 0.7f);
                float yoff = prefs.getFloat("yoff", 1.5f);
                RelativeLayout layout = findViewById(R.id.bgr);
                int location[] = new int[2];
                layout.getLocationOnScreen(location);
                float xstart = location[0];
                float ystart = getWindow().getDecorView().getHeight() - location[1] - layout.getHeight();

                // Scale multiplies dpi and is then clamped to the same 133 * density / 2 to 133 *
                // density * 3 range as the edit fields.
                mDpi = dpi * scale;
                float density = Resources.getSystem().getDisplayMetrics().density;
                if (mDpi < density * 133 / 2) {
                    mDpi = density * 133 / 2;
                } else if (mDpi > density * 133 * 3) {
                    mDpi = density * 133 * 3;
                }
                // A drag to the right lowers mXoff, and setMySize turns a smaller mXoff into a
                // larger left margin, so the ruler follows the finger. For example, at 254 dpi
                // with stored 0.7 and bgr at the left edge, 100 px right gives -0.3 cm. Downward
                // drags raise mYoff, which moves the vertical ruler down.
                mXoff = xoff + (xstart - translationX) / mDpi * 2.54f;
                mYoff = yoff + (ystart + translationY) / mDpi * 2.54f;
                // As in the input fields, the bounds apply to the stored form.
                if (mXoff - xstart / mDpi * 2.54f < -1) {
                    mXoff = -1 + xstart / mDpi * 2.54f;
                } else if (mXoff - xstart / mDpi * 2.54f > 2) {
                    mXoff = 2 + xstart / mDpi * 2.54f;
                }
                if (mYoff - ystart / mDpi * 2.54f < -1) {
                    mYoff = -1 + ystart / mDpi * 2.54f;
                } else if (mYoff - ystart / mDpi * 2.54f > 4) {
                    mYoff = 4 + ystart / mDpi * 2.54f;
                }
                // The fields update on every move, while the costlier relayout below is throttled.
                updateNumbers(null);
                long now = System.currentTimeMillis();
                // Skipped updates are caught up by onGestureComplete, so the final position is
                // always laid out.
                if (now - lastupdate >= 200) {
                    lastupdate = now;
                    setMySize();
                }
            }
        }
            /**
             * Lays out the final state that the throttle may have skipped and shows save, so the
             * gesture's result can be stored.
             */
            private void onGestureComplete() {
                setMySize();
                final Button save=findViewById(R.id.saveButton);
                save.setVisibility(View.VISIBLE);
        }
    }
}
