/*
 * Surface view that draws one bitmap through a matrix built from a zoom scale and a clamped screen
 * offset. Touch events go to a scale detector first: during a pinch its listener scales and shifts
 * the offset around the moving focus point, and otherwise a one-finger drag moves the offset by
 * the distance from the touch-down point. setBitmap, pinch and drag all end in updateMatrix, which
 * rebuilds the matrix and paints a frame by locking the holder's canvas. With no bitmap, an
 * outline rectangle is drawn instead.
 */
package org.valnevo.sdo.wallpaper.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows a bitmap that can be pinch-zoomed and dragged. Frames are drawn through the holder's
 * locked canvas in drawPreview, not through onDraw.
 */
public class ZoomPanSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String logTag = ZoomPanSurfaceView.class.getSimpleName();
    private static final String sdoLogTag = "SDO:" + logTag;

    private Bitmap bitmap;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix matrix = new Matrix();

    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom factor, kept between 0.1 and 5 by onScale.
     */
    private float scale = 1.f;

    private static final int TOUCH_MODE_NONE = 0;
    private static final int TOUCH_MODE_PINCH = 1;
    private static final int TOUCH_MODE_DRAG = 2;

    /**
     * Gesture that currently owns movement: only DRAG lets ACTION_MOVE pan, and only PINCH lets
     * onScale act.
     */
    private int touchMode;

    /**
     * Screen position the view-center point of the bitmap is moved to; updateMatrix clamps it to
     * the view bounds and writes it back.
     */
    private float offsetX;
    private float offsetY;

    private float dragStartOffsetX;
    private float dragStartOffsetY;

    private float touchDownX;
    private float touchDownY;

    private Rect previewBounds = new Rect();

    private boolean dirty;


    public ZoomPanSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        getHolder().addCallback(this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Outline drawn by drawPreview while no bitmap is set; its size is fixed and not tied to
        // the view.
        previewBounds.set(0, 0, 1024, 768);

        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);

        setFocusable(true);
        dirty = true;
    }

    public void markDirty() {
        dirty = true;
    }

    @Override
    public void onDraw(final Canvas canvas) {
    }



    public void setBitmap(Bitmap bitmap) {
        dirty = true;
        this.bitmap = bitmap;

        Resources resources = this.getResources();
        // Looks up the platform status bar height by resource name; an id of 0 means none was
        // found and the height stays 0.
        int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");

        int statusBarHeight = 0;
        if (statusBarHeightId > 0)
            statusBarHeight = resources.getDimensionPixelSize(statusBarHeightId);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        // Integer division happens before the float store: a 1080x1920 display with a 63 px bar
        // gives offsetX 540 and offsetY (1920-63)/2 = 928.
        offsetX = displayMetrics.widthPixels / 2;
        offsetY = (displayMetrics.heightPixels - statusBarHeight) / 2;
        // The offset is clamped to the view's size here, so a view smaller than the display pulls
        // it inward.
        updateMatrix(true);
    }

    /**
     * Paints onto a canvas the caller supplies instead of locking the holder, using the matrix as
     * it stands, and replaces the stored bitmap.
     */
    public void drawBitmap(Canvas canvas, Bitmap b) {
        bitmap = b;
        dirty = false;

        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    void updateMatrix(boolean draw) {

        // The pivot is the view center, truncated by integer division.
        float px = (getWidth() / 2);
        float py = (getHeight() / 2);

        // Worked example: with a 1000x800 view, scale 2 and offset (500,400), bitmap pixel
        // (600,400) becomes (100,0), then (200,0), then (700,400).
        matrix.reset();
        matrix.postTranslate(-px, -py);
        matrix.postScale(scale, scale);

        // Before layout the width and height are 0, so the offset clamps to (0,0).
        if (offsetX < 0) offsetX = 0;
        else if (offsetX > getWidth()) offsetX = getWidth();
        if (offsetY < 0) offsetY = 0;
        else if (offsetY > getHeight()) offsetY = getHeight();
        matrix.postTranslate(offsetX, offsetY);

        if (draw)
            drawPreview();

    }

    public void drawPreview() {
        Canvas canvas = null;
        try {
            // lockCanvas returns null while the surface isn't ready, and then nothing is drawn.
            canvas = getHolder().lockCanvas();
            if(canvas != null) {
                if (bitmap == null) {
                    canvas.drawColor(Color.BLACK);
                    canvas.drawRect(previewBounds, paint);
                }
                else {
                    // Filling with black first clears the previous frame's pixels.
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(bitmap, matrix, paint);
                }
            }
        }
        catch (Exception e) {
            Log.e(sdoLogTag, "Unable to lock canvas in drawPreview()", e);
        }
        finally {
            if (canvas != null) {
                try {
                    getHolder().unlockCanvasAndPost(canvas);
                } catch (final IllegalArgumentException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Records the focus point and offset when a pinch starts. On each scale step it moves the
     * offset by the focus's travel since then, times that step's factor.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        float startOffsetX;
        float startOffsetY;

        float focusStartX;
        float focusStartY;

        public ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (touchMode != TOUCH_MODE_PINCH) return true;

            float scaleFactor = detector.getScaleFactor();
            // getScaleFactor is relative to the previous event, so it multiplies into scale; scale
            // 4 times factor 1.5 gives 6, which is clamped to 5.
            scale *= scaleFactor;
            scale = Math.max(0.1f, Math.min(scale, 5.f));

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            float translateX = focusX - focusStartX;
            float translateY = focusY - focusStartY;

            // Travel is measured from pinch start but multiplied only by this step's factor: start
            // offset 300, focus moved 40 px and factor 1.1 give offsetX 344.
            offsetX = startOffsetX + (scaleFactor * translateX);
            offsetY = startOffsetY + (scaleFactor * translateY);

            updateMatrix(true);
            return true;
        }



        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = TOUCH_MODE_PINCH;

            focusStartX = detector.getFocusX();
            focusStartY = detector.getFocusY();

            startOffsetX = offsetX;
            startOffsetY = offsetY;

            // The base implementation returns true, so the detector goes on sending onScale
            // events.
            return super.onScaleBegin(detector);
        }



        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            touchMode = TOUCH_MODE_NONE;
            super.onScaleEnd(detector);
        }

    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; while a pinch runs, the one-finger handling below
        // is skipped so drag and zoom don't both move the offset.
        scaleDetector.onTouchEvent(event);
        if (scaleDetector.isInProgress()) return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                touchMode = TOUCH_MODE_NONE;
                // falls through to the ACTION_DOWN handling

            case MotionEvent.ACTION_DOWN:
                // Down and up both take a new anchor at the touch point and the current offset and
                // set DRAG. After a pinch ends the mode is NONE, so a remaining finger's moves do
                // nothing until the next up or down.
                touchDownX = event.getX();
                touchDownY = event.getY();

                dragStartOffsetX = offsetX;
                dragStartOffsetY = offsetY;
                touchMode = TOUCH_MODE_DRAG;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TOUCH_MODE_DRAG) {
                    float x = event.getX();
                    float y = event.getY();

                    // The distance from touch-down is added to the offset saved at touch-down, so
                    // the bitmap follows the finger one to one at any scale.
                    float dx = x - touchDownX;
                    float dy = y - touchDownY;

                    offsetX = dragStartOffsetX + dx;
                    offsetY = dragStartOffsetY + dy;

                    updateMatrix(true);
                }
                break;
        }
        // Returning true keeps this view receiving the rest of each gesture.
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Lets onDraw run, though it draws nothing; frames come from drawPreview.
        setWillNotDraw(false);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
