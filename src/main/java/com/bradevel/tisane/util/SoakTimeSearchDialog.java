/*
 * Non-cancelable dialog that shows one soak bucket's details, rendering the state code as a label
 * and color scheme the same way the soak list rows do. onCreate sets the layout and looks up the
 * views, so setBtn and showInfo work only after the dialog has been created, for example by
 * show(); before that the view fields are null. showInfo first picks the label and colors from the
 * state, then fills the texts. Because it is not cancelable, back presses and outside touches do
 * not dismiss it.
 */
package com.bradevel.tisane.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradevel.tisane.R;

public class SoakTimeSearchDialog extends Dialog {
    private TextView  toastBucketCode,
                      toastWaitAreaNum,
                      toastSoakTips,
                      toastTipsTime,
                      toastStartSoakTime,
                      toastSoakTime,
                      toastRecipeCode,
                      toastSoakTipsMinute;


    private Button toastQdbutton;

    public SoakTimeSearchDialog(Context context) {
        super(context, R.style.MyDialogStyle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
        this.setContentView(R.layout.my_soak_bucket_dialog);
        toastBucketCode  = (TextView) findViewById(R.id.toast_bucket_code);
        toastWaitAreaNum = (TextView) findViewById(R.id.toast_wait_area_num);
        toastSoakTips = (TextView) findViewById(R.id.toast_soak_tips);
        toastTipsTime    = (TextView) findViewById(R.id.toast_soak_tips_time);
        toastSoakTipsMinute = (TextView) findViewById(R.id.toast_soak_tips_minute);
        toastStartSoakTime = (TextView) findViewById(R.id.toast_soak_start_time);
        toastSoakTime = (TextView) findViewById(R.id.toast_soak_time);
        toastRecipeCode = (TextView) findViewById(R.id.toast_recipe_code);
        toastQdbutton = (Button) findViewById(R.id.toast_qdbutton);
    }

    public void setBtn(View.OnClickListener btnOnClickListener){
        toastQdbutton.setOnClickListener(btnOnClickListener);
    }

    /**
     * -1, 0 and 1 map to still soaking, soaking done and timed out, and any other number gives "".
     * A null or non-numeric state throws NumberFormatException.
     */
    private String changeStateToStr(String soakState) {
        if(Integer.valueOf(soakState) == -1) {
            return "还需浸泡";
        }else if (Integer.valueOf(soakState) == 0) {
            return "浸泡完成";
        }else if (Integer.valueOf(soakState) == 1) {
            return "浸泡超时";
        }
        return "";
    }

    /**
     * Nothing is reset first, so a code outside -1 to 1 leaves the colors from an earlier call in
     * place.
     */
    private void changeColor(String soakState) {
        if (Integer.valueOf(soakState) == -1) {
            toastSoakTips.setTextColor(Color.BLACK);
            toastTipsTime.setTextColor(Color.RED);
            toastSoakTipsMinute.setTextColor(Color.BLACK);
        }else if (Integer.valueOf(soakState) == 0) {//泡好了
            toastSoakTips.setTextColor(Color.parseColor("#8BC34A"));
            toastTipsTime.setTextColor(Color.parseColor("#8BC34A"));
            toastSoakTipsMinute.setTextColor(Color.parseColor("#8BC34A"));

        }else if (Integer.valueOf(soakState) == 1) {//超时
            toastSoakTips.setTextColor(Color.RED);
            toastTipsTime.setTextColor(Color.RED);
            toastSoakTipsMinute.setTextColor(Color.RED);
        }
    }

    public void showInfo(String bucketCode, String sysRecipeCode, String areaWaitName,
                         String soakState, int time,String startSoakTime,String soakTime){
        String chineseState = changeStateToStr(soakState);
        changeColor(soakState);
        toastBucketCode.setText(bucketCode);
        toastRecipeCode.setText(sysRecipeCode);
        // The character 区 is appended to the area name, so "3" shows as "3区".
        toastWaitAreaNum.setText(areaWaitName+"区");
        toastSoakTips.setText(chineseState);
        // The time is shown with two leading spaces, so 15 appears as "  15".
        toastTipsTime.setText("  "+time);
        toastStartSoakTime.setText(startSoakTime);
        toastSoakTime.setText(soakTime);

    }

}
