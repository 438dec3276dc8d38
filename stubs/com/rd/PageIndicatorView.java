// Stand-in for the PageIndicatorView library (com.rd), which the package registry does not serve:
// a row of page dots with one selected, holding only the members the app calls.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 4 * getResources().getDisplayMetrics().density;
    private int count;
    private int selection;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        selection = Math.max(0, Math.min(selection, this.count - 1));
        requestLayout();
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    /** Selects the dot of the given page; positions outside 0..count-1 are ignored. */
    public void setSelected(int position) {
        if (position >= 0 && position < count) {
            selection = position;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (count * radius * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = (getWidth() - count * radius * 4) / 2 + radius * 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? 0xFF555555 : Color.LTGRAY);
            canvas.drawCircle(left + i * radius * 4, y, radius, paint);
        }
    }
}
