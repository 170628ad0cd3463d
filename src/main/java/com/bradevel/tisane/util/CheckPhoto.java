package com.bradevel.tisane.util;

import android.graphics.Bitmap;

/**
 * One photo taken on a checking screen.
 */
public class CheckPhoto {
    public Bitmap bitmap;
}
