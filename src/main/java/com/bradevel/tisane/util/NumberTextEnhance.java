/*
 * Restricts an EditText to numeric text with a set number of decimal places and an optional range.
 * It pairs a key listener that drops disallowed keys with a TextWatcher that rewrites the text
 * after each change. enhance attaches both, and setDigits, resetMaxValue, resetMinValue, blockScan
 * and setKeyListener set the fields they read. When onTextChanged finds text to fix it calls
 * updateText, whose setText re-enters onTextChanged; afterTextChanged then moves the cursor to
 * where the last pass left the cursor field. With blockScan on, keys or changes arriving within
 * input_delay ms of the previous one count as a scanner burst.
 */
package com.bradevel.tisane.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.math.BigDecimal;

/**
 * 数字输入框增强
 */
public class NumberTextEnhance implements TextWatcher{
    private final EditText editText;
    /**
     * Maximum decimal places; 0 or less allows none.
     */
    private int digits=2;
    private BigDecimal max;
    private BigDecimal min;
    /**
     * Values written into the field when it goes out of range; setDigits fills them only while
     * still null, so a value given to resetMaxValue or resetMinValue before setDigits is kept.
     */
    private BigDecimal resetMaxValue;
    private BigDecimal resetMinValue;
    private boolean allow_negative=true;

    private boolean blockScan=false;
    /**
     * Burst state: the deadline for the next text change, plus the last two texts and cursor
     * positions, so a burst can be rolled back to the text from two changes earlier.
     */
    private long time_textchanged=0;
    private String prev_text="";
    private String prev_text2="";
    private int prev_start=0;
    private int prev_start2=0;
    /**
     * Burst window in ms, default 500, set by blockScan.
     */
    private long input_delay=500;

    /**
     * Caller's listener; it runs on every key after the built-in filter and may also consume the
     * key.
     */
    private View.OnKeyListener keyListener;

