package com.kyanogen.signatureview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for SignatureView of the signature-view library (com.kyanogen.signatureview), which no
 * reachable repository serves. A View that draws the finger's strokes in black on a white bitmap
 * the size of the view, and gives that bitmap back. Only the members the app calls.
 */
public class SignatureView extends View {
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Canvas canvas;
    private float lastX, lastY;
    private boolean empty = true;

    /**
     * The pen colour and width and the white background are fixed here and attrs only go to View,
     * unlike the library, which reads them from the view's XML attributes.
     */
    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pen.setColor(Color.BLACK);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        pen.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (old != null) canvas.drawBitmap(old, 0, 0, null);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null) c.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canvas == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                canvas.drawPoint(x, y, pen);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    float hx = event.getHistoricalX(i), hy = event.getHistoricalY(i);
                    canvas.drawLine(lastX, lastY, hx, hy, pen);
                    lastX = hx;
                    lastY = hy;
                }
                canvas.drawLine(lastX, lastY, x, y, pen);
                break;
            default:
                return false;
        }
        lastX = x;
        lastY = y;
        empty = false;
        invalidate();
        return true;
    }

    /** True while nothing has been drawn since the view was created or last cleared. */
    public boolean isBitmapEmpty() {
        return empty;
    }

    public void clearCanvas() {
        if (canvas != null) canvas.drawColor(Color.WHITE);
        empty = true;
        invalidate();
    }

    /** A mutable copy of the drawing (white background, black strokes); null before layout. */
    public Bitmap getSignatureBitmap() {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
