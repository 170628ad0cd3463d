/*
 * Bundles a button label, an access-control string and the Activity class the button opens.
 */
package com.bradevel.tisane.view;

import android.app.Activity;

/**
 * 权限与定义
 */
class AuthButton {
    //名称
    String text;
    //控制信息
    String auth;
    //目标类
    Class<? extends Activity> target;

    public AuthButton(String text, String auth, Class<? extends Activity> target) {
        this.text = text;
        this.auth = auth;
        this.target = target;
    }
}
