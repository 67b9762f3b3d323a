package com.brabetia.saladrecipes.util;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Applies a Typeface object directly, where TypefaceSpan alone only takes a family name. The
 * family string passed to super is not used for drawing here.
 */
@SuppressLint("ParcelCreator")
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    // fakes the bold / italic styles of the previous typeface that the new one lacks
    private static void applyTypeface(Paint paint, Typeface tf) {
        Typeface old = paint.getTypeface();
        // With no previous typeface, the style is treated as plain.
        int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
        // Example: previous style BOLD_ITALIC (3) and new style BOLD (1) give 3 & ~1 = 2, so only
        // italic is faked, by skewing.
        int fakeStyle = oldStyle & ~tf.getStyle();
        if((fakeStyle &  Typeface.BOLD) != 0)
            paint.setFakeBoldText(true);
        if((fakeStyle & Typeface.ITALIC) != 0)
            paint.setTextSkewX(-0.25f);
        paint.setTypeface(tf);
    }
}
