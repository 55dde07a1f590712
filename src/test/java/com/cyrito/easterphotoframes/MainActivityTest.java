/*
 * Launches MainActivity under Robolectric and finds each handle by drawing the sticker into a
 * bitmap and averaging the pixels of that handle's exact colour. Native graphics mode is what
 * makes the drawing fill real pixels. Touches go through the activity's dispatchTouchEvent in the
 * sticker's own coordinates, so a touch no view takes reaches the activity. Each test draws before
 * its first touch and compares handle centres redrawn after the gesture.
 */
package com.cyrito.easterphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyrito.easterphotoframes.Surya_Extras.StickerClip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sticker jobs, through the launcher activity, with touches at the handles as last drawn. The
 * default display is 320 x 470 px, so StickerClip sizes by 470, and the 200 x 150 sticker gets
 * minScale 58/200, maxScale 470/200 and is placed at (0.29 + 2.35) / 4 = 0.66.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Handle colours, by the corner each handle sits on: front, delete, mirror, resize. */
    private static final int[] HANDLES = {0xFF6A1B9A, 0xFFC62828, 0xFF2E7D32, 0xFF1565C0};
    /**
     * The drawing is shifted by this margin inside a 1670 px square (2 * 600 + 470), so handles
     * that reach past the view after scaling or turning still land on the bitmap.
     */
    private static final int MARGIN = 600;

    private MainActivity activity;
    private StickerClip sticker;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        sticker = activity.sticker;
    }

    /** Draws the sticker, margin included, and returns the centre of each handle, null if none. */
    private PointF[] corners() {
        int size = 2 * MARGIN + 470;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(MARGIN, MARGIN);
        sticker.draw(canvas);
        int[] pixels = new int[size * size];
        bitmap.getPixels(pixels, 0, size, 0, 0, size, size);
        PointF[] centres = new PointF[4];
        for (int k = 0; k < 4; k++) {
            double sx = 0, sy = 0;
            int n = 0;
            // Only pixels of exactly the handle colour count, so blended edge pixels drop out; x
            // is i % size and y is i / size.
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] == HANDLES[k]) {
                    sx += i % size;
                    sy += i / size;
                    n++;
                }
            }
            // Adding 0.5 moves to the pixel's middle, and subtracting the margin returns to
            // sticker coordinates; with no matching pixel, as when editing is off, the handle is
            // null.
            centres[k] = n == 0 ? null : new PointF((float) (sx / n) + 0.5f - MARGIN, (float) (sy / n) + 0.5f - MARGIN);
        }
        return centres;
    }

    /** Sends one event through the activity, pointers given in the sticker's coordinates. */
    private boolean touch(int action, float... xy) {
        int[] at = new int[2];
        // Events are dispatched in window coordinates, so each pointer is offset by where the
        // sticker sits in the window.
        sticker.getLocationInWindow(at);
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i] + at[0];
            coords[i].y = xy[2 * i + 1] + at[1];
        }
        MotionEvent event = MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        return activity.dispatchTouchEvent(event);
    }

    private void tap(PointF p) {
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
    }

    private static float width(PointF[] c) {
        // The front-to-delete distance is the drawn top edge, which stays true when the sticker is
        // turned; unscaled it is 0.66 * 200 = 132.
        return (float) Math.hypot(c[1].x - c[0].x, c[1].y - c[0].y);
    }

    private static void assertNear(PointF expected, PointF actual) {
        assertEquals(expected.x, actual.x, 2);
        assertEquals(expected.y, actual.y, 2);
    }

    @Test
    public void placesTheStickerWithBorderAndHandlesUntilEditEnds() {
        PointF[] c = corners();
        // At 0.66 the sticker is 132 x 99, so the handles lie 132 apart in x and 99 in y around
        // (184, 285).
        assertNear(new PointF(118, 235.5f), c[0]);
        assertNear(new PointF(250, 235.5f), c[1]);
        assertNear(new PointF(118, 334.5f), c[2]);
        assertNear(new PointF(250, 334.5f), c[3]);
        Bitmap bitmap = Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(bitmap));
        // Drawn unshifted, the centre pixel shows the image, and row 235, on the top edge at
        // 235.5, shows the border.
        assertEquals(0xFFF9A825, bitmap.getPixel(184, 285));
        assertEquals(0xFFFF0000, bitmap.getPixel(184, 235));

        sticker.setInEdit(false);
        bitmap.eraseColor(0);
        sticker.draw(new Canvas(bitmap));
        assertEquals(0, bitmap.getPixel(184, 235));
        for (PointF handle : corners()) {
            assertNull(handle);
        }
    }

    @Test
    public void dragMovesTheStickerByTheFingersMove() {
        PointF[] before = corners();
        // A down on the body is consumed; moves of (20, 10) then (10, -40) add up to (30, -30),
        // the shift every handle must show.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 180, 280));
        touch(MotionEvent.ACTION_MOVE, 200, 290);
        touch(MotionEvent.ACTION_MOVE, 210, 250);
        touch(MotionEvent.ACTION_UP, 210, 250);
        PointF[] after = corners();
        for (int k = 0; k < 4; k++) {
            assertNear(new PointF(before[k].x + 30, before[k].y - 30), after[k]);
        }
    }

    @Test
    public void pinchScalesDampedAndStopsAtTheLimits() {
        corners();
        touch(MotionEvent.ACTION_DOWN, 180, 280);
        // The second finger goes down as pointer index 1, 100 px from the first; later spreads are
        // compared with this one.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 280, 280, 280);
        // Spreading from 100 to 300 px scales each move by (3 - 1) * 0.09 + 1 = 1.18.
        touch(MotionEvent.ACTION_MOVE, 180, 280, 480, 280);
        assertEquals(132 * 1.18f, width(corners()), 2);
        for (int i = 0; i < 20; i++) {
            // Each repeat of the 300 px spread scales by 1.18 again, so the width runs 132 *
            // 1.18^n: about 420 after seven steps, where an eighth, about 496, would pass 470.
            touch(MotionEvent.ACTION_MOVE, 180, 280, 480, 280);
            corners();
        }
        float max = width(corners());
        assertTrue(max < 470 && max * 1.18f >= 470);
        // Closing to 50 px scales by 0.955 until the next step would pass 58 px.
        for (int i = 0; i < 60; i++) {
            // From about 420 px, 60 steps of 0.955 would go below 27 px, so the loop surely
            // reaches the 58 px floor.
            touch(MotionEvent.ACTION_MOVE, 180, 280, 230, 280);
            corners();
        }
        float min = width(corners());
        assertTrue(min > 58 && min * 0.955f <= 58);
    }

    @Test
    public void cornerHandleRotatesAndScalesWithinLimits() {
        PointF[] c = corners();
        // The centre is midway between the front and resize handles, at (184, 285), leaving the
        // resize handle 66 right and 49.5 down, 82.5 px away.
        PointF centre = new PointF((c[0].x + c[3].x) / 2, (c[0].y + c[3].y) / 2);
        float dx = c[3].x - centre.x, dy = c[3].y - centre.y;
        assertTrue(touch(MotionEvent.ACTION_DOWN, c[3].x, c[3].y));
        // Turning the finger 30 degrees about the centre turns the sticker with it, corner on finger.
        double turn = Math.toRadians(30);
        PointF finger = new PointF(centre.x + (float) (dx * Math.cos(turn) - dy * Math.sin(turn)),
                centre.y + (float) (dx * Math.sin(turn) + dy * Math.cos(turn)));
        touch(MotionEvent.ACTION_MOVE, finger.x, finger.y);
        PointF[] turned = corners();
        assertNear(finger, turned[3]);
        assertEquals(30, Math.toDegrees(Math.atan2(turned[1].y - turned[0].y, turned[1].x - turned[0].x)), 1);
        assertEquals(132, width(turned), 2);
        // Half as far again from the centre: 1.5 times the size.
        PointF out = new PointF(centre.x + (finger.x - centre.x) * 1.5f, centre.y + (finger.y - centre.y) * 1.5f);
        touch(MotionEvent.ACTION_MOVE, out.x, out.y);
        // The finger is now 123.75 px out, and 123.75 / 125 = 0.99, so the width is 200 * 0.99 =
        // 198.
        assertEquals(198, width(corners()), 2);
        // Past maxScale (2.35 of the 125 px half diagonal from the centre) the step is dropped.
        touch(MotionEvent.ACTION_MOVE, centre.x + (finger.x - centre.x) * 4, centre.y + (finger.y - centre.y) * 4);
        // Four times 82.5 is 330 px, beyond 2.35 * 125 = 293.75, so the width stays 198.
        assertEquals(198, width(corners()), 2);
    }

    @Test
    public void mirrorHandleFlipsTheStickerInPlace() {
        PointF[] before = corners();
        // The flip swaps left and right about the centre, so each handle ends where its horizontal
        // neighbour was.
        tap(before[2]);
        PointF[] after = corners();
        assertNear(before[1], after[0]);
        assertNear(before[0], after[1]);
        assertNear(before[3], after[2]);
        assertNear(before[2], after[3]);
    }

    @Test
    public void frontHandleBringsTheStickerToFrontAndReportsTop() {
        ViewGroup frame = (ViewGroup) sticker.getParent();
        frame.addView(new View(activity));
        final StickerClip[] reported = new StickerClip[1];
        sticker.setOperationListener(new StickerClip.OpLstnr() {
            @Override
            public void DeleteClick() {
            }

            @Override
            public void Edit(StickerClip view) {
            }

            @Override
            public void Top(StickerClip view) {
                reported[0] = view;
            }
        });
        tap(corners()[0]);
        assertEquals(sticker, reported[0]);
        // The listener's Top does nothing here, so the reordering comes from the sticker's own tap
        // handling.
        assertEquals(sticker, frame.getChildAt(frame.getChildCount() - 1));
    }

    @Test
    public void deleteHandleTakesTheStickerOffTheScreen() {
        ViewGroup frame = (ViewGroup) sticker.getParent();
        tap(corners()[1]);
        assertNull(sticker.getParent());
        // The content frame held only the sticker, so a delete leaves it empty.
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void touchOutsideIsNotConsumedAndHidesHandlesUntilTheStickerIsTouched() {
        corners();
        // (20, 20) lies left of the body, which spans x 118 to 250, so nothing consumes it and the
        // activity ends editing.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 20, 20));
        assertNull(corners()[0]);
        tap(new PointF(184, 285));
        assertNotNull(corners()[0]);
    }
}
