/*
 * Captures a handwritten signature. Touch events append points to one list: a point that starts a
 * stroke is marked unconnected, and each later move point is marked connected to the one before
 * it. drawStrokes paints the background and then a line for every connected pair. It serves both
 * onDraw and getSign, which renders the same strokes into a new bitmap the size of the view. Touch
 * input is ignored while the view is disabled, and no code here removes points.
 */
package com.briberel.win4pos.payviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class SignView extends View {

    public Paint backgroundPaint;
    public Paint penPaint;
    /**
     * Order matters because drawStrokes joins each connected point to the one stored just before
     * it.
     */
    public ArrayList<SignPoint> points;

    public final class SignPoint {
        public final float x;
        public final float y;
        /**
         * False on the first point of a stroke, so no line joins it to the last point of the
         * previous stroke.
         */
        public final boolean connected;

        public SignPoint(float x, float y, boolean connected) {
            this.x = x;
            this.y = y;
            this.connected = connected;
        }
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        points = new ArrayList<SignPoint>();
        penPaint = new Paint();
        penPaint.setColor(0xff000000);
        penPaint.setStrokeWidth(5);
        penPaint.setAntiAlias(true);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xffffffff);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // EXACTLY and UNSPECIFIED keep the given size, while AT_MOST caps width at 128 and height
        // at 64. For example, an AT_MOST width of 500 becomes 128, while 100 stays 100.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        switch(MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                width = Math.min(width, 128);
                break;
            default:
                width = 128;
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        switch(MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                height = Math.min(height, 64);
                break;
            default:
                height = 64;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isEnabled()) {

            // ACTION_DOWN records the stroke start without invalidating, so the first line appears
            // on the next move. Returning true keeps the rest of the gesture coming to this view.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                points.add(new SignPoint(event.getX(), event.getY(), false));
                return true;

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                points.add(new SignPoint(event.getX(), event.getY(), true));
                invalidate();
                return true;

            }
        }

        // Up, cancel and any other action, and every event while disabled, add nothing and return
        // false.
        return false;
    }

    public final void drawStrokes(Canvas canvas) {

        // Segments whose boxes miss the clip are skipped, so a partial redraw draws only the
        // segments it touches.
        Rect clip = canvas.getClipBounds();
        Rect r;

        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        // Starts at 1 because each segment needs the point before it; with fewer than two points
        // only the background is drawn.
        for (int i = 1; i < points.size(); i++) {
            if (points.get(i).connected) {
                r = new Rect();
                // Bounds of the segment, padded so the stroke width is covered
                r.set(
                        ((int) Math.min(points.get(i).x, points.get(i - 1).x)) - 2,
                        ((int) Math.min(points.get(i).y, points.get(i - 1).y)) - 2,
                        ((int) Math.max(points.get(i).x, points.get(i - 1).x)) + 3,
                        ((int) Math.max(points.get(i).y, points.get(i - 1).y)) + 3);
                // For points (10,20) then (4,30), the box spans x 2 to 13 and y 18 to 33.
                if (Rect.intersects(clip, r)) {
                    canvas.drawLine(points.get(i - 1).x, points.get(i - 1).y,
                            points.get(i).x, points.get(i).y, penPaint);
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawStrokes(canvas);
    }

    /**
     * Only the paint used by drawStrokes changes; super is not called, so the View's own
     * background is left as it was.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public int getBackgroundColor() {
        return backgroundPaint.getColor();
    }

    public void setPenColor(int color) {
        penPaint.setColor(color);
        invalidate();
    }

    public int getPenColor() {
        return penPaint.getColor();
    }

    public Bitmap getSign() {

        // Throws before the view is laid out, since width and height are then 0 and createBitmap
        // rejects zero sizes.
        Bitmap retVal = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawStrokes(new Canvas(retVal));
        return retVal;
    }
}
