/*
 * Click listener that runs the subclass's call() only when its own DelayChecker's valid() returns
 * true.
 */
package com.bradevel.tisane.util;

import android.view.View;

public abstract class OnOneClickInShortTime implements View.OnClickListener{
    private DelayChecker delayChecker = new DelayChecker();

    @Override
    public void onClick(View v) {
        if(delayChecker.valid()){
            call();
        }
    }

    protected abstract void call();
}
