/*
 * Draws a red circle with a white count in the top-right corner of its bounds, as a badge over an
 * icon. The text is set through setCount, which triggers a redraw. Alpha and colour filter apply
 * to both paints alike.
 */
package com.seltenia.STJOSEPH;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class CountDrawable extends Drawable {
    private Paint mBadgePaint;
    private Paint mTextPaint;
    private Rect mTxtRect = new Rect();
    /**
     * The count starts empty, so a blank circle is drawn until setCount is called.
     */
    private String mCount = "";

    public CountDrawable(Context context) {
        // This is 10sp converted to pixels, so the count follows the user's font scale.
        float mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, context.getResources().getDisplayMetrics());

        mBadgePaint = new Paint();
        mBadgePaint.setColor(Color.RED);
        mBadgePaint.setAntiAlias(true);
        mBadgePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;
        // Worked example: bounds of 48 by 48 give a radius of 12 and a centre at (36, 12). That
        // circle touches the top and right edges and spans half the width.
        float radius = Math.max(width, height) / 4;
        float centerX = bounds.left + width - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, mBadgePaint);

        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);
        float textHeight = mTxtRect.bottom - mTxtRect.top;
        // getTextBounds measures the glyphs above the baseline, so adding half their height
        // centres the digits vertically. Horizontal centring comes from Align.CENTER.
        canvas.drawText(mCount, centerX, centerY + (textHeight / 2F), mTextPaint);
    }

    public void setCount(String count) {
        mCount = count;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mBadgePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBadgePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // It is translucent because everything outside the circle stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
