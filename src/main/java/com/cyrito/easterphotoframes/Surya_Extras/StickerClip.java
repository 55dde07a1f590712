/*
 * A custom image view that shows one sticker bitmap under a single Matrix and lets the user move,
 * pinch-scale, rotate-and-resize, mirror, delete or raise it. setBmp resets the matrix, derives
 * scale limits from the screen height and places the sticker. onDraw maps the four bitmap corners
 * through the matrix, draws the bitmap and rebuilds the four handle rectangles at those corners.
 * On ACTION_DOWN, onTouchEvent hit-tests the last-drawn rectangles to pick one gesture mode.
 * ACTION_MOVE then posts translate, scale or rotate steps onto that same matrix, and clicks and
 * edits are reported through the optional OpLstnr.
 */
package com.cyrito.easterphotoframes.Surya_Extras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyrito.easterphotoframes.R;

public class StickerClip extends AppCompatImageView {

    /**
     * Handle icons are drawn at 70% of their decoded pixel size, truncated to int, so a 100x100
     * icon gets a 70x70 draw and hit rectangle.
     */
    private static final float BUTTON_SCALE = 0.7f;
    /**
     * Two fingers closer than 20 px never start a pinch, and during a pinch a spacing below this
     * scales by 1.
     */
    final float pointerLimitDistance = 20f;
    /**
     * Damps pinch response so that only 9% of the relative change in finger spacing is applied per
     * move event.
     */
    final float pointerZoom = 0.09f;
    final long stickerId;
    private Paint borderPaint;
    private boolean isInside;
    /**
     * Half the bitmap's unscaled diagonal, set on each setBmp; the resize drag compares finger
     * distance against it to enforce the scale limits.
     */
    private double halfDiagonal;
    private float lastRotation;
    private float oldDistance;
    /**
     * Finger-to-midPoint distance at the previous accepted resize step; the next step's scale is
     * the new distance divided by this.
     */
    private float lastLength;
    private Bitmap top, delete, flipV, resize, bitmap;
    /**
     * Screen-space hit areas for the handles, rewritten on every onDraw, so touches are tested
     * against where the handles were last drawn.
     */
    private Rect delete_rect, resize_rect, flipV_rect, top_rect;
    private OpLstnr operationListener;
    private float lastX, lastY;
    /**
     * Pivot for pinch and resize, fixed at gesture start by midPointToStart and not moved during
     * the gesture.
     */
    private PointF midPoint = new PointF();
    private Matrix matrix = new Matrix();
    /**
     * isResize, isInside and isPointerDown select which branch ACTION_MOVE runs; a second finger
     * clears the first two, and UP or CANCEL clear all three.
     */
    private boolean isEdit = true, isResize = false, isPointerDown = false, isHorizontalMirror = false;
    /**
     * initBitmaps overwrites minScale and maxScale before setBmp reads them, so these starting
     * values never reach the first placement.
     */
    private float minScale = 0.5f, maxScale = 1.2f, originalWidth = 0;
    private int deleteWidth, deleteHeight, resizeWidth, resizeHeight, flipVWidth,
            flipVHeight, topHeight, topWidth;
    int screenWidth;
    int screenHeight;
    DisplayMetrics displayMetrics;

    public StickerClip(Context context) {
        super(context);
        stickerId = 0;
        initialization();
    }

    public StickerClip(Context context, AttributeSet attrs) {
        super(context, attrs);
        stickerId = 0;
        initialization();
    }

