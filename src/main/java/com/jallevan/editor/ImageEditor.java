package com.jallevan.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo as the fixed background with pictures on top of it. In EDIT mode one finger drags the
 * topmost picture under it, and a second finger scales and turns it around the first.
 */
public class ImageEditor extends View {

    public enum Mode { EDIT, FINAL }

    private static class Item {
        Bitmap bitmap;
        Matrix matrix = new Matrix();
    }

    private Mode mode = Mode.EDIT;
    private Bitmap background = null;
    private List<Item> items = new ArrayList<Item>();
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    // Reused by every draw: the background's fit to the view.
    private Matrix fit = new Matrix();
    private RectF from = new RectF(), to = new RectF();

    private Item touched = null;
    private float lastX, lastY, lastDistance, lastAngle;

    public ImageEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    // The photo, fitted to the view; it replaces the one before.
    public void setBackgroundBitmap(Bitmap bitmap) {
        background = bitmap;
        invalidate();
    }

    // A movable picture on top of the others, in the middle of the view.
    public void addItem(Bitmap bitmap) {
        Item item = new Item();
        item.bitmap = bitmap;
        item.matrix.setTranslate((getWidth() - bitmap.getWidth()) / 2f, (getHeight() - bitmap.getHeight()) / 2f);
        items.add(item);
        invalidate();
    }

    public void reset() {
        background = null;
        items.clear();
        mode = Mode.EDIT;
        invalidate();
    }

    // The picture as shown: the photo and the pictures on it.
    public Bitmap getResult() {
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        onDraw(new Canvas(result));
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (background != null) {
            from.set(0, 0, background.getWidth(), background.getHeight());
            to.set(0, 0, getWidth(), getHeight());
            fit.setRectToRect(from, to, Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(background, fit, paint);
        }
        for (Item item : items) canvas.drawBitmap(item.bitmap, item.matrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.FINAL) return false;
        int action = event.getActionMasked();
        // When the first finger is lifted, the second one goes on as the first.
        int first = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        float x = event.getX(first), y = event.getY(first);

        if (action == MotionEvent.ACTION_DOWN) touched = itemAt(x, y);
        else if (action == MotionEvent.ACTION_MOVE && touched != null) {
            touched.matrix.postTranslate(x - lastX, y - lastY);
            if (event.getPointerCount() > 1) {
                float scale = distance(event) / lastDistance;
                touched.matrix.postScale(scale, scale, x, y);
                touched.matrix.postRotate(angle(event) - lastAngle, x, y);
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) touched = null;

        lastX = x;
        lastY = y;
        if (event.getPointerCount() > 1) {
            lastDistance = distance(event);
            lastAngle = angle(event);
        }
        return true;
    }

    private Item itemAt(float x, float y) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Matrix inverse = new Matrix();
            item.matrix.invert(inverse);
            float[] point = {x, y};
            inverse.mapPoints(point);
            if (point[0] >= 0 && point[1] >= 0
                    && point[0] < item.bitmap.getWidth() && point[1] < item.bitmap.getHeight())
                return item;
        }
        return null;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
