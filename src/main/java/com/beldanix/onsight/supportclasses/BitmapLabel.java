/*
 * Renders one text line into a fresh ARGB bitmap sized from the paint's measured width and font
 * metrics. The paint is reused, so each call changes its text size, and getFontSpacing reports the
 * size set by the last drawTextToBitmap.
 */
package com.beldanix.onsight.supportclasses;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a line of text into a bitmap of its own, white with a dark shadow so it reads on any
 * picture.
 */
public class BitmapLabel
{
    private static final float SHADOW_RADIUS = 2.0f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BitmapLabel()
    {
        mPaint.setColor(Color.WHITE);
        mPaint.setShadowLayer(SHADOW_RADIUS, 1.0f, 1.0f, Color.BLACK);
    }

    /**
     * Returns a bitmap just large enough for the text at the given size, its shadow included.
     */
    public Bitmap drawTextToBitmap(String text, int textSize)
    {
        mPaint.setTextSize(textSize);
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // Pad is 3 pixels per side: the shadow radius of 2 rounded up, plus one for its 1-pixel
        // offset. Ascent is negative, so a baseline at pad - ascent puts the top of the tallest
        // glyph at pad.
        int pad = (int) Math.ceil(SHADOW_RADIUS) + 1;
        int width = (int) Math.ceil(mPaint.measureText(text)) + 2 * pad;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * pad;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, pad, pad - metrics.ascent, mPaint);
        return bitmap;
    }

    public float getFontSpacing()
    {
        return mPaint.getFontSpacing();
    }
}