    public StickerClip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        stickerId = 0;
        initialization();
    }

    private void initialization() {
        delete_rect = new Rect();
        resize_rect = new Rect();
        flipV_rect = new Rect();
        top_rect = new Rect();
        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.red));
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        displayMetrics = this.getResources().getDisplayMetrics();
        // All sizing below reads screenHeight.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // The matrix is affine, so a bitmap point (u, v) maps to (f[0]u + f[1]v + f[2], f[3]u
            // + f[4]v + f[5]); corners 1 to 4 are (0,0), (w,0), (0,h) and (w,h).
            float[] f = new float[9];
            matrix.getValues(f);
            float x1 = f[0] * 0 + f[1] * 0 + f[2];
            float y1 = f[3] * 0 + f[4] * 0 + f[5];
            float x2 = f[0] * bitmap.getWidth() + f[1] * 0 + f[2];
            float y2 = f[3] * bitmap.getWidth() + f[4] * 0 + f[5];
            float x3 = f[0] * 0 + f[1] * bitmap.getHeight() + f[2];
            float y3 = f[3] * 0 + f[4] * bitmap.getHeight() + f[5];
            float x4 = f[0] * bitmap.getWidth() + f[1] * bitmap.getHeight() + f[2];
            float y4 = f[3] * bitmap.getWidth() + f[4] * bitmap.getHeight() + f[5];
            canvas.save();
            canvas.drawBitmap(bitmap, matrix, null);
            // Each handle rectangle is centred on one mapped corner: delete on corner 2, resize on
            // corner 4, bring-to-front on corner 1 and flip on corner 3. They are updated even
            // when isEdit is false, so hidden handles still respond to touches.
            delete_rect.left = (int) (x2 - deleteWidth / 2);
            delete_rect.right = (int) (x2 + deleteWidth / 2);
            delete_rect.top = (int) (y2 - deleteHeight / 2);
            delete_rect.bottom = (int) (y2 + deleteHeight / 2);
            resize_rect.left = (int) (x4 - resizeWidth / 2);
            resize_rect.right = (int) (x4 + resizeWidth / 2);
            resize_rect.top = (int) (y4 - resizeHeight / 2);
            resize_rect.bottom = (int) (y4 + resizeHeight / 2);
            top_rect.left = (int) (x1 - flipVWidth / 2);
            top_rect.right = (int) (x1 + flipVWidth / 2);
            top_rect.top = (int) (y1 - flipVHeight / 2);
            top_rect.bottom = (int) (y1 + flipVHeight / 2);
            flipV_rect.left = (int) (x3 - topWidth / 2);
            flipV_rect.right = (int) (x3 + topWidth / 2);
            flipV_rect.top = (int) (y3 - topHeight / 2);
            flipV_rect.bottom = (int) (y3 + topHeight / 2);
            if (isEdit) {
                // The outline joins the corners in the order 1-2-4-3, so it follows the rotated
                // rectangle instead of crossing its diagonal.
                canvas.drawLine(x1, y1, x2, y2, borderPaint);
                canvas.drawLine(x2, y2, x4, y4, borderPaint);
                canvas.drawLine(x3, y3, x4, y4, borderPaint);
                canvas.drawLine(x3, y3, x1, y1, borderPaint);
                // A null source rectangle scales the whole icon into the handle rectangle.
                canvas.drawBitmap(delete, null, delete_rect, null);
                canvas.drawBitmap(resize, null, resize_rect, null);
                canvas.drawBitmap(flipV, null, flipV_rect, null);
                canvas.drawBitmap(top, null, top_rect, null);
            }
            canvas.restore();
        }
    }

    @Override
    public void setImageResource(int resId) {
        // The bitmap is kept in this class rather than handed to ImageView; onDraw never calls
        // super, so only the matrix-drawn bitmap appears.
        setBmp(BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * Replaces the sticker and resets move, scale and rotation. initBitmaps must run before sc is
     * computed, because sc comes from the new limits. For example, minScale 0.5 and maxScale 4 give
     * sc = 1.125 about the bitmap centre.
     */
    public void setBmp(Bitmap bm) {
        matrix.reset();
        bitmap = bm;
        setDiagLength();
        initBitmaps();
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // originalWidth is the denominator that the pinch branch uses to turn the on-screen width
        // into a scale for the limit check.
        originalWidth = bitmapWidth;
        float sc = (minScale + maxScale) / 4;
        matrix.postScale(sc, sc, bitmapWidth / 2, bitmapHeight / 2);
        // The offset uses integer arithmetic and bases both x and y on screenHeight; with
        // screenHeight 1600 and a 400x300 bitmap it is (400 - 66, 800 - 50) = (334, 750).
        matrix.postTranslate(screenHeight / 4 - bitmapWidth / 6, screenHeight / 2 - bitmapHeight / 6);
        invalidate();
    }

    private void setDiagLength() {
        // For a 400x300 bitmap the diagonal is 500, so halfDiagonal is 250.
        halfDiagonal = Math.hypot(bitmap.getWidth(), bitmap.getHeight()) / 2;
    }

    /**
     * The scale limits come from the longer side: at least screenHeight/8 on screen and at most
     * screenHeight. For example, with screenHeight 1600 a 400x300 bitmap gets minScale 200/400 =
     * 0.5 and maxScale 1600/400 = 4. A side already below the minimum gets minScale 1, and a side
     * above screenHeight gets maxScale 1.
     */
    private void initBitmaps() {
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            float minimumVisibleSize = screenHeight / 8;
            if (bitmap.getWidth() < minimumVisibleSize) {
                minScale = 1;
            } else {
                minScale = minimumVisibleSize * 1f / bitmap.getWidth();
            }
            if (bitmap.getWidth() > screenHeight) {
                maxScale = 1;
            } else {
                maxScale = screenHeight * 1f / bitmap.getWidth();
            }
        } else {
            float minimumVisibleSize = screenHeight / 8;
            if (bitmap.getHeight() < minimumVisibleSize) {
                minScale = 1;
            } else {
                minScale = minimumVisibleSize * 1f / bitmap.getHeight();
            }
            if (bitmap.getHeight() > screenHeight) {
                maxScale = 1;
            } else {
                maxScale = screenHeight * 1f / bitmap.getHeight();
            }
        }
        // The handle icons are decoded again on every setBmp; onDraw draws them only once bitmap
        // is set, which in setBmp happens just before this runs.
        top = BitmapFactory.decodeResource(getResources(), R.drawable.bringfront);
        delete = BitmapFactory.decodeResource(getResources(), R.drawable.close);
        flipV = BitmapFactory.decodeResource(getResources(), R.drawable.flipclip);
        resize = BitmapFactory.decodeResource(getResources(), R.drawable.expand);
        deleteWidth = (int) (delete.getWidth() * BUTTON_SCALE);
        deleteHeight = (int) (delete.getHeight() * BUTTON_SCALE);
        resizeWidth = (int) (resize.getWidth() * BUTTON_SCALE);
        resizeHeight = (int) (resize.getHeight() * BUTTON_SCALE);
        flipVWidth = (int) (flipV.getWidth() * BUTTON_SCALE);
        flipVHeight = (int) (flipV.getHeight() * BUTTON_SCALE);
        topWidth = (int) (top.getWidth() * BUTTON_SCALE);
        topHeight = (int) (top.getHeight() * BUTTON_SCALE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an ACTION_DOWN that hits nothing sets handled to false; the view then declines the
        // gesture, Android sends it no further events for that gesture, and Edit is not fired.
        boolean handled = true;
        float scale = 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The tests run in priority order: delete, resize with its 20 px slop, flip,
                // bring-to-front, then the sticker body. Where handle areas overlap each other or
                // the body, the earlier test wins.
                if (isButton(event, delete_rect)) {
                    if (operationListener != null) {
                        operationListener.DeleteClick();
                    }
                } else if (isInResize(event)) {
                    isResize = true;
                    // Resize records the finger's angle around corner 1 and fixes midPoint halfway
                    // between corner 1 and the finger, so later scaling and rotation pivot there.
                    lastRotation = rotationToStart(event);
                    midPointToStart(event);
                    lastLength = diagonalLength(event);
                } else if (isButton(event, flipV_rect)) {
                    PointF midPt = new PointF();
                    // The mirror pivots on the midpoint of the diagonal from corner 1 to corner 4,
                    // which is the sticker's on-screen centre, so it flips in place.
                    midDiagonalPoint(midPt);
                    matrix.postScale(-1, 1, midPt.x, midPt.y);
                    isHorizontalMirror = !isHorizontalMirror;
                    invalidate();
                } else if (isButton(event, top_rect)) {
                    bringToFront();
                    if (operationListener != null) {
                        operationListener.Top(this);
                    }
                } else if (isInBitmap(event)) {
                    isInside = true;
                    lastX = event.getX(0);
                    lastY = event.getY(0);
                } else {
                    handled = false;
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger switches to pinch mode only if the two pointers are more than 20
                // px apart; either way it ends drag and resize.
                if (pointerSpacing(event) > pointerLimitDistance) {
                    oldDistance = pointerSpacing(event);
                    isPointerDown = true;
                    midPointToStart(event);
                } else {
                    isPointerDown = false;
                }
                isInside = false;
                isResize = false;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (isPointerDown) {
                    float newDist = pointerSpacing(event);
                    // pointerSpacing returns 0 unless exactly two pointers are down.
                    if (newDist == 0 || newDist < pointerLimitDistance) {
                        scale = 1;
                    } else {
                        // With oldDistance 200 and newDist 300, scale = (1.5 - 1) * 0.09 + 1 =
                        // 1.045. oldDistance is not updated during the pinch, so each move event
                        // applies a factor based on the total spread since the second finger went
                        // down.
                        scale = (newDist / oldDistance - 1) * pointerZoom + 1f;
                    }
                    // The current width is estimated from the horizontal gap between the two
                    // bottom-corner handles as last drawn, relative to originalWidth.
                    float newSize = scale * Math.abs(flipV_rect.left - resize_rect.left);
                    float newScale = newSize / originalWidth;
                    // A step that would shrink below minScale or grow past maxScale becomes scale
                    // 1, while a step back toward the allowed range still applies.
                    if ((newScale <= minScale && scale < 1) || (newScale >= maxScale && scale > 1)) {
                        scale = 1;
                    } else {
                        lastLength = diagonalLength(event);
                    }
                    matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    invalidate();
                } else if (isResize) {
                    // lastRotation is refreshed on every move, so rotation is applied step by step.
                    // Each step is twice the change in the finger's angle around corner 1.
                    float rotation = rotationToStart(event) - lastRotation;
                    matrix.postRotate(2 * rotation, midPoint.x, midPoint.y);
                    // atan2 gives -180 to 180 degrees, so a step across that boundary is off by
                    // 360; doubled, that is two whole turns, so the drawn angle still moves only
                    // by the small step.
                    lastRotation = rotationToStart(event);
                    // Example: with lastLength 100 and the finger now 110 px from midPoint, the
                    // step is 1.1. With halfDiagonal 250 the limit test reads 110 / 250 = 0.44,
                    // which is below a minScale of 0.5, yet the step still applies because it
                    // grows the sticker.
                    scale = diagonalLength(event) / lastLength;
                    // The finger distance over halfDiagonal gives the scale. At a limit the step is
                    // ignored, and if the finger has also left the handle area, the resize ends.
                    if ((diagonalLength(event) / halfDiagonal <= minScale && scale < 1)
                            || (diagonalLength(event) / halfDiagonal >= maxScale && scale > 1)) {
                        if (!isInResize(event)) {
                            isResize = false;
                        }
                        scale = 1;
                    } else {
                        lastLength = diagonalLength(event);
                    }
                    matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    invalidate();
                } else if (isInside) {
                    float newx = event.getX(0);
                    float newy = event.getY(0);
                    float diffx = newx - lastX;
                    float diffy = newy - lastY;
                    // The finger's delta since the last move is applied as a screen-space
                    // translation, so the sticker follows the finger whatever its rotation or
                    // mirroring.
                    matrix.postTranslate(diffx, diffy);
                    lastX = newx;
                    lastY = newy;
                    invalidate();
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                isResize = false;
                isInside = false;
                isPointerDown = false;
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                isResize = false;
                isInside = false;
                isPointerDown = false;
            }
            break;
        }
        // Edit fires after every handled event, including each move and a delete tap.
        if (handled && operationListener != null) {
            operationListener.Edit(this);
        }
        return handled;
    }

    /**
     * Maps the corners as onDraw does and lists them in perimeter order 1, 2, 4, 3, which
     * isPointInRect needs for its side lengths.
     */
    private boolean isInBitmap(MotionEvent event) {
        float[] f = new float[9];
        matrix.getValues(f);
        float x1 = f[0] * 0 + f[1] * 0 + f[2];
        float y1 = f[3] * 0 + f[4] * 0 + f[5];
        float x2 = f[0] * bitmap.getWidth() + f[1] * 0 + f[2];
        float y2 = f[3] * bitmap.getWidth() + f[4] * 0 + f[5];
        float x3 = f[0] * 0 + f[1] * bitmap.getHeight() + f[2];
        float y3 = f[3] * 0 + f[4] * bitmap.getHeight() + f[5];
        float x4 = f[0] * bitmap.getWidth() + f[1] * bitmap.getHeight() + f[2];
        float y4 = f[3] * bitmap.getWidth() + f[4] * bitmap.getHeight() + f[5];
        float[] xPoints = {x1, x2, x4, x3};
        float[] yPoints = {y1, y2, y4, y3};
        return isPointInRect(xPoints, yPoints, event.getX(0), event.getY(0));
    }

    /**
     * Splits the quad into four triangles, one from the point to each side, and sums their Heron
     * areas; for a point inside a rectangle the sum equals the area a*b, and outside it is larger.
     * For a 10x10 square and its centre, each triangle is 25 and the total of 100 matches. The 0.5
     * tolerance absorbs float rounding.
     */
    private boolean isPointInRect(float[] xVertices, float[] yVertices, float x, float y) {
        double a = Math.hypot(xVertices[0] - xVertices[1], yVertices[0] - yVertices[1]);
        double b = Math.hypot(xVertices[1] - xVertices[2], yVertices[1] - yVertices[2]);
        double c = Math.hypot(xVertices[3] - xVertices[2], yVertices[3] - yVertices[2]);
        double d = Math.hypot(xVertices[0] - xVertices[3], yVertices[0] - yVertices[3]);
        double p = Math.hypot(x - xVertices[0], y - yVertices[0]);
        double q = Math.hypot(x - xVertices[1], y - yVertices[1]);
        double r = Math.hypot(x - xVertices[2], y - yVertices[2]);
        double s = Math.hypot(x - xVertices[3], y - yVertices[3]);
        double halfPerimeterT1 = (a + p + q) / 2;
        double areaT1 = Math.sqrt(halfPerimeterT1 * (halfPerimeterT1 - a) * (halfPerimeterT1 - p) * (halfPerimeterT1 - q));
        double halfPerimeterT2 = (b + q + r) / 2;
        double areaT2 = Math.sqrt(halfPerimeterT2 * (halfPerimeterT2 - b) * (halfPerimeterT2 - q) * (halfPerimeterT2 - r));
        double halfPerimeterT3 = (c + r + s) / 2;
        double areaT3 = Math.sqrt(halfPerimeterT3 * (halfPerimeterT3 - c) * (halfPerimeterT3 - r) * (halfPerimeterT3 - s));
        double halfPerimeterT4 = (d + s + p) / 2;
        double areaT4 = Math.sqrt(halfPerimeterT4 * (halfPerimeterT4 - d) * (halfPerimeterT4 - s) * (halfPerimeterT4 - p));
        return (Math.abs((areaT1 + areaT2 + areaT3 + areaT4) - (a * b))) < 0.5;
    }

    private boolean isButton(MotionEvent event, Rect rect) {
        // The bounds are inclusive, so a touch exactly on a rectangle edge counts as a hit.
        return (event.getX(0) >= rect.left && event.getX(0) <= rect.right)
                && (event.getY(0) >= rect.top && event.getY(0) <= rect.bottom);
    }

    private boolean isInResize(MotionEvent event) {
        // The 20 px slop enlarges the resize handle's hit area on every side; ACTION_MOVE also
        // uses it to decide whether a resize held at a limit ends.
        int offset = 20;
        int left = resize_rect.left - offset;
        int right = resize_rect.right + offset;
        int top = resize_rect.top - offset;
        int bottom = resize_rect.bottom + offset;
        return (event.getX(0) >= left && event.getX(0) <= right) && (event.getY(0) >= top && event.getY(0) <= bottom);
    }

    private void midPointToStart(MotionEvent event) {
        float[] f = new float[9];
        matrix.getValues(f);
        float x1 = f[0] * 0 + f[1] * 0 + f[2];
        float y1 = f[3] * 0 + f[4] * 0 + f[5];
        // midPoint lies halfway between corner 1 and the first pointer; with corner 1 at (100,
        // 100) and a touch at (300, 500) it is (200, 300).
        x1 += event.getX(0);
        y1 += event.getY(0);
        x1 = x1 / 2;
        y1 = y1 / 2;
        midPoint.set(x1, y1);
    }

    private void midDiagonalPoint(PointF b) {
        float[] f = new float[9];
        matrix.getValues(f);
        float x1 = f[0] * 0 + f[1] * 0 + f[2];
        float y1 = f[3] * 0 + f[4] * 0 + f[5];
        float x2 = f[0] * bitmap.getWidth() + f[1] * bitmap.getHeight() + f[2];
        float y2 = f[3] * bitmap.getWidth() + f[4] * bitmap.getHeight() + f[5];
        x1 += x2;
        y1 += y2;
        x1 = x1 / 2;
        y1 = y1 / 2;
        b.set(x1, y1);
    }

    private float rotationToStart(MotionEvent event) {
        float[] f = new float[9];
        matrix.getValues(f);
        float x0 = f[0] * 0 + f[1] * 0 + f[2];
        float y0 = f[3] * 0 + f[4] * 0 + f[5];
        // Angle of the first pointer around corner 1, measured from the positive x axis; screen y
        // grows downward, so positive angles run clockwise, matching postRotate.
        double arc = Math.atan2(event.getY(0) - y0, event.getX(0) - x0);
        return (float) Math.toDegrees(arc);
    }

    private float diagonalLength(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - midPoint.x, event.getY(0) - midPoint.y);
    }

    private float pointerSpacing(MotionEvent event) {
        // Returns 0 unless exactly two pointers are down, so a third finger makes the pinch scale
        // by 1 until only two remain.
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } else {
            return 0f;
        }
    }

    public void setOperationListener(OpLstnr operationListener) {
        this.operationListener = operationListener;
    }

    public void setInEdit(boolean inEdit) {
        // Hides or shows the outline and handles only; touch handling never reads isEdit.
        isEdit = inEdit;
        invalidate();
    }

    /**
     * Callbacks to the host: DeleteClick on a delete tap, Top after bringToFront and Edit after
     * every handled touch event. Each call is skipped when no listener is set.
     */
    public interface OpLstnr {
        void DeleteClick();

        void Edit(StickerClip view);

        void Top(StickerClip view);
    }
}
