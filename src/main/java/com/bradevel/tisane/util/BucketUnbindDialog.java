/*
 * A dialog that cannot be cancelled, showing a bucket code and a recipe code with two buttons
 * whose click handlers the caller supplies. The views are looked up in onCreate, so showInfo,
 * setLeftBtn and setRightBtn work only after the dialog has been created, for example after
 * show().
 */
package com.bradevel.tisane.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradevel.tisane.R;

/**
 * Asks whether to unbind a faulty bucket from the recipe it is still bound to.
 */
public class BucketUnbindDialog extends Dialog {
    private TextView bucketCode, recipeCode;
    private Button leftBtn, rightBtn;

    public BucketUnbindDialog(Context context) {
        super(context, R.style.MyDialogStyle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside taps do nothing, and the dialog never dismisses itself, so the supplied
        // button handlers decide when it closes.
        this.setCancelable(false);
        this.setContentView(R.layout.bucket_unbind_dialog);
        bucketCode = (TextView) findViewById(R.id.unbind_bucket_code);
        recipeCode = (TextView) findViewById(R.id.unbind_recipe_code);
        leftBtn = (Button) findViewById(R.id.unbind_left);
        rightBtn = (Button) findViewById(R.id.unbind_right);
    }

    public void showInfo(String bucketCode, String sysRecipeCode) {
        this.bucketCode.setText(bucketCode);
        this.recipeCode.setText(sysRecipeCode);
    }

    public void setLeftBtn(View.OnClickListener listener) {
        leftBtn.setOnClickListener(listener);
    }

    public void setRightBtn(View.OnClickListener listener) {
        rightBtn.setOnClickListener(listener);
    }
}
