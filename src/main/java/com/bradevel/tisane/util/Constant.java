package com.bradevel.tisane.util;

import com.bradevel.tisane.vo.DeviceInfo;
import com.bradevel.tisane.vo.PrinterInfo;
import com.bradevel.tisane.vo.SystemConfig;

import java.util.ArrayList;

/**
 * Process-wide settings and state: the server URLs built from the stored SystemConfig, the last
 * reply flag SF and the values one screen hands to the next.
 */
public class Constant {
    public static final String PREFERENCE_NAME = "tisane";
    public static final String ACTIVITY_KEY = "activity_key";
    public static final String http_schema = "http:";

    public static String URL;
    public static String URL_AMC;
    public static SystemConfig config;
    public static PrinterInfo printerInfo;

    //上次应答的标志
    public static String SF = "";

    public static String deviceProbeOut;
    public static ArrayList<DeviceInfo> deviceArrayList;

    //调剂扫码的处方
    public static int reciprId;
    public static String recipeCode;
    public static int quantity;

    //包装机接口
    public static final String PACK_MACHINE_UNBIND_METHOD = "/packMachine/unbind";
    public static final String PACK_SEND_DEV = "/packMachine/sendDev";
    public static final String PACK_CONFIRM_SEND = "/packMachine/confirmSend";
    public static String PACK_MACHINE_UNBIND_URL;
    public static String PACK_SEND_DEV_URL;
    public static String PACK_CONFIRM_SEND_URL;

    public static int times;
    public static int retryTimer;
    public static int retryNumber;
}
