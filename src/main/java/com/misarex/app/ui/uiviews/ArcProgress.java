/*
 * Draws a circular progress gauge: a background arc of arcAngle degrees centred on the top of the
 * view, a finished arc whose sweep is progress / max of that angle, and the progress number with a
 * suffix in the middle. Colours, sizes and range come from styled attributes read once in the
 * constructor, and every invalidate() rebuilds the paints from the current fields before
 * redrawing. onMeasure sets the arc bounds that onDraw uses. On each pass onDraw picks colours and
 * sweep gradients from progress, the alarm level, the inverted flag and the error flag. Size,
 * colours, range, progress and suffix are kept across recreation in a Bundle.
 */
package com.misarex.app.ui.uiviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import app.notify.StyleableAttrs;

import misarex.com.machremote.R;

public class ArcProgress extends View {

    private int finishedColor;
    private int finishedEndColor;
    private int errorColor;
    private int unfinishedColor;
    private int textColor;

    protected Paint textPaint;
    private Paint unfinishedPaint;
    private Paint finishedPaint;
    /**
     * Rectangle the arcs are drawn in. It is set only in onMeasure, so it stays empty until the
     * first measure pass.
     */
    private RectF arcBounds = new RectF();
    /**
     * Reused on every draw: onDraw resets it, then rotates the sweep gradients so their colour
     * seam lines up with the arcs.
     */
    private Matrix gradientMatrix;
    private Shader finishedGradient;
    private Shader unfinishedGradient;

    private float textSize;
    private float arcAngle;
    private int max;
    private int progress = 0;
    /**
     * -1 means no alarm level; any other value turns on the alarm colouring in onDraw.
     */
    private int alarmLevel = -1;
    private boolean invertedGradient = false;
    /**
     * When set, onDraw paints everything in the unfinished colour and shows "?" instead of the
     * number.
     */
    private boolean error = false;
    private float suffixTextSize;
    private String suffixText = "%";
    private final String defaultSuffix;
    private float strokeWidth;

    /**
     * Field initializers run after the View constructor, so getResources() is usable here. The
     * defaults below apply when an attribute is absent.
     */
    private Resources resources = getResources();
    private final int defaultFinishedColor = resources.getColor(R.color.colorAccent_SA);
    private final int defaultFinishedEndColor = resources.getColor(R.color.colorAccent_SA);
    private final int defaultUnfinishedColor = resources.getColor(R.color.colorAccent_SA);
    private final int defaultErrorColor = resources.getColor(R.color.arc_progress_error_color);
    private final int defaultTextColor = resources.getColor(R.color.colorAccent_SA);
    private float defaultTextSize = UiMessages.spToPx(18f);
    private final int defaultMinSize = (int) UiMessages.dpToPx(100f);
    private final float defaultSuffixTextSize = UiMessages.spToPx(18f);
    private final float defaultStrokeWidth = UiMessages.dpToPx(2f);

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.defaultSuffix = "%";

        // The indices read in readAttributes are positions in StyleableAttrs.drawerAttrs, so that
        // array's order must match them.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.drawerAttrs, defStyleAttr, 0);
        this.readAttributes(attributes);
        attributes.recycle();

