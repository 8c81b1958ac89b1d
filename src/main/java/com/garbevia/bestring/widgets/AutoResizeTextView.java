/*
 * Fits text to the view by shrinking its size during layout. Changes to the text, size or
 * dimensions only set needsResize. onLayout then measures the text at the content width, starting
 * from maxTextSize and stepping down one pixel at a time. It stops once the text fits the content
 * height or reaches minTextSize. The result is applied through super.setTextSize, so maxTextSize
 * stays the ceiling.
 */
package com.garbevia.bestring.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that shrinks its text until the whole text fits inside the view, for example a
 * long order note on the order note button. The size given in the layout (or by setTextSize) is
 * the largest size used; each new text starts again from it. The text never gets smaller than
 * MIN_TEXT_SIZE_SP.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_SP = 10f;

    private float maxTextSize;
    private float minTextSize;
    private boolean needsResize;
    private final TextPaint measurePaint = new TextPaint();

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout's size, in pixels, becomes the ceiling; the super constructor has already
        // applied the XML attributes at this point.
        maxTextSize = getTextSize();
        // Converts 10 sp to pixels with the current font scale, giving 20 px at scaled density 2.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        needsResize = true;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // getTextSize returns pixels whatever unit was passed, so 20 sp at scaled density 2 is
        // stored as 40.
        maxTextSize = getTextSize();
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also runs from the super constructor, before init, so only the flag is touched here.
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsResize) {
            // Compound padding covers padding and any compound drawables, so the text is fitted to
            // the area it is drawn in: a 200 px wide view with 16 px on each side gives 168.
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
            resizeText(width, height);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        // Returns with needsResize still set, so an empty text or an unmeasured view is fitted on
        // a later pass.
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSize <= 0) {
            return;
        }
        needsResize = false;
        float size = maxTextSize;
        // Stops at the first size that fits, or at minTextSize even if the text still overflows;
        // Math.max keeps a step from going below the minimum, so 20.5 px steps to 20, not 19.5.
        while (size > minTextSize && measureTextHeight(text, width, size) > height) {
            size = Math.max(minTextSize, size - 1f);
        }
        if (size != getTextSize()) {
            // super keeps maxTextSize as it is
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private int measureTextHeight(CharSequence text, int width, float textSize) {
        // Copies the view's paint on every call, so typeface and other settings are current while
        // trial sizes never change the paint the view draws with.
        measurePaint.set(getPaint());
        measurePaint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(text, measurePaint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        int lines = layout.getLineCount();
        if (getMaxLines() > 0 && getMaxLines() < lines) {
            // text beyond maxLines is never drawn, so it counts as not fitting
            return Integer.MAX_VALUE;
        }
        return layout.getHeight();
    }
}
