/*
 * Runnable that calls handle only when delay milliseconds (500 by default) have passed since the
 * last accepted run. Calls in between do nothing.
 */
package com.bradevel.tisane.util;

/** 以时间阻塞run */
public abstract class BlockRunnable implements Runnable {

    private long time_next;
    private long delay = 500;

    public BlockRunnable() {

    }

    public BlockRunnable(long delay) {
        this.delay = delay;
    }

    @Override
    public final void run() {

        if (System.currentTimeMillis() > time_next) {
            time_next = System.currentTimeMillis() + delay;
            handle();
        }
    }

    public abstract void handle();
}
