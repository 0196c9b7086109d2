/*
 * Shows a tappable date field: a text view covering the whole view and an icon on the right edge,
 * laid out after each size change. setProperties__N fixes the date pattern and min/max limits, and
 * setTextValue__N and getTextValue__N convert between pattern-shaped text and the shared `date`. A
 * tap or pick__N opens SpDatePickerDialog, or MxDateSlider on very old platforms, built with the
 * current date and limits. A selection stores the new date, clears `firstShow` through the native
 * setFirstShow hook and fires event 14, and a cancel fires event 67. `format` is assigned only in
 * setProperties__N, so that call must come before any parsing or formatting.
 */
package io.prirevo.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.android.widgets.DateSlider.MxDateSlider;

import io.prirevo.android.ui.AutoFontSizeTextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An AbsoluteLayout hosting two children, `text` and `image`, created in the constructor and added
 * in onSizeChanged. The interface methods ending in __N set its look, geometry, events and value.
 */
public class SpDatePicker extends AbsoluteLayout implements AndroidUI.WithEvents, AndroidUI.WithBackground,
        AndroidUI.WithTextString, AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithBitmap,
        AndroidUI.WithForeground, AndroidUI.WithAnimatable, AndroidUI.WithEffects,
        AndroidUI.WithAccessibilityIdentifier {

    /**
     * One shared instance for all pickers; createEventHandler and enableTouch return the handler
     * that is kept in `jniEvents`.
     */
    private static AndroidUI androidUi = new AndroidUI();

    /**
     * Tells the native object identified by objectRef whether the placeholder is still shown.
     * Called from setProperties__N and again after every confirmed selection with false.
     */
    public static native void setFirstShow(long objectRef, boolean firstShow);

    /**
     * Stays 0 until setNativeObjectRef__N runs, so any earlier setFirstShow call passes 0.
     */
    private long objectRef;
    private SpratAndroidActivity spratActivity;
    private AutoFontSizeTextView text;
    private ImageView image;

    private Date currentDate;
    /**
     * Alpha from the last setImages__N call that changed the image path.
     */
    private float aplha;
    /**
     * Path of the last normal image handled by setImages__N. It is compared to skip reloading the
     * same image, and read by onSizeChanged to size the icon.
     */
    private String showingPath;

    /**
     * onTouchEvent opens the picker only while both this flag and touchEnable are true.
     */
    private boolean parentTouchEnable;
    private boolean touchEnable;

    /**
     * Upper-limit parts, with -1 meaning not set. The month is zero-based, as Calendar.MONTH is.
     * setMinMaxDates fills these and showPicker reads them.
     */
    private int max_day;
    private int max_month;
    private int max_year;

    /**
     * Lower-limit parts, following the same -1 and zero-based-month rules as the max_ fields.
     */
    private int min_day;
    private int min_month;
    private int min_year;

    /**
     * Pattern of uppercase D, M and Y letters plus literal characters, for example "DD.MM.YYYY".
     * It is null until setProperties__N runs.
     */
    private String format;
    private String iconPath;
    private String minDate;
    private String maxDate;
    private DatePickerDialog picker;
    /**
     * While true, the text view keeps the placeholder, and setTextValue__N and setDate change only
     * `date`.
     */
    private boolean firstShow = true;
    private AndroidUI.EventNativeBridge jniEvents;
    /**
     * Native reference used for both the selection event 14 and the cancel event 67. It stays 0
     * unless enableEvent__N receives type 14.
     */
    private long eventJniRef;
    /**
     * False only for the default "DD.MM.YYYY" pattern. When true, the dialog shows just the
     * spinner and hides its missing columns.
     */
    boolean isFormatted;
    /**
     * Passed to the dialog: 0 and 1 show the calendar-style picker, 2 shows the spinner, and 0
     * also adds the spinner before Lollipop.
     */
    private int displayMode = 0;

    /**
     * Must run before setProperties__N so that its setFirstShow call targets the real native
     * object.
     */
    public void setNativeObjectRef__N(long objRef) {
        objectRef = objRef;
    }

    /**
     * The children are created here but only attached once onSizeChanged runs, so nothing is drawn
     * before the first layout pass.
     */
    public SpDatePicker(final SpratAndroidActivity spratActivity) {
        super(spratActivity);

        this.spratActivity = spratActivity;

        objectRef = 0;
        // Starts as the current moment, so a picker opened before any value is set opens at today.
        date = new Date();
        text = new AutoFontSizeTextView(spratActivity);
        image = new ImageView(spratActivity);

        // Removing the state list animator stops the framework from animating elevation or
        // translation on press for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStateListAnimator(null);
        }

    }

    /**
     * Stored only, and read when showPicker builds the next dialog.
     */
    public void setDisplayMode__N(int mode) {
        displayMode = mode;
    }

    /**
     * Normalises the pattern, resets and re-parses the limits, stores the icon path and firstShow
     * flag, reports firstShow to native code and shows the placeholder. For example, "dd/mm/yyyy"
     * with minDate "01/02/2020" gives format "DD/MM/YYYY" and min 2020, month 1, day 1.
     */
    public void setProperties__N(String placeHolder, String format, String minDate, String maxDate,
            String iconPath, boolean firstShow) {
        // The default check runs on the raw string before lowercase letters are folded. So
        // "dd.mm.yyyy" sets isFormatted to true even though it becomes "DD.MM.YYYY".
        if (format != null && format.length() != 0) {
            if (format.equals("DD.MM.YYYY")) {
                isFormatted = false;
            } else
                isFormatted = true;
        } else {
            format = "DD.MM.YYYY";
            isFormatted = false;
        }

        // Only d, m and y are uppercased; every other character is kept, so "yyyy-mm-dd" becomes
        // "YYYY-MM-DD".
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            switch (c) {
                case 'd':
                    c = 'D';
                    break;
                case 'm':
                    c = 'M';
                    break;
                case 'y':
                    c = 'Y';
                    break;
            }
            buf.append(c);
        }
        format = buf.toString();

        // Reset before parsing so that limits from an earlier call do not survive when the new
        // minDate or maxDate is null or blank.
        min_day = -1;
        min_month = -1;
        min_year = -1;
        max_day = -1;
        max_month = -1;
        max_year = -1;
        // `format` must be stored before setMinMaxDates, which reads the field to decide which
        // digit group is the day, month or year.
        this.format = format;
        this.minDate = minDate;
        this.maxDate = maxDate;

        setMinMaxDates(this.minDate, true);
        setMinMaxDates(this.maxDate, false);

        this.iconPath = iconPath;
        this.firstShow = firstShow;

        setFirstShow(objectRef, firstShow);

        // The placeholder is written only while firstShow is true; otherwise the current text is
        // left as it is.
        if (placeHolder != null) {
            if (firstShow) {
                this.text.setText(placeHolder);
            }

        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Child layout is deferred to the UI thread and then by a further 100 ms. The new width w is
     * captured for positioning the icon.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        spratActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                SpDatePicker.this.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Icon size comes from the bitmap at showingPath. With no bitmap, the icon
                        // gets zero size and sits at x = w.
                        Bitmap b = spratActivity.getBitmap(showingPath);
                        int bitmapWidth = 0, bitmapHeight = 0;
                        if (b != null) {
                            bitmapWidth = b.getWidth();
                            bitmapHeight = b.getHeight();
                        }
                        // Fresh view ids are taken from the activity on every size change.
                        text.setId(spratActivity.getNewViewId());
                        image.setId(spratActivity.getNewViewId());
                        AbsoluteLayout.LayoutParams l = new AbsoluteLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);

                        // The icon is centred on the layout params height rather than on the h
                        // argument. For example, height 60 with a 20-pixel icon puts it at y = 20.
                        AbsoluteLayout.LayoutParams parentLay = (AbsoluteLayout.LayoutParams) getLayoutParams();

                        // Icon is placed at the right edge, vertically centered
                        AbsoluteLayout.LayoutParams l1 = new AbsoluteLayout.LayoutParams(
                                bitmapWidth, bitmapHeight, w - bitmapWidth,
                                (parentLay.height - bitmapHeight) / 2);

                        // The text view always fills the whole layout, and the icon is drawn over
                        // its right end.
                        text.setLayoutParams(l);
                        image.setLayoutParams(l1);

                        // addView throws if the child already has a parent, so each child is added
                        // only on the first resize.
                        if (text.getParent() == null)
                            addView(text);
                        if (image.getParent() == null)
                            addView(image);
                    }
                }, 100);
            }
        });

    }

    /**
     * Only the normal image path is applied; the active, pressed and disabled paths and `force` do
     * not change the view.
     */
    @Override
    public void setImages__N(final float alpha, final int drawMode, final int drawPosition,
            final String normal, final String active, final String pressed,
            final String disabled, boolean force, final int repeatBoxContainedRowIndex) {

        SpratAndroidActivity.runUiOperation(new Runnable() {

            @Override
            public void run() {

                // eq also treats two nulls as equal, so repeating a call with the same path costs
                // nothing.
                if (!eq(showingPath, normal)) {
                    aplha = alpha;
                    Bitmap bitmap = spratActivity.getBitmap(normal);
                    // The missing path is still recorded, so later calls with the same path skip
                    // the lookup, and onSizeChanged then gives the icon zero size.
                    if (bitmap == null) {
                        showingPath = normal;
                    } else {
                        // Scales the icon width so that its height matches the view height,
                        // keeping the aspect ratio. For example, a 40x20 bitmap in a 60-pixel-high
                        // view gives 40*60/20 = 120. Before layout, getHeight() is 0, so w is 0.
                        int w = bitmap.getWidth() * (getHeight()) / bitmap.getHeight();

                        BitmapDrawable b = AndroidUI.createDrawable(spratActivity.getResources(),
                                alpha, 2, drawPosition, bitmap);

                        image.setImageDrawable(b);
                        // The params are null until onSizeChanged has attached them. Only the
                        // width changes here; x stays at w minus the bitmap width from the last
                        // layout.
                        if (image.getLayoutParams() != null) {
                            AbsoluteLayout.LayoutParams lay = (AbsoluteLayout.LayoutParams) image
                                    .getLayoutParams();
                            lay.width = w;
                            image.setLayoutParams(lay);
                        }
                        image.setScaleType(ImageView.ScaleType.FIT_XY);

                        showingPath = normal;
                    }
                }

            }
        });

    }

    /**
     * Text is always single-line and never struck through, whatever multiLine and strikeThrough
     * say. Bold, italic and underline are applied again through setTextStyle after the foreground.
     */
    @Override
    public void setForeground__N(String fontName, String fontFamilyName, int color,
            int pressedColor, int textAlignH, int textAlignV, float fontSize, float fontSizeMin,
            boolean multiLine, boolean showScrollBar, boolean autoLink, boolean autoAdjustFontSize,
            boolean bold, boolean italic, boolean underlined, float alpha, boolean strikeThrough) {

        Typeface tf = spratActivity.getFont(fontName, fontFamilyName, italic, bold);
        AndroidUI.setForeground(text, tf, color, pressedColor, textAlignH, textAlignV, fontSize,
                fontSizeMin, false, showScrollBar, autoLink, autoAdjustFontSize, underlined, alpha,
                false);
        AndroidUI.setTextStyle(text, bold, italic, underlined);

    }

    /**
     * Null-safe string equality: true when both are null or when the contents match.
     */
    private static boolean eq(String s1, String s2) {
        return s1 == s2 || (s1 != null && s1.equals(s2));
    }

    /**
     * Splits sampleDate into up to three digit groups and assigns them to Y, M and D in the order
     * those letters first appear in `format`. For example, format "DD.MM.YYYY" with "05.03.2024"
     * gives day 5, month 2 (zero-based) and year 2024. Null or blank input leaves the parts at -1.
     */
    private void setMinMaxDates(String sampleDate, boolean isMin) {

        if (sampleDate != null) {
            if (sampleDate.trim().length() != 0) {
                String[] arr = new String[3];
                StringBuffer buf = new StringBuffer();
                int index = 0;
                for (int i = 0; i < sampleDate.length(); i++) {
                    char c = sampleDate.charAt(i);
                    if (Character.isDigit(c)) {
                        buf.append(c);
                    } else {
                        // A non-digit closes the open group. Runs of separators add nothing
                        // because buf is empty, and any groups after the third are dropped.
                        if (buf.length() > 0 && index < arr.length) {
                            arr[index] = buf.toString();
                            buf.delete(0, buf.length());
                            index++;
                        }
                    }
                    // The final group has no separator after it, so it is flushed when the last
                    // character is reached.
                    if (buf.length() > 0 && i == sampleDate.length() - 1 && index < arr.length) {
                        arr[index] = buf.toString();
                        buf.delete(0, buf.length());
                        index++;
                    }
                }

                // A missing group is marked "today" and resolves to the current value of the field
                // it is matched to. For example, "2030" with "DD.MM.YYYY" gives day 2030, and
                // today's month and year.
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] == null)
                        arr[i] = "today";
                }

                boolean year_append = false;
                boolean month_append = false;
                boolean day_append = false;
                index = 0;
                for (int i = 0; i < format.length(); i++) {
                    char c = format.charAt(i);

                    // Only the first Y of "YYYY" takes a group; the flag skips the rest. `index`
                    // advances in pattern order, not by letter.
                    if (c == 'Y' && !year_append) {
                        year_append = true;
                        if (index < arr.length) {
                            int year;
                            if (arr[index].equals("today")) {
                                year = Calendar.getInstance().get(Calendar.YEAR);
                            } else {
                                // A digit group beyond int range makes parseInt throw
                                // NumberFormatException, which leaves this method.
                                year = Integer.parseInt(arr[index]);
                            }
                            if (isMin) {
                                min_year = year;
                            } else {
                                max_year = year;
                            }
                            index++;
                        }
                    }
                    if (c == 'M' && !month_append) {
                        month_append = true;
                        if (index < arr.length) {
                            int month;
                            if (arr[index].equals("today")) {
                                month = Calendar.getInstance().get(Calendar.MONTH);
                            } else {
                                // Converted to zero-based; the "today" branch is already
                                // zero-based because Calendar.MONTH is.
                                month = Integer.parseInt(arr[index]) - 1;
                            }
                            if (isMin) {
                                min_month = month;
                            } else {
                                max_month = month;
                            }
                            index++;
                        }
                    }
                    if (c == 'D' && !day_append) {
                        day_append = true;
                        if (index < arr.length) {
                            int day;
                            if (arr[index].equals("today")) {
                                day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                            } else {
                                day = Integer.parseInt(arr[index]);
                            }
                            if (isMin) {
                                min_day = day;
                            } else {
                                max_day = day;
                            }
                            index++;
                        }
                    }
                }

            }
        }
    }

    /**
     * Parses the text with the same digit-group rules as setMinMaxDates, writes each part into
     * `date`, and rebuilds the text in pattern order with zero padding. For example, format
     * "YYYY-MM-DD" with "2024/3/7" sets March 7, 2024 and produces "2024-03-07".
     */
    @Override
    public void setTextValue__N(String text) {

        String[] arr = new String[3];
        StringBuffer buf = new StringBuffer();
        int index = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                buf.append(c);
            } else {
                if (buf.length() > 0 && index < arr.length) {
                    arr[index] = buf.toString();
                    buf.delete(0, buf.length());
                    index++;
                }
            }
            if (buf.length() > 0 && i == text.length() - 1 && index < arr.length) {
                arr[index] = buf.toString();
                buf.delete(0, buf.length());
                index++;
            }
        }

        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null)
                arr[i] = "today";
        }

        boolean year_append = false;
        boolean month_append = false;
        boolean day_append = false;
        // buf is emptied and reused to build the display string.
        buf.delete(0, buf.length());
        index = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);

            if (c == 'Y' && !year_append) {
                year_append = true;
                if (index < arr.length) {
                    int year;
                    if (arr[index].equals("today")) {
                        year = Calendar.getInstance().get(Calendar.YEAR);

                    } else {
                        year = Integer.parseInt(arr[index]);
                    }
                    try {
                        // java.util.Date counts years from 1900, so 2024 is stored as 124. If a
                        // setter throws, the current year, month or day is used instead.
                        date.setYear(year - 1900);
                    } catch (Exception e) {
                        date.setYear(Calendar.getInstance().get(Calendar.YEAR) - 1900);
                    }

                    // The year is padded to four digits, for example 987 becomes "0987". The
                    // padded string shows the parsed value, not what `date` holds after any
                    // fallback.
                    buf.append(zeroFilledString(year, 4));
                    index++;
                }
            }
            if (c == 'M' && !month_append) {
                month_append = true;
                if (index < arr.length) {
                    int month;
                    if (arr[index].equals("today")) {
                        month = Calendar.getInstance().get(Calendar.MONTH);

                    } else {
                        month = Integer.parseInt(arr[index]) - 1;
                    }
                    try {
                        date.setMonth(month);
                    } catch (Exception e) {
                        date.setMonth(Calendar.getInstance().get(Calendar.MONTH));
                    }
                    // Back to one-based for display, for example zero-based 2 becomes "03".
                    buf.append(zeroFilledString(month + 1, 2));
                    index++;
                }
            }
            if (c == 'D' && !day_append) {
                day_append = true;
                if (index < arr.length) {
                    int day;
                    if (arr[index].equals("today")) {
                        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

                    } else {
                        day = Integer.parseInt(arr[index]);
                    }
                    try {
                        date.setDate(day);
                    } catch (Exception e) {
                        date.setDate(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

                    }
                    buf.append(zeroFilledString(day, 2));
                    index++;
                }
            }
            // Literal characters are copied, and repeated letters after the first of their kind
            // add nothing. So "DD.MM.YYYY" yields "07.03.2024", with two digits for DD and four
            // for YYYY.
            if (c != 'Y' && c != 'M' && c != 'D') {
                buf.append(c);
            }
        }

        // While firstShow is true, `date` is updated but the placeholder stays on screen.
        if (!firstShow)

            AndroidUI.setTextValue(this.text, buf.toString());

    }

    /**
     * Left-pads the number with '0' until it has `column` characters; longer numbers are returned
     * unchanged. For example, 7 with width 2 gives "07".
     */
    private String zeroFilledString(int number, int column) {
        StringBuffer buf = new StringBuffer();
        buf.append(number);
        while (buf.length() < column) {
            buf.insert(0, '0');
        }
        return buf.toString();
    }

    /**
     * Renders `date` in the pattern with the same letter rules as setTextValue__N. For example,
     * March 7, 2024 with "MM/DD/YYYY" gives "03/07/2024".
     */
    @Override
    public String getTextValue__N() {

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        StringBuffer buf = new StringBuffer();
        boolean year_append = false;
        boolean month_append = false;
        boolean day_append = false;
        for (int i = 0; i < format.length(); i++) {
            char ch = format.charAt(i);
            if (ch == 'Y' && !year_append) {
                year_append = true;
                buf.append(zeroFilledString(c.get(Calendar.YEAR), 4));
            } else if (ch == 'D' && !day_append) {
                day_append = true;
                buf.append(zeroFilledString(c.get(Calendar.DAY_OF_MONTH), 2));
            } else if (ch == 'M' && !month_append) {
                month_append = true;
                buf.append(zeroFilledString(c.get(Calendar.MONTH) + 1, 2));
            }

            if (ch != 'Y' && ch != 'D' && ch != 'M') {
                buf.append(ch);
            }
        }

        String r = buf.toString();
        return r;
    }

    /**
     * A call with both width and height 0 is ignored, which leaves the earlier position in place.
     */
    @Override
    public void setPosition__N(int left, int top, int width, int height, int right, int bottom) {

        if (width != 0 || height != 0) {
            AndroidUI.setPosition(this, left, top, width, height, right, bottom);
        }
    }

    /**
     * `enabled` also replaces touchEnable; parentTouchEnable is left unchanged.
     */
    @Override
    public void setVisible__N(boolean visible, boolean enabled, boolean showOnTop) {
        touchEnable = enabled;
        AndroidUI.setVisible(this, visible, enabled, showOnTop);
    }

    @Override
    public void setElevation__N(float elevation) {
        AndroidUI.setElevation(this, elevation);
    }

    /**
     * Passing false to setRippleEffectEnabled turns the ripple off, putting the wrapped background
     * back before AndroidUI.resetZ runs.
     */
    @Override
    public void resetZ__N(float alpha) {
        setRippleEffectEnabled(this, false);
        AndroidUI.resetZ(this, alpha);
    }

    @Override
    public void setBackground__N(boolean transparent, float alpha, float roundedEdge,
            float strokeWidth, int normalFillColor, int normalStrokeColor, int activeFillColor,
            int activeStrokeColor, int horizontalPad, int verticalPad) {
        AndroidUI.setBackground(this, normalFillColor, normalStrokeColor, transparent, alpha,
                roundedEdge, strokeWidth, horizontalPad, verticalPad);

    }

    /**
     * Type 14 is not registered with AndroidUI; its reference is only kept for the fireEvent calls
     * after a selection or a cancel. All other types go through createEventHandler.
     */
    @Override
    public void enableEvent__N(long jniRef, int eventType) {
        if (eventType == 14) {
            this.eventJniRef = jniRef;
        } else {
            jniEvents = androidUi.createEventHandler(spratActivity, this, jniEvents, jniRef,
                    eventType);
        }
    }

    /**
     * Both flags are stored for onTouchEvent, and AndroidUI receives only their combination. The
     * combination also makes the field clickable, so that it takes the finger-down of a tap and
     * gets the finger-up that opens the picker.
     */
    @Override
    public void enableTouch__N(boolean touchEnable, boolean parentTouchEnable) {
        this.parentTouchEnable = parentTouchEnable;
        this.touchEnable = touchEnable;
        setClickable(touchEnable && parentTouchEnable);
        jniEvents = androidUi.enableTouch(this, jniEvents, touchEnable && parentTouchEnable);
    }

    /**
     * The picker opens on finger lift, and the event is still handed to the superclass. When touch
     * is disabled it returns false, so the event goes to views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEnable && parentTouchEnable) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showPicker(this.date);
            }
            return super.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Converts the stored limit parts into Calendars, with unset parts taking today's values, then
     * opens the picker for the platform. For example, with only max_year = 2030 set, the upper
     * limit becomes today's month and day in 2030 at 23:59:59.999.
     */
    private void showPicker(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);

        final Calendar maximumDateForDatePicker;
        if ((max_day != -1 || max_month != -1 || max_year != -1)) {
            Calendar i = Calendar.getInstance();
            boolean fail = false;

            // Any exception while setting a part discards the whole limit instead of keeping a
            // partly set one.
            if (max_year != -1) {
                try {
                    i.set(Calendar.YEAR, max_year);
                } catch (Exception e) {
                    fail = true;
                }
            }
            if (max_month != -1) {
                try {
                    i.set(Calendar.MONTH, max_month);
                } catch (Exception e) {
                    fail = true;
                }
            }
            if (max_day != -1) {
                try {
                    i.set(Calendar.DAY_OF_MONTH, max_day);
                } catch (Exception e) {
                    fail = true;
                }
            }
            if (fail) {
                maximumDateForDatePicker = null;
            } else {
                maximumDateForDatePicker = i;
                // The end of the day is used so that any selection on the max day compares as not
                // after the limit.
                maximumDateForDatePicker.set(Calendar.HOUR_OF_DAY, 23);
                maximumDateForDatePicker.set(Calendar.MINUTE, 59);
                maximumDateForDatePicker.set(Calendar.SECOND, 59);
                maximumDateForDatePicker.set(Calendar.MILLISECOND, 999);
            }
        } else {
            maximumDateForDatePicker = null;
        }

        final Calendar minimumDateForDatePicker;
        if ((min_day != -1 || min_month != -1 || min_year != -1)) {

            Calendar i = Calendar.getInstance();
            boolean fail = false;

            if (min_year != -1) {
                try {
                    i.set(Calendar.YEAR, min_year);
                } catch (Exception e) {
                    fail = true;
                }
            }
            if (min_month != -1) {
                try {
                    i.set(Calendar.MONTH, min_month);
                } catch (Exception e) {
                    fail = true;
                }
            }
            if (min_day != -1) {
                try {
                    i.set(Calendar.DAY_OF_MONTH, min_day);
                } catch (Exception e) {
                    fail = true;
                }
            }

            if (fail) {
                minimumDateForDatePicker = null;
            } else {
                minimumDateForDatePicker = i;
                // The start of the day is used so that any selection on the min day compares as
                // not before the limit.
                minimumDateForDatePicker.set(Calendar.HOUR_OF_DAY, 0);
                minimumDateForDatePicker.set(Calendar.MINUTE, 0);
                minimumDateForDatePicker.set(Calendar.SECOND, 0);
                minimumDateForDatePicker.set(Calendar.MILLISECOND, 0);
            }

        } else {
            minimumDateForDatePicker = null;
        }

        // Before Ice Cream Sandwich, MxDateSlider is used, and the selection is clamped to the
        // limits here in the listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MxDateSlider dateslider = new MxDateSlider(this.spratActivity, this.format,
                    new MxDateSlider.OnDateSetListener() {

                        @Override
                        public void onDateSet(MxDateSlider view, Calendar selectedDate) {
                            if (maximumDateForDatePicker != null
                                    && selectedDate.after(maximumDateForDatePicker)) {
                                selectedDate = maximumDateForDatePicker;
                            }
                            if (minimumDateForDatePicker != null
                                    && selectedDate.before(minimumDateForDatePicker)) {
                                selectedDate = minimumDateForDatePicker;
                            }
                            // firstShow must be cleared before setDate, otherwise setDate would
                            // leave the placeholder text in place.
                            firstShow = false;
                            setFirstShow(objectRef, firstShow);
                            setDate(selectedDate.getTime());

                            // eventJniRef is 0 unless enableEvent__N has registered type 14.
                            spratActivity.fireEvent(14, eventJniRef);
                        }
                    }, c, minimumDateForDatePicker, maximumDateForDatePicker, 1);
            dateslider.show();
        } else {
            SpDatePickerDialog dialog = new SpDatePickerDialog(this, spratActivity, c,
                    minimumDateForDatePicker, maximumDateForDatePicker, format, isFormatted,
                    displayMode, new SpDatePickerDialog.DateOnSelect() {

                        @Override
                        public void OnSelect(Calendar calendar) {
                            firstShow = false;
                            setFirstShow(objectRef, firstShow);
                            // The dialog has already called setDate with its own tracked date just
                            // before this callback, so this clamped calendar value is the one that
                            // remains.
                            setDate(calendar.getTime());
                            spratActivity.fireEvent(14, eventJniRef);
                        }

                        @Override
                        public void OnCancel() {
                            try {
                                // Cancel reports event 67, and any exception from firing it is
                                // ignored so the dialog still closes.
                                spratActivity.fireEvent(67, eventJniRef);
                            } catch (Exception e) {
                            }
                        }
                    });
            dialog.show();
        }
    }

    /**
     * The current selection. setTextValue__N changes this instance in place, and picker selections
     * replace it.
     */
    private Date date;

    /**
     * Returns the field itself rather than a copy, so callers share the instance that
     * setTextValue__N mutates.
     */
    public Date getDate() {
        return date;
    }

    /**
     * The text is re-rendered only once firstShow is false.
     */
    public void setDate(Date date) {
        this.date = date;
        if (!firstShow) {
            text.setText(getTextValue__N());
        }
    }

    /**
     * Opens the picker programmatically, without checking the touch flags.
     */
    public void pick__N() {

        showPicker(this.date);

    }

    /**
     * The whole view is animated through AndroidUI, with eventJniRef passed along for completion.
     */
    @Override
    public void animate__N(long uiObject, String property, String endValue, int ease, int duration,
            long eventJniRef) {
        AndroidUI.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
    }

    @Override
    public void revealAnimate__N(long uiObject, String property, int revealCenterX,
            int revealCenterY, int from, int to, long eventJniRef) {
        AndroidUI.revealAnimate(this, uiObject, property, revealCenterX, revealCenterY, from, to,
                eventJniRef);
    }

    /**
     * An AlertDialog holding a calendar-style and/or a spinner-style DatePicker. It keeps the two
     * in step through their listeners, tracks `currentDate`, and on OK clamps the chosen day to
     * the limits before calling DateOnSelect.
     */
    public static class SpDatePickerDialog extends AlertDialog {

        /**
         * OnSelect receives the clamped calendar after OK, and OnCancel runs when the negative
         * button is pressed.
         */
        public static interface DateOnSelect {
            public void OnSelect(java.util.Calendar calendar);

            public void OnCancel();
        }

        private SpDatePicker datePickerObj = null;

        private SpratAndroidActivity spratActivity;
        private DatePicker calendar;
        private DatePicker spinner;

        /**
         * A private copy of the starting date, also used as the working calendar `c` in the
         * constructor.
         */
        private Calendar mInitialTime;
        private Calendar maxDate;
        private Calendar minDate;
        DateOnSelect callback;

        private Date currentDate;

        private LinearLayout content;

        /**
         * The year last passed through spinnerOnDateChangedListener, -1 before the first change.
         */
        private int lastSetYear = -1;

        /**
         * Copies the limit and initial Calendars into new instances with the same time zone and
         * millis, so later changes to the caller's objects do not reach the dialog. initialTime
         * must not be null.
         */
        public SpDatePickerDialog(SpDatePicker datePicker, final SpratAndroidActivity sprat,
                Calendar initialTime, Calendar _minDate, Calendar _maxDate, final String format,
                final boolean isFormatted, final int mode, DateOnSelect callback) {

            super(sprat);

            datePickerObj = datePicker;

            this.callback = callback;

            maxDate = _maxDate;
            if (_maxDate != null) {
                maxDate = Calendar.getInstance(_maxDate.getTimeZone());
                maxDate.setTimeInMillis(_maxDate.getTimeInMillis());
            }

            minDate = _minDate;
            if (_minDate != null) {
                minDate = Calendar.getInstance(_minDate.getTimeZone());
                minDate.setTimeInMillis(_minDate.getTimeInMillis());
            }

            spratActivity = sprat;
            mInitialTime = Calendar.getInstance(initialTime.getTimeZone());
            mInitialTime.setTimeInMillis(initialTime.getTimeInMillis());
            // `c` is the same object as mInitialTime, so the add calls further down change it and
            // then restore it.
            final Calendar c = mInitialTime;

            content = new LinearLayout(sprat);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            content.setPadding(10, 10, 10, 10);

            // Starts from the view's current date and is replaced whenever a listener reports a
            // change.
            if (datePickerObj != null)
                currentDate = datePickerObj.getDate();
            setView(content);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // The calendar-style picker exists only for the default pattern. With a custom pattern
            // `calendar` stays null, and OK reads the spinner.
            if (!isFormatted) {
                calendar = new DatePicker(sprat);
                calendar.setFocusable(true);
                calendar.setSpinnersShown(false);
                // init runs only when the initial time lies strictly between the limits. Otherwise
                // the picker keeps its own default date and calendarOnDateChangedListener is never
                // registered.
                if (((minDate == null || (minDate.getTimeInMillis() < mInitialTime
                        .getTimeInMillis())) && (maxDate == null || (maxDate.getTimeInMillis() > mInitialTime
                                .getTimeInMillis())))) {
                    calendar.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH), calendarOnDateChangedListener);
                }
                // Uses the default locale's first day of the week, set through the CalendarView
                // before Lollipop.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    calendar.getCalendarView()
                            .setFirstDayOfWeek(
                                    Calendar.getInstance().getFirstDayOfWeek());
                } else {
                    calendar.setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
                }
                if (minDate != null) {
                    Calendar temp = Calendar.getInstance();
                    temp.setTimeInMillis(minDate.getTimeInMillis());
                    calendar.setMinDate(temp.getTimeInMillis());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Before Lollipop, the view is shown 24 months ahead and then moved back
                        // to the later of the initial date and the min date. The +24 and -24
                        // months leave mInitialTime unchanged.
                        c.add(Calendar.MONTH, 24);
                        calendar.getCalendarView().setDate(c.getTimeInMillis(), false, true);
                        c.add(Calendar.MONTH, -24);
                        if (c.getTimeInMillis() > minDate.getTimeInMillis()) {
                            calendar.getCalendarView().setDate(c.getTimeInMillis(), false, true);
                        } else {
                            calendar.getCalendarView().setDate(minDate.getTimeInMillis(), false,
                                    true);
                        }
                    } else {
                        calendar.setMinDate(minDate.getTimeInMillis());
                    }

                }
                // A max that is not after the min is ignored. The calendar's max is pushed
                // 10,000,000 ms (about 2.8 hours) past the 23:59:59.999 limit.
                if (maxDate != null && ((minDate == null || (minDate != null && maxDate
                        .getTimeInMillis() > minDate.getTimeInMillis())))) {
                    try {
                        Calendar temp = Calendar.getInstance();
                        temp.setTimeInMillis(maxDate.getTimeInMillis());
                        calendar.setMaxDate(temp.getTimeInMillis() + 10000000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Mode 0 or 1 shows the calendar; in mode 2 it is created but not added.
                if (mode == 0 || mode == 1)
                    content.addView(calendar, p);
            }

            // The spinner is always created because OK falls back to its values when the calendar
            // is missing or not in use.
            spinner = new DatePicker(sprat);
            spinner.setFocusable(true);
            // Hiding its calendar view leaves only the day, month and year columns.
            spinner.setCalendarViewShown(false);
            spinner.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                    spinnerOnDateChangedListener);
            if (minDate != null) {
                spinner.setMinDate(minDate.getTimeInMillis());
            }
            if (maxDate != null && ((minDate == null || (minDate != null && maxDate
                    .getTimeInMillis() > minDate.getTimeInMillis())))) {
                try {
                    spinner.setMaxDate(maxDate.getTimeInMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Mode 2 or a missing calendar shows the spinner, and mode 0 before Lollipop shows it
            // below the calendar.
            if (mode == 2 || calendar == null
                    || (mode == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
                content.addView(spinner, p);
            }
            if (isFormatted) {
                setFormat(format);
            }

            // Button labels come from the app's language strings first, then the platform's ok and
            // cancel strings, then English literals.
            String ok_str = SpratAndroidActivity.getLangString("ok");
            String cancel_str = SpratAndroidActivity.getLangString("cancel");

            if (ok_str == null) {
                try {
                    ok_str = sprat.getResources().getString(android.R.string.ok);
                } catch (Exception e) {
                }
            }

            if (cancel_str == null) {
                try {
                    cancel_str = sprat.getResources().getString(android.R.string.cancel);
                } catch (Exception e) {
                }
            }

            if (ok_str == null)
                ok_str = "OK";
            if (cancel_str == null)
                cancel_str = "Cancel";

            // OnCancel runs before the dialog is dismissed.
            setButton(BUTTON_NEGATIVE, cancel_str, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null)
                        callback.OnCancel();
                    dismiss();
                }
            });

            setButton(BUTTON_POSITIVE, ok_str, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Dismissed first, and any exception while reading the pickers is only
                    // printed, so the dialog never stays open.
                    dismiss();

                    try {

                        Calendar c = Calendar.getInstance();
                        // Reads the spinner by default. The calendar overrides it in modes 0 and 1
                        // whenever it exists, so in mode 2 the hidden calendar is ignored.
                        int dayOfMonth = spinner.getDayOfMonth();
                        int year = spinner.getYear();
                        int monthOfYear = spinner.getMonth();

                        if (calendar != null
                                && (mode == 0 || mode == 1)) {
                            year = calendar.getYear();
                            monthOfYear = calendar.getMonth();
                            dayOfMonth = calendar.getDayOfMonth();
                        }

                        // getInstance keeps the current time of day. Against min at 00:00 and max
                        // at 23:59:59.999, this makes the clamp a comparison of days.
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // Out-of-range picks snap to the nearest limit, for example a day before
                        // min becomes min at 00:00:00.000.
                        if (minDate != null && (c.getTimeInMillis() < minDate.getTimeInMillis())) {
                            c.setTime(minDate.getTime());
                        } else if (maxDate != null
                                && (c.getTimeInMillis() > maxDate.getTimeInMillis())) {
                            c.setTime(maxDate.getTime());
                        }

                        // Stores the listener-tracked date in the view before the callback runs;
                        // OnSelect then replaces it with the clamped value.
                        if (datePickerObj != null)
                            datePickerObj.setDate(currentDate);

                        if (callback != null) {
                            callback.OnSelect(c);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        // Hides the spinner columns that the format does not contain
        private void setFormat(String format) {

            // Reads private fields declared on the spinner's runtime class. If a field is not
            // declared there, the exception ends the method and any later columns stay visible;
            // columns are handled in day, month, year order.
            try {
                Class<? extends DatePicker> sClass = spinner.getClass();

                if (!format.contains("D")) {
                    Field field = sClass.getDeclaredField("mDaySpinner");
                    field.setAccessible(true);
                    Object myDaySpinner = new Object();

                    myDaySpinner = field.get(spinner);
                    ((View) myDaySpinner).setVisibility(View.GONE);

                }
                if (!format.contains("M")) {
                    Field field = sClass.getDeclaredField("mMonthSpinner");
                    field.setAccessible(true);
                    Object myMonthSpinner = new Object();

                    myMonthSpinner = field.get(spinner);
                    ((View) myMonthSpinner).setVisibility(View.GONE);

                }
                if (!format.contains("Y")) {
                    Field field = sClass.getDeclaredField("mYearSpinner");
                    field.setAccessible(true);
                    Object myYearSpinner = new Object();
                    myYearSpinner = field.get(spinner);
                    ((View) myYearSpinner).setVisibility(View.GONE);

                }

            } catch (Exception e) {
            }
        }

        /**
         * For years 2036 and later, rewrites the header label as the month name in the default
         * locale plus the year, for example "March 2040". The outer loop keeps scanning, so the
         * label used is the first TextView inside the last child ViewGroup that has one.
         */
        private void adjustDateLabel(Calendar date) {
            int year = date.get(Calendar.YEAR);
            if (year >= 2036) {
                TextView dateLabel = null;
                int children = 0;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    children = calendar.getCalendarView().getChildCount();
                } else {
                    children = calendar.getChildCount();
                }

                for (int i = 0; i < children; i++) {
                    View v = null;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        v = calendar.getCalendarView().getChildAt(i);
                    } else {
                        v = calendar.getChildAt(i);
                    }
                    if (v != null && v instanceof ViewGroup) {
                        ViewGroup layout = (ViewGroup) v;
                        for (int j = 0; j < layout.getChildCount(); j++) {
                            if (layout.getChildAt(j) instanceof TextView) {
                                dateLabel = (TextView) layout.getChildAt(j);
                                break;
                            }
                        }
                    }
                }

                if (dateLabel != null) {
                    String dateText = date.getDisplayName(Calendar.MONTH,
                            Calendar.LONG, Locale.getDefault())
                            + " " + year;
                    dateLabel.setText(dateText);
                }
            }
        }

        /**
         * Copies spinner changes into the calendar picker, fixes its header, and records the date.
         * When there is no calendar, currentDate keeps the view's date.
         */
        DatePicker.OnDateChangedListener spinnerOnDateChangedListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                Calendar c = Calendar.getInstance();

                try {
                    boolean shouldAnimate = true;

                    if (lastSetYear != year)
                        shouldAnimate = true;

                    if (calendar != null) {
                        lastSetYear = year;
                        view.clearAnimation();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Moves the calendar picker to the same day so that both views agree when
                        // OK reads them.
                        calendar.updateDate(year, monthOfYear, dayOfMonth);
                        
                        adjustDateLabel(c);
                        
                        if (datePickerObj != null) {
                            currentDate = new Date(c.getTimeInMillis());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        /**
         * Mirrors calendar changes into the spinner only before Lollipop. On later versions it
         * changes neither the spinner nor currentDate.
         */
        DatePicker.OnDateChangedListener calendarOnDateChangedListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                Calendar c = Calendar.getInstance();

                try {
                    if (spinner != null) {
                        view.clearAnimation();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            spinner.getCalendarView().setDate(c.getTimeInMillis(), true, true);
                            adjustDateLabel(c);
                            if (datePickerObj != null) {
                                currentDate = new Date(c.getTimeInMillis());
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * Stores the colour; it is applied when the next ripple drawable is built by
     * setRippleEffectEnabled.
     */
    @Override
    public void setRippleEffectColor__N(int color) {
        setRippleEffectColor(color);
    }

    @Override
    public void setRippleEffectEnabled__N(boolean enabled) {
        setRippleEffectEnabled(this, enabled);

    }

    @Override
    public void setRippleEffectMask__N(String mask) {
        setRippleEffectMask(mask);
    }

    /**
     * Ripple state shared by the three setRipple methods. Colour and mask are used only when a new
     * RippleDrawable is created.
     */
    private Drawable rippleDrawable = null;
    private ColorStateList rippleColorState = null;
    private Drawable rippleMask = null;
    private Drawable rippleContent = null;

    /**
     * For example, 0x00112233 becomes 0xFF332211. Only Lollipop and later store anything.
     */
    void setRippleEffectColor(int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Full opacity, with the red and blue channels swapped
            int alphaValue = 0xFF;
            alphaValue <<= 24;
            int redChannel = (color & 0x00FF0000) >> 16;
            int blueChannel = (color & 0x000000FF) << 16;
            int greenChannel = color & 0x0000FF00;

            int colorWitChannels = alphaValue | redChannel | blueChannel | greenChannel;

            // A single enabled state, so the list carries one colour.
            int[][] states = new int[][] { new int[] { android.R.attr.state_enabled } };

            int[] colors = new int[] { colorWitChannels };

            this.rippleColorState = new ColorStateList(states, colors);
        }
    }

    /**
     * Enabling wraps the current background as the ripple's content and installs it on the UI
     * thread. Disabling puts that background back while the ripple is still installed.
     */
    void setRippleEffectEnabled(final View v, boolean enabled)

    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable list = v.getBackground();

            // A new ripple is built when none exists, when there is no background, or when the
            // background is no longer the last ripple. Calling it again while the ripple is
            // already the background changes nothing.
            if (enabled && (this.rippleDrawable == null || list == null ||
                    (list != null && this.rippleDrawable != null &&
                            !list.equals(this.rippleDrawable)))) {
                if (this.rippleColorState == null) {
                    int[][] states = new int[][] { new int[] { android.R.attr.state_enabled } };

                    // -1 is 0xFFFFFFFF, opaque white, used when no colour has been set.
                    int[] colors = new int[] { -1 };

                    this.rippleColorState = new ColorStateList(states, colors);
                }

                this.rippleDrawable = new RippleDrawable(this.rippleColorState, list,
                        this.rippleMask);
                this.rippleContent = list;

                // The background is set on the UI thread, and the Runnable reads the
                // rippleDrawable field when it runs.
                SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {

                    public void run() {
                        v.setBackground(rippleDrawable);
                        v.setClickable(true);
                    }

                });
            } else if (!enabled && this.rippleDrawable != null) {
                androidUi.removeRipple(v, this.rippleDrawable, this.rippleContent);
            }

        }

    }

    /**
     * Null clears the mask. Temporary downloaded paths and emulator runs load a bitmap through the
     * activity. Otherwise the name before the first dot, lowercased, is looked up as a drawable
     * resource, for example "Mask.Icon.PNG" becomes "mask". A failed lookup keeps the earlier
     * mask.
     */
    void setRippleEffectMask(String mask) {
        if (mask == null) {
            this.rippleMask = null;
        } else {
            boolean fromNetwork = false;
            if (mask.startsWith("temp_adwnMx_")) {
                fromNetwork = true;
            }
            // isemulator routes every mask through getBitmap, as with downloaded files.
            if (fromNetwork || SpratAndroidActivity.getInstance().isemulator) {

                Bitmap iconBitmap = SpratAndroidActivity.getInstance().getBitmap(mask);

                if (iconBitmap != null) {
                    this.rippleMask = new BitmapDrawable(iconBitmap);
                }
            } else {
                if (mask.length() > 0) {

                    if (mask.contains(".")) {
                        mask = mask.substring(0, mask.indexOf('.'));
                    }
                    mask = mask.toLowerCase();
                    Context context = SpratAndroidActivity.getInstance();
                    int id = context.getResources().getIdentifier(mask, "drawable",
                            context.getPackageName());
                    if (id != 0) {
                        this.rippleMask = SpratAndroidActivity.getInstance().getResources()
                                .getDrawable(id);
                    }
                }
            }

        }
    }

    /**
     * Gestures are accepted and ignored; pinch always reports false.
     */
    @Override
    public void addGesture__N(String gestureId, String type, String direction,
            int requiredTouches, int requiredTaps) {
    }

    @Override
    public void removeGesture__N(String gestureId) {
    }

    @Override
    public boolean isPinchEnabled() {
        return false;
    }

    @Override
    public void setPinchEnabled(boolean value) {
    }

    /**
     * getIdentifier returns 0 for an unknown name, so the view id then becomes 0.
     */
    @Override
    public void setAccessibilityIdentifier__N(String id) {
        this.setId(getResources().getIdentifier(id, "id", spratActivity.getPackageName()));
    }

    @Override
    public void setHtmlTextValue__N(String text) {
    }

    /**
     * Reports only this view's flag, not parentTouchEnable.
     */
    @Override
    public boolean getTouchEnabled() {
        return touchEnable;
    }

}
