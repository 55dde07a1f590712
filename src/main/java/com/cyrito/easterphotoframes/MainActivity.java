/*
 * Shows one StickerClip as the entire content view and wires its listener so that delete detaches
 * it from its parent, edit turns editing on, and Top does nothing. Because setContentView puts the
 * sticker into the window's content frame, a delete leaves that frame empty.
 */
package com.cyrito.easterphotoframes;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.cyrito.easterphotoframes.Surya_Extras.StickerClip;

/**
 * Launcher: shows one sticker full screen. A touch that the sticker does not take hides its handles.
 */
public class MainActivity extends Activity {

    StickerClip sticker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sticker = new StickerClip(this);
        sticker.setImageResource(R.drawable.sticker);
        sticker.setOperationListener(new StickerClip.OpLstnr() {
            @Override
            public void DeleteClick() {
                ((ViewGroup) sticker.getParent()).removeView(sticker);
            }

            @Override
            public void Edit(StickerClip view) {
                view.setInEdit(true);
            }

            @Override
            public void Top(StickerClip view) {
            }
        });
        setContentView(sticker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent runs only for touches that no view in the window consumed, so
        // touches the sticker handles never reach here.
        sticker.setInEdit(false);
        return super.onTouchEvent(event);
    }
}
