/*
 * Shows a text one character further on each main-thread tick. animateText resets the state and
 * schedules typeNext, which reschedules itself until the text is complete.
 */
package com.xd.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that types its text one character per delay.
 */
public class Typewriter extends AppCompatTextView {

    private final Handler typeHandler = new Handler(Looper.getMainLooper());
    private CharSequence typedText = "";
    private int typedIndex;
    /**
     * Default 150 ms; a change applies from the next scheduled tick.
     */
    private long delay = 150;

    private final Runnable typeNext = new Runnable() {
        @Override
        public void run() {
            // Text set by someone else since the last character ends the typing.
            if (!TextUtils.equals(getText(), typedText.subSequence(0, typedIndex))) {
                return;
            }
            // Example: "Hi" shows "H", then "Hi", and stops once typedIndex reaches 2.
            setText(typedText.subSequence(0, ++typedIndex));
            if (typedIndex < typedText.length()) {
                typeHandler.postDelayed(this, delay);
            }
        }
    };

    public Typewriter(Context context) {
        super(context);
    }

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCharacterDelay(long ms) {
        delay = ms;
    }

    public void animateText(CharSequence text) {
        // Dropping a pending tick first keeps an earlier animation from typing into the new state.
        typeHandler.removeCallbacks(typeNext);
        typedText = text;
        typedIndex = 0;
        setText("");
        // Empty text schedules nothing and leaves the view empty.
        if (text.length() > 0) {
            typeHandler.postDelayed(typeNext, delay);
        }
    }
}