        // This is needed even though setMax and setProgress in readAttributes already call
        // invalidate(), which runs initPaints. Those calls happen before strokeWidth and the
        // suffix values are read, so the paints are rebuilt here with every field set.
        this.initPaints();
    }

    private void updateFinishedGradient(int startColor, int endColor) {
        // The centre comes from the measured size, which is zero before the first measure pass;
        // onDraw rebuilds this gradient on every draw.
        this.finishedGradient = new SweepGradient(this.getMeasuredWidth() / 2f, this.getMeasuredHeight() / 2f, startColor, endColor);
    }

    private void updateUnfinishedGradient(int startColor, int endColor) {
        this.unfinishedGradient = new SweepGradient(this.getMeasuredWidth() / 2f, this.getMeasuredHeight() / 2f, startColor, endColor);
    }

    /**
     * Reads each value by its index in the attribute set and falls back to the default fields;
     * arcAngle defaults to 270, max to 100 and progress to 0. setMax runs before setProgress so
     * that the wrap check in setProgress sees the new maximum. An empty or missing suffix falls
     * back to "%".
     */
    protected void readAttributes(TypedArray attributes) {
        this.errorColor = attributes.getColor(1, defaultErrorColor);
        this.finishedColor = attributes.getColor(2, defaultFinishedColor);
        this.finishedEndColor = attributes.getColor(3, defaultFinishedEndColor);
        this.unfinishedColor = attributes.getColor(11, defaultUnfinishedColor);
        this.textColor = attributes.getColor(9, defaultTextColor);
        this.textSize = attributes.getDimension(10, defaultTextSize);
        this.arcAngle = attributes.getFloat(0, 270);
        this.setMax(attributes.getInt(4, 100));
        this.setProgress(attributes.getInt(5, 0));
        this.strokeWidth = attributes.getDimension(6, defaultStrokeWidth);
        this.suffixTextSize = attributes.getDimension(8, defaultSuffixTextSize);
        this.suffixText = TextUtils.isEmpty(attributes.getString(7)) ? defaultSuffix : attributes.getString(7);
    }

    /**
     * Recreates all three paints and both gradients from the current fields. invalidate() calls
     * this on every redraw request, so field changes reach the paints without extra calls. Both
     * stroke paints use round caps, so each arc end extends by half the stroke width.
     */
    protected void initPaints() {
        this.textPaint = new TextPaint();
        this.textPaint.setColor(this.textColor);
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setAntiAlias(true);

        this.unfinishedPaint = new Paint();
        this.unfinishedPaint.setColor(this.defaultUnfinishedColor);
        this.unfinishedPaint.setAntiAlias(true);
        this.unfinishedPaint.setStrokeWidth(this.strokeWidth);
        this.unfinishedPaint.setStyle(Paint.Style.STROKE);
        this.unfinishedPaint.setStrokeCap(Paint.Cap.ROUND);

        this.finishedPaint = new Paint();
        this.finishedPaint.setAntiAlias(true);
        this.finishedPaint.setStrokeWidth(this.strokeWidth);
        this.finishedPaint.setStyle(Paint.Style.STROKE);
        this.finishedPaint.setStrokeCap(Paint.Cap.ROUND);

        this.gradientMatrix = new Matrix();
        this.unfinishedGradient = new SweepGradient(this.getMeasuredWidth() / 2f, this.getMeasuredHeight() / 2f, this.unfinishedColor, this.errorColor);
        this.finishedGradient = new SweepGradient(this.getMeasuredWidth() / 2f, this.getMeasuredHeight() / 2f, this.finishedColor, this.finishedEndColor);
    }

    public float getArcAngle() {
        return arcAngle;
    }

    public int getFinishedStrokeColor() {
        return finishedColor;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getSuffixText() {
        return suffixText;
    }

    public float getSuffixTextSize() {
        return suffixTextSize;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return defaultMinSize;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return defaultMinSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getUnfinishedStrokeColor() {
        return unfinishedColor;
    }

    /**
     * Each redraw request first rebuilds the paints. This is how setters that change a field and
     * then call invalidate() take effect.
     */
    @Override
    public void invalidate() {
        this.initPaints();
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc is centred on 270°, the top in canvas angles. With arcAngle 270 it starts at
        // 135° (lower left) and runs clockwise to 405° (lower right).
        float startAngle = 270 - this.arcAngle / 2f;
        // Example: progress 50, max 100 and arcAngle 270 give a sweep of 135°.
        final float sweepAngle = (float) this.progress / (float) this.getMax() * arcAngle;
        // At zero progress the finished arc has zero length and starts at 0.01° instead of at
        // startAngle.
        final float startByProgress = (this.progress == 0) ? 0.01f : startAngle;

        boolean useGradient = false;
        int progressColor = this.unfinishedColor;
        // Despite their names, setFinishedEndColor starts as finishedColor and setFinishedColor as
        // finishedEndColor. updateFinishedGradient below takes them in that order, so by default
        // the gradient runs from finishedColor to finishedEndColor.
        int setFinishedEndColor = this.finishedColor;
        int setFinishedColor = this.finishedEndColor;
        // with an alarm level set, an inverted arc marks values from the level up, otherwise values up to it
        if (this.alarmLevel != -1) {
            if (invertedGradient) {
                // Compares against the literal 100. At that progress the finished arc is drawn
                // solid in the error colour.
                if (this.progress == 100) {
                    setFinishedColor = this.errorColor;
                    setFinishedEndColor = this.errorColor;
                } else if (this.progress >= this.alarmLevel) {
                    // From the alarm level up, the finished gradient runs from the unfinished
                    // colour to the error colour.
                    setFinishedColor = this.errorColor;
                    setFinishedEndColor = progressColor;
                }
            } else {
                // At zero progress the whole background arc takes the error colour.
                if (this.progress == 0) {
                    progressColor = this.errorColor;
                } else if (this.progress <= this.alarmLevel) {
                    useGradient = true;
                }
            }
        }
        // The shader and the matrix are cleared on every draw because both are reused across
        // passes.
        this.finishedPaint.setShader(null);
        this.gradientMatrix.reset();
        // The error state overrides every alarm choice made above.
        if (error){
            progressColor = unfinishedColor;
            setFinishedEndColor = unfinishedColor;
            setFinishedColor = unfinishedColor;
            useGradient = false;
        }
        this.unfinishedPaint.setColor(progressColor);
        // The background arc is drawn every time and spans the full arcAngle from startAngle.
        canvas.drawArc(this.arcBounds, startAngle, this.arcAngle, false, this.unfinishedPaint);

        if (useGradient) {
            // Starts the fading arc where the finished sweep ends, taking 135° as the start, which
            // equals startAngle only when arcAngle is 270. Example: a sweep of 54 gives rotAngle
            // 189 and a fading sweep of 405 − 189 = 216°, ending at the arc's end.
            float rotAngle = 135f + sweepAngle;
            // Turns the gradient's seam to 5° before the fading arc's start, so the arc runs from
            // the unfinished colour towards the error colour.
            this.gradientMatrix.preRotate(rotAngle - 5, this.getMeasuredWidth() / 2f, this.getMeasuredHeight() / 2f);
            updateUnfinishedGradient(progressColor, this.errorColor);
            this.unfinishedGradient.setLocalMatrix(this.gradientMatrix);
            this.finishedPaint.setShader(this.unfinishedGradient);
            canvas.drawArc(this.arcBounds, rotAngle, 405 - rotAngle, false, this.finishedPaint);
        }

        // preRotate adds to any rotation already in the matrix, so after the fading arc the
        // finished gradient is turned by both angles. Without the fading arc, startByProgress 135
        // puts the seam at 90°, 45° before the arc starts, so a full 270° arc covers gradient
        // positions 0.125 to 0.875.
        this.gradientMatrix.preRotate(startByProgress - 45, this.getMeasuredWidth() / 2f, this.getMeasuredHeight() / 2f);
        updateFinishedGradient(setFinishedEndColor, setFinishedColor);
        this.finishedGradient.setLocalMatrix(this.gradientMatrix);
        this.finishedPaint.setShader(this.finishedGradient);
        canvas.drawArc(this.arcBounds, startByProgress, sweepAngle, false, this.finishedPaint);

        String text = String.valueOf(this.getProgress());
        String suffix = this.suffixText;
        if (error){
            text = "?";
        }
        if (!TextUtils.isEmpty(text)) {
            this.textPaint.setColor(this.textColor);
            this.textPaint.setTextSize(this.textSize);

            // ascent is negative, so this is the descent minus the size of the ascent. With ascent
            // −40 and descent 10 it is −30.
            final float textHeight = this.textPaint.descent() + this.textPaint.ascent();
            // This baseline centres the glyph box vertically. A height of 200px gives dy = 115,
            // which puts the middle of the box at 100.
            final float dy = (this.getHeight() - textHeight) / 2f;
            // Centres the number and the suffix as one block by moving the number left by half the
            // suffix width; both widths are measured at the number's size.
            final float progressTextWidth = (this.getWidth() - this.textPaint.measureText(text)) / 2f - textPaint.measureText(suffix) / 2f;
            canvas.drawText(text, progressTextWidth, dy, this.textPaint);

            this.textPaint.setTextSize(this.suffixTextSize);
            final float textHeight2 = this.textPaint.descent() + this.textPaint.ascent();
            // The suffix is placed after the number using widths measured at the suffix size. Its
            // baseline moves by the difference in (ascent + descent): equal sizes keep the
            // number's baseline, and a smaller suffix sits higher.
            canvas.drawText(this.suffixText, (this.getWidth() + this.textPaint.measureText(text)) / 2f - textPaint.measureText(suffix) / 2f, dy + textHeight - textHeight2, this.textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Insets the bounds by half the stroke on every side so the stroke stays inside the view.
        // A 300×300 view with a 4px stroke gives bounds from 2 to 298.
        this.arcBounds.set(this.strokeWidth / 2f, this.strokeWidth / 2f, width - this.strokeWidth / 2f, height - this.strokeWidth / 2f);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // max is restored before progress so the wrap in setProgress uses the restored range.
            // The keys match those written in onSaveInstanceState.
            this.setMax(bundle.getInt("max"));
            this.setProgress(bundle.getInt("progress"));
            this.strokeWidth = bundle.getFloat("stroke_width");
            this.suffixTextSize = bundle.getFloat("suffix_text_size");
            this.textSize = bundle.getFloat("text_size");
            this.textColor = bundle.getInt("text_color");
            this.suffixText = bundle.getString("suffix");
            this.finishedColor = bundle.getInt("finished_stroke_color");
            this.unfinishedColor = bundle.getInt("unfinished_stroke_color");
            // setProgress above already rebuilt the paints, but that was before strokeWidth and
            // the text values were restored, so they are rebuilt again here.
            this.initPaints();
            // The View's own state was nested under "saved_instance" and is handed back to the
            // superclass.
            super.onRestoreInstanceState(bundle.getParcelable("saved_instance"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("saved_instance", super.onSaveInstanceState());
        bundle.putFloat("stroke_width", this.getStrokeWidth());
        bundle.putFloat("suffix_text_size", this.getSuffixTextSize());
        bundle.putFloat("text_size", this.getTextSize());
        bundle.putInt("text_color", this.getTextColor());
        bundle.putInt("progress", this.getProgress());
        bundle.putInt("max", this.getMax());
        bundle.putInt("finished_stroke_color", this.getFinishedStrokeColor());
        bundle.putInt("unfinished_stroke_color", this.getUnfinishedStrokeColor());
        bundle.putFloat("arc_angle", this.getArcAngle());
        bundle.putString("suffix", this.getSuffixText());
        return bundle;
    }

    /**
     * -1 turns the alarm colouring off. No redraw is requested; the value is used on the next
     * draw.
     */
    public void setAlarmLevel(int alarmLevel) {
        this.alarmLevel = alarmLevel;
    }

    public void setError(boolean error) {
        this.error = error;
        this.invalidate();
    }

    /**
     * Chooses which side of the alarm level onDraw colours. Like setAlarmLevel, it waits for the
     * next draw.
     */
    public void setInvertedGradient(boolean invertedGradient) {
        this.invertedGradient = invertedGradient;
    }

    /**
     * Non-positive values are ignored and the previous maximum is kept.
     */
    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            this.invalidate();
        }
    }

    /**
     * Values above max wrap: with max 100, 250 becomes 50, while 100 itself is kept. Values at or
     * below max, negatives included, are stored as given.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (this.progress > this.getMax()) {
            this.progress %= this.getMax();
        }
        this.invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        this.invalidate();
    }
}