    private NumberTextEnhance(EditText editText) {
        this.editText = editText;
        this.editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //处理扫码枪输入
                if(blockScan) {
                    // A key before the deadline set by the previous key belongs to a burst; each
                    // key pushes the deadline forward by input_delay.
                    long c = System.currentTimeMillis();
                    if(c<time_keydown) {
                        time_keydown=c+input_delay;
                        // Enter inside a burst goes only to the caller's listener and is always
                        // consumed.
                        if(keyCode==KeyEvent.KEYCODE_ENTER) {
                            if (keyListener != null) {
                                keyListener.onKey(v, keyCode, event);
                            }
                            return true;
                        }
                    }
                    time_keydown=c+input_delay;
                }

                //返回 true 表示拦截该按键
                boolean consumed=false;
                // Back, Enter, Delete and the digit keys always pass; every other key is checked
                // below.
                if(!(keyCode==KeyEvent.KEYCODE_BACK ||
                        keyCode==KeyEvent.KEYCODE_ENTER ||
                        keyCode==KeyEvent.KEYCODE_DEL ||
                        (keyCode>=KeyEvent.KEYCODE_0 && keyCode<=KeyEvent.KEYCODE_9))) {
                    EditText editText = (EditText) v;
                    int start = editText.getSelectionStart();
                        // A point is refused when no decimals are allowed or the text already
                        // holds one; a minus is refused when negatives are off, the text already
                        // starts with one, or the cursor isn't at the start.
                        if (keyCode == KeyEvent.KEYCODE_PERIOD) {//输入 . 号
                            consumed = digits <= 0 || editText.getText().toString().indexOf(".") > -1;
                        } else if(keyCode==KeyEvent.KEYCODE_MINUS){
                            //输入 - 负号
                            consumed = !allow_negative || editText.getText().toString().startsWith("-") || start > 0;
                        } else {
                            // Any other key, letters included, is swallowed.
                            consumed = true;
                        }
                }
                if(keyListener!=null){
                    // The caller's listener is evaluated first, so it runs even for keys the
                    // filter consumed; either side returning true consumes the key.
                    consumed=keyListener.onKey(v,keyCode,event)||consumed;
                }
                return consumed;
            }
        });
        this.editText.addTextChangedListener(this);
    }

    public static NumberTextEnhance enhance(EditText editText){
        return new NumberTextEnhance(editText);
    }

    public NumberTextEnhance setKeyListener(View.OnKeyListener keyListener) {
        this.keyListener = keyListener;
        return this;
    }

    public NumberTextEnhance setDigits(int digits,BigDecimal max,BigDecimal min){
        this.digits=digits;
        this.max=max;
        this.min=min;
        if(resetMaxValue==null && max!=null){
            this.resetMaxValue=max;
        }
        if(resetMinValue==null && min!=null){
            this.resetMinValue=min;
        }
        // Negatives are allowed when there is no minimum or the minimum is below zero, so a
        // minimum of 0 turns the minus key off.
        if(min==null || min.compareTo(BigDecimal.ZERO)<0){
            this.allow_negative=true;
        }else{
            this.allow_negative=false;
        }
        return this;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    /**
     * time_keydown is the key-burst deadline; cursor is the position afterTextChanged applies;
     * block_scan_reset marks the next onTextChanged as caused by updateText.
     */
    private long time_keydown=0;
    private int cursor=0;
    private boolean block_scan_reset=false;
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // End of the inserted text, e.g. typing one char at index 3 gives 4; this is the cursor
        // unless a fix moves it.
        int pos=start+count;
        cursor=pos;
        String text=s.toString();

        if(blockScan) {
            long c = System.currentTimeMillis();
            // A change inside the window that updateText didn't cause restores the text from two
            // changes back, undoing the burst.
            if(c<time_textchanged && !block_scan_reset){
                updateText(prev_text2,prev_start2);
                return;
            }

            // Shift the history by one entry and extend the window.
            block_scan_reset=false;
            prev_text2=prev_text;
            prev_text=text;
            prev_start2=prev_start;
            prev_start=pos;
            time_textchanged=c+input_delay;
        }

        String new_text=text;

        // Keep only digits, '-' and '.'; a shorter result means something was dropped, and the
        // cursor goes to the end.
        new_text=new_text.replaceAll("[^\\-0-9\\.]","").trim();
        if(new_text.length()!=s.length()){
            text=new_text;
            pos=new_text.length();
            updateText(text,pos);
            return;
        }
        if(new_text.contains(".")){
            if(digits<=0){//不能有小数
                new_text=new_text.substring(0,new_text.indexOf("."));
                text=new_text;
                pos=new_text.length();
                updateText(text,pos);
                return;
            }else{
                // Digits after the point: "3.145" gives 5-1-1=3, which with digits=2 is cut to
                // substring(0,4), "3.14".
                int len=new_text.length()-1-new_text.indexOf(".");
                if(len>digits){
                    new_text=new_text.substring(0,new_text.indexOf(".")+digits+1);
                    text=new_text;
                    pos=new_text.length();
                    updateText(text,pos);
                    return;
                }
            }
        }
        if(new_text.equals(".")){
            text="0.";
            pos=2;
            updateText(text,pos);
            return;
        }
        // A leading zero followed by another digit resets the text to "0", so "05" becomes "0"
        // while "0.5" passes.
        if(new_text.startsWith("0") && new_text.length()>1 && new_text.charAt(1)!='.'){
            text="0";
            pos=1;
            updateText(text,pos);
            return;
        }
        //最大最小值控制
        BigDecimal num;
        if(new_text.length()>0){
            // Partial inputs that can't parse yet count as zero so typing can go on.
            if("-".equals(new_text) || "-.".equals(new_text) || "0.".equals(new_text) || "-0.".equals(new_text)){
                num=BigDecimal.ZERO;
            }else{
                try{
                    // Anything else Double can't parse, such as "1-2", empties the field.
                    num=BigDecimal.valueOf(Double.valueOf(new_text));
                }catch(NumberFormatException e){
                    text="";
                    pos=0;
                    updateText(text,pos);
                    return;
                }
            }
            // Each change is checked on its own, so with max 100 typing "150" becomes the reset
            // value at the third digit, and with min 10 a first digit 5 is already below it and is
            // replaced; with no reset value the field is emptied.
            if(min!=null && num.compareTo(min)<0){
                if(resetMinValue!=null){
                    text=resetMinValue.toString();
                }else{
                    text="";
                }
                pos=text.length();
                updateText(text,pos);
                return;
            }
            if(max!=null && num.compareTo(max)>0){
                if(resetMaxValue!=null){
                    text=resetMaxValue.toString();
                }else{
                    text="";
                }
                pos=text.length();
                updateText(text,pos);
                return;
            }
        }
    }

    private void updateText(String text,int pos){
        // Marks the onTextChanged that setText runs next as self-caused, so burst detection won't
        // revert it.
        block_scan_reset=true;

        // The nested onTextChanged shifts the history; the two-back entry is saved and restored
        // around it, and the latest entry becomes the corrected text.
        String p2=prev_text2;
        int ps2=prev_start2;

        editText.setText(text);
        prev_text=text;
        prev_start=pos;
        cursor=pos;

        prev_text2=p2;
        prev_start2=ps2;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Applies the position chosen by the last onTextChanged or updateText.
        editText.setSelection(cursor);
    }

    public NumberTextEnhance resetMaxValue(BigDecimal resetMaxValue) {
        this.resetMaxValue=resetMaxValue;
        return this;
    }

    public NumberTextEnhance resetMinValue(BigDecimal resetMinValue) {
        this.resetMinValue=resetMinValue;
        return this;
    }

    /**
     * block_ms becomes the window for both key bursts and text bursts.
     */
    public NumberTextEnhance blockScan(boolean blockScan, int block_ms) {
        this.blockScan=blockScan;
        this.input_delay =block_ms;
        return this;
    }
}
