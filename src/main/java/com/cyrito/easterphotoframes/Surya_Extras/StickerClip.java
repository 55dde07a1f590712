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

/**
 * Shows one sticker bitmap through a Matrix. The user can drag it, pinch it, rotate and scale it
 * from the corner handle, mirror it, bring it to the front or delete it. Results are reported
 * through OpLstnr.
 */
public class StickerClip extends AppCompatImageView {

    /**
     * Handle icons are drawn and hit-tested at 70% of their decoded size. For example, a 60 px
     * icon gets a 42 px box.
     */
    private static final float scale_bmp = 0.7f;
    /**
     * Two-finger gaps under this many pixels count as no pinch. This keeps scale ratios from being
     * taken off a near-zero distance.
     */
    final float pntrLimitDis = 20f;
    final float pointerZoom = 0.09f;
    final long stickerId;
    private Paint StickerClipPaint;
    private boolean InSide;
    private double diglent;
    private float rot_degree;
    private float old_dist;
    private float lent_last;
    private Bitmap top, delete, flipV, resize, bmpm;
    private Rect delete_rect, resize_rect, flipV_rect, top_rect;
    private OpLstnr operationListener;
    private float lastx, lasty;
    private PointF midpnt = new PointF();
    private Matrix matr = new Matrix();
    private boolean isEdit = true, isResize = false, isPntDown = false, isHorMirror = false;
    /**
     * initBmps overwrites minsc and maxsc before setBmp reads them, so these starting values never
     * reach the first placement.
     */
    private float minsc = 0.5f, maxsc = 1.2f, orgwidth = 0;
    private int deleteWidth, deleteHeight, resizeWidth, resizeHeight, flipVWidth,
            flipVHeight, topHeight, topWidth;
    int screenWidth;
    int screenHeight;
    DisplayMetrics dispmetr;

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
        StickerClipPaint = new Paint();
        StickerClipPaint.setColor(getResources().getColor(R.color.red));
        StickerClipPaint.setAntiAlias(true);
        StickerClipPaint.setDither(true);
        StickerClipPaint.setStyle(Paint.Style.STROKE);
        StickerClipPaint.setStrokeWidth(2);
        dispmetr = this.getResources().getDisplayMetrics();
        // All sizing below reads screenHeight.
        screenWidth = dispmetr.widthPixels;
        screenHeight = dispmetr.heightPixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn, and no hit rectangle is set, until a bitmap is given.
        if (bmpm != null) {
            float[] f = new float[9];
            matr.getValues(f);
            // Maps the bitmap corners through the matrix (x' = f0*u + f1*v + f2, y' = f3*u + f4*v
            // + f5): 1 = (0,0), 2 = (w,0), 3 = (0,h), 4 = (w,h). The corners follow the bitmap, so
            // after a mirror or rotation corner 1 need not be at the top-left.
            float x1 = f[0] * 0 + f[1] * 0 + f[2];
            float y1 = f[3] * 0 + f[4] * 0 + f[5];
            float x2 = f[0] * bmpm.getWidth() + f[1] * 0 + f[2];
            float y2 = f[3] * bmpm.getWidth() + f[4] * 0 + f[5];
            float x3 = f[0] * 0 + f[1] * bmpm.getHeight() + f[2];
            float y3 = f[3] * 0 + f[4] * bmpm.getHeight() + f[5];
            float x4 = f[0] * bmpm.getWidth() + f[1] * bmpm.getHeight() + f[2];
            float y4 = f[3] * bmpm.getWidth() + f[4] * bmpm.getHeight() + f[5];
            canvas.save();
            canvas.drawBitmap(bmpm, matr, null);
            // The hit rectangles are rebuilt on every draw, centred on their corners: delete on 2,
            // resize on 4, top on 1, flip on 3. Touch tests therefore use the last drawn position.
            // The rectangles update even when isEdit is false.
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
                canvas.drawLine(x1, y1, x2, y2, StickerClipPaint);
                canvas.drawLine(x2, y2, x4, y4, StickerClipPaint);
                canvas.drawLine(x3, y3, x4, y4, StickerClipPaint);
                canvas.drawLine(x3, y3, x1, y1, StickerClipPaint);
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
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
        setBmp(bmp);
    }

