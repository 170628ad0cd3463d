/*
 * Click listener that ignores clicks arriving within delay milliseconds (500 by default) of the
 * last accepted click. Accepted clicks go to handle.
 */
package com.bradevel.tisane.util;

import android.view.View;

/** 以时间阻塞onclick */
public abstract class BlockOnClickListener implements View.OnClickListener {

    private long time_next;
    private long delay = 500;

    public BlockOnClickListener() {

    }

    public BlockOnClickListener(long delay) {
        this.delay = delay;
    }

    @Override
    public final void onClick(View v) {

        // For example, a click at t=1000 sets the next allowed time to 1500, so a click at 1400 is
        // ignored.
        if (System.currentTimeMillis() > time_next) {
            time_next = System.currentTimeMillis() + delay;
            handle(v);
        }
    }

    public abstract void handle(View v);
}
