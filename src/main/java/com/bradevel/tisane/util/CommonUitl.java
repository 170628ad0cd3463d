package com.bradevel.tisane.util;

public class CommonUitl {
    /**
     * The websocket channel on which the server sends an employee's process tips.
     */
    public static String obtainAppTips(Integer employeeId) {
        return "appTips_" + employeeId;
    }
}