    /**
     * Replaces the sticker and resets move, scale and rotation. initBmps must run before sc is
     * computed, because sc comes from the new limits. For example, minsc 0.5 and maxsc 4 give sc =
     * 1.125 about the bitmap centre.
     */
    public void setBmp(Bitmap bm) {
        matr.reset();
        bmpm = bm;
        setDiagLength();
        initBmps();
        int WidthBmp = bmpm.getWidth();
        int HeightBmp = bmpm.getHeight();
        orgwidth = WidthBmp;
        float sc = (minsc + maxsc) / 4;
        matr.postScale(sc, sc, WidthBmp / 2, HeightBmp / 2);
        matr.postTranslate(screenHeight / 4 - WidthBmp / 6, screenHeight / 2 - HeightBmp / 6);
        invalidate();
    }

    private void setDiagLength() {
        // Half the bitmap diagonal in bitmap pixels; a 400x300 bitmap gives 250. Corner resizing
        // divides the finger's distance from the pivot by this value to get the implied scale.
        diglent = Math.hypot(bmpm.getWidth(), bmpm.getHeight()) / 2;
    }

    /**
     * The scale limits come from the longer side: at least screenHeight/8 on screen and at most
     * screenHeight. For example, with screenHeight 1600 a 400x300 bitmap gets minsc 200/400 = 0.5
     * and maxsc 1600/400 = 4. A side already below the minimum gets minsc 1, and a side above
     * screenHeight gets maxsc 1.
     */
    private void initBmps() {
        if (bmpm.getWidth() >= bmpm.getHeight()) {
            float minimumVisibleSize = screenHeight / 8;
            if (bmpm.getWidth() < minimumVisibleSize) {
                minsc = 1;
            } else {
                minsc = minimumVisibleSize * 1f / bmpm.getWidth();
            }
            if (bmpm.getWidth() > screenHeight) {
                maxsc = 1;
            } else {
                maxsc = screenHeight * 1f / bmpm.getWidth();
            }
        } else {
            float minimumVisibleSize = screenHeight / 8;
            if (bmpm.getHeight() < minimumVisibleSize) {
                minsc = 1;
            } else {
                minsc = minimumVisibleSize * 1f / bmpm.getHeight();
            }
            if (bmpm.getHeight() > screenHeight) {
                maxsc = 1;
            } else {
                maxsc = screenHeight * 1f / bmpm.getHeight();
            }
        }
        top = BitmapFactory.decodeResource(getResources(), R.drawable.bringfront);
        delete = BitmapFactory.decodeResource(getResources(), R.drawable.close);
        flipV = BitmapFactory.decodeResource(getResources(), R.drawable.flipclip);
        resize = BitmapFactory.decodeResource(getResources(), R.drawable.expand);
        deleteWidth = (int) (delete.getWidth() * scale_bmp);
        deleteHeight = (int) (delete.getHeight() * scale_bmp);
        resizeWidth = (int) (resize.getWidth() * scale_bmp);
        resizeHeight = (int) (resize.getHeight() * scale_bmp);
        flipVWidth = (int) (flipV.getWidth() * scale_bmp);
        flipVHeight = (int) (flipV.getHeight() * scale_bmp);
        topWidth = (int) (top.getWidth() * scale_bmp);
        topHeight = (int) (top.getHeight() * scale_bmp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean Touching = true;
        float scale = 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The order of the tests decides which action wins where handles overlap. Resize
                // is tested with a 20 px margin.
                if (isButton(event, delete_rect)) {
                    if (operationListener != null) {
                        operationListener.DeleteClick();
                    }
                } else if (isInResize(event)) {
                    isResize = true;
                    rot_degree = rotation2Start(event);
                    midToStart(event);
                    lent_last = diagonal_Length(event);
                } else if (isButton(event, flipV_rect)) {
                    PointF midPt = new PointF();
                    midDiag_Point(midPt);
                    matr.postScale(-1, 1, midPt.x, midPt.y);
                    isHorMirror = !isHorMirror;
                    invalidate();
                } else if (isButton(event, top_rect)) {
                    bringToFront();
                    if (operationListener != null) {
                        operationListener.Top(this);
                    }
                } else if (isInBitmap(event)) {
                    InSide = true;
                    lastx = event.getX(0);
                    lasty = event.getY(0);
                } else {
                    // Returning false on ACTION_DOWN means the view gets no further events from
                    // this gesture, so those touches reach views underneath.
                    Touching = false;
                }
            }
            break;
            // A second finger starts a pinch only when the two fingers are more than 20 px apart.
            // Either way, it ends any drag or corner resize.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (touchgaping(event) > pntrLimitDis) {
                    old_dist = touchgaping(event);
                    isPntDown = true;
                    midToStart(event);
                } else {
                    isPntDown = false;
                }
                InSide = false;
                isResize = false;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (isPntDown) {
                    float newDist = touchgaping(event);
                    // touchgaping returns 0 unless exactly two pointers are down.
                    if (newDist == 0 || newDist < pntrLimitDis) {
                        scale = 1;
                    } else {
                        // The pinch is damped. Spreading from 200 to 300 px gives (1.5 - 1) * 0.09
                        // + 1 = 1.045. The ratio is taken against the gap at pointer-down, so the
                        // factor is applied again on every move event.
                        scale = (newDist / old_dist - 1) * pointerZoom + 1f;
                    }
                    // The current width is estimated from the horizontal gap between the two
                    // bottom-corner handles as last drawn, relative to orgwidth.
                    float newSize = scale * Math.abs(flipV_rect.left - resize_rect.left);
                    float newScale = newSize / orgwidth;
                    // Only a step that would push past a limit is dropped. Scaling back the other
                    // way still works.
                    if ((newScale <= minsc && scale < 1) || (newScale >= maxsc && scale > 1)) {
                        scale = 1;
                    } else {
                        lent_last = diagonal_Length(event);
                    }
                    matr.postScale(scale, scale, midpnt.x, midpnt.y);
                    invalidate();
                } else if (isResize) {
                    // rot_degree is refreshed on every move, so rotation is applied step by step.
                    // Each step is twice the change in the finger's angle around corner 1.
                    float rotation = rotation2Start(event) - rot_degree;
                    matr.postRotate(2 * rotation, midpnt.x, midpnt.y);
                    rot_degree = rotation2Start(event);
                    scale = diagonal_Length(event) / lent_last;
                    // The finger distance over diglent gives the scale. At a limit the step is
                    // ignored, and if the finger has also left the handle area, the resize ends.
                    if ((diagonal_Length(event) / diglent <= minsc && scale < 1)
                            || (diagonal_Length(event) / diglent >= maxsc && scale > 1)) {
                        if (!isInResize(event)) {
                            isResize = false;
                        }
                        scale = 1;
                    } else {
                        lent_last = diagonal_Length(event);
                    }
                    matr.postScale(scale, scale, midpnt.x, midpnt.y);
                    invalidate();
                } else if (InSide) {
                    float newx = event.getX(0);
                    float newy = event.getY(0);
                    float diffx = newx - lastx;
                    float diffy = newy - lasty;
                    // Dragging moves by the first pointer's change since the previous event.
                    matr.postTranslate(diffx, diffy);
                    lastx = newx;
                    lasty = newy;
                    invalidate();
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                isResize = false;
                InSide = false;
                isPntDown = false;
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                isResize = false;
                InSide = false;
                isPntDown = false;
            }
            break;
        }
        // Edit fires for every event the view consumes, moves included.
        if (Touching && operationListener != null) {
            operationListener.Edit(this);
        }
        return Touching;
    }

    private boolean isInBitmap(MotionEvent event) {
        float[] f = new float[9];
        matr.getValues(f);
        float x1 = f[0] * 0 + f[1] * 0 + f[2];
        float y1 = f[3] * 0 + f[4] * 0 + f[5];
        float x2 = f[0] * bmpm.getWidth() + f[1] * 0 + f[2];
        float y2 = f[3] * bmpm.getWidth() + f[4] * 0 + f[5];
        float x3 = f[0] * 0 + f[1] * bmpm.getHeight() + f[2];
        float y3 = f[3] * 0 + f[4] * bmpm.getHeight() + f[5];
        float x4 = f[0] * bmpm.getWidth() + f[1] * bmpm.getHeight() + f[2];
        float y4 = f[3] * bmpm.getWidth() + f[4] * bmpm.getHeight() + f[5];
        float[] x_points = {x1, x2, x4, x3};
        float[] y_points = {y1, y2, y4, y3};
        return Rect_Point(x_points, y_points, event.getX(0), event.getY(0));
    }

    /**
     * A point lies inside the quad when the four triangles it forms with the edges add up to the
     * quad's area. Outside the quad, their sum is larger. The vertices must be given in order
     * around the quad.
     */
    private boolean Rect_Point(float[] x_vertices, float[] y_vertices, float x, float y) {
        double a = Math.hypot(x_vertices[0] - x_vertices[1], y_vertices[0] - y_vertices[1]);
        double b = Math.hypot(x_vertices[1] - x_vertices[2], y_vertices[1] - y_vertices[2]);
        double c = Math.hypot(x_vertices[3] - x_vertices[2], y_vertices[3] - y_vertices[2]);
        double d = Math.hypot(x_vertices[0] - x_vertices[3], y_vertices[0] - y_vertices[3]);
        double p = Math.hypot(x - x_vertices[0], y - y_vertices[0]);
        double q = Math.hypot(x - x_vertices[1], y - y_vertices[1]);
        double r = Math.hypot(x - x_vertices[2], y - y_vertices[2]);
        double s = Math.hypot(x - x_vertices[3], y - y_vertices[3]);
        double halfPerimeterT1 = (a + p + q) / 2;
        double areaT1 = Math.sqrt(halfPerimeterT1 * (halfPerimeterT1 - a) * (halfPerimeterT1 - p) * (halfPerimeterT1 - q));
        double halfPerimeterT2 = (b + q + r) / 2;
        double areaT2 = Math.sqrt(halfPerimeterT2 * (halfPerimeterT2 - b) * (halfPerimeterT2 - q) * (halfPerimeterT2 - r));
        double halfPerimeterT3 = (c + r + s) / 2;
        double areaT3 = Math.sqrt(halfPerimeterT3 * (halfPerimeterT3 - c) * (halfPerimeterT3 - r) * (halfPerimeterT3 - s));
        double halfPerimeterT4 = (d + s + p) / 2;
        double areaT4 = Math.sqrt(halfPerimeterT4 * (halfPerimeterT4 - d) * (halfPerimeterT4 - s) * (halfPerimeterT4 - p));
        // a*b is the area only because a and b are adjacent sides of a rectangle. The tolerance is
        // 0.5 square pixels.
        return (Math.abs((areaT1 + areaT2 + areaT3 + areaT4) - (a * b))) < 0.5;
    }

    private boolean isButton(MotionEvent event, Rect rect) {
        int left = rect.left;
        int right = rect.right;
        int top = rect.top;
        int bottom = rect.bottom;
        return (event.getX(0) >= left && event.getX(0) <= right) && (event.getY(0) >= top && event.getY(0) <= bottom);
    }

    private boolean isInResize(MotionEvent event) {
        // A 20 px margin makes the small resize handle easier to grab.
        int loffset = 20;
        int left = resize_rect.left - loffset;
        int right = resize_rect.right + loffset;
        int top = resize_rect.top - loffset;
        int bottom = resize_rect.bottom + loffset;
        return (event.getX(0) >= left && event.getX(0) <= right) && (event.getY(0) >= top && event.getY(0) <= bottom);
    }

    /**
     * The pivot is halfway between corner 1 and the first finger, and it stays fixed for the rest
     * of the gesture.
     */
    private void midToStart(MotionEvent event) {
        float[] f = new float[9];
        matr.getValues(f);
        float x1 = f[0] * 0 + f[1] * 0 + f[2];
        float y1 = f[3] * 0 + f[4] * 0 + f[5];
        x1 += event.getX(0);
        y1 += event.getY(0);
        x1 = x1 / 2;
        y1 = y1 / 2;
        midpnt.set(x1, y1);
    }

    /**
     * The bitmap centre is the midpoint of corners 1 and 4. Mirroring about it leaves the sticker
     * in place.
     */
    private void midDiag_Point(PointF b) {
        float[] f = new float[9];
        matr.getValues(f);
        float x1 = f[0] * 0 + f[1] * 0 + f[2];
        float y1 = f[3] * 0 + f[4] * 0 + f[5];
        float x2 = f[0] * bmpm.getWidth() + f[1] * bmpm.getHeight() + f[2];
        float y2 = f[3] * bmpm.getWidth() + f[4] * bmpm.getHeight() + f[5];
        x1 += x2;
        y1 += y2;
        x1 = x1 / 2;
        y1 = y1 / 2;
        b.set(x1, y1);
    }

    private float rotation2Start(MotionEvent event) {
        float[] f = new float[9];
        matr.getValues(f);
        float x0 = f[0] * 0 + f[1] * 0 + f[2];
        float y0 = f[3] * 0 + f[4] * 0 + f[5];
        // atan2 gives the first finger's angle around corner 1, in degrees from -180 to 180.
        double arc = Math.atan2(event.getY(0) - y0, event.getX(0) - x0);
        return (float) Math.toDegrees(arc);
    }

    private float diagonal_Length(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - midpnt.x, event.getY(0) - midpnt.y);
    }

    private float touchgaping(MotionEvent event) {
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

    public void setInEdit(boolean bool) {
        isEdit = bool;
        invalidate();
    }

    public interface OpLstnr {
        void DeleteClick();

        void Edit(StickerClip view);

        void Top(StickerClip view);
    }
}
