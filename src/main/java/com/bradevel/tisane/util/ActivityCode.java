/*
 * Integer request codes for activity results: 1 to 4 for scan, login, receive and deliver screens,
 * and 1000 and 1001 for taking photos and selecting images.
 */
package com.bradevel.tisane.util;

public class ActivityCode {
    public static final int SCANNIN_GREQUEST_CODE = 1;
    public static final int CODE_LOGIN = 2;
    public static final int ACTIVITY_RECEIVE = 3;
    public static final int ACTIVITY_DELIEVER = 4;
    
    public static final int CODE_TAKE_PHOTO = 1000;
    public static final int CODE_SELECT_IMAGE = 1001;
}
