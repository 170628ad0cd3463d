/*
 * Holds the logged-in employee and a YfckInfo in one lazily created, process-wide instance reached
 * through getInstant.
 */
package com.bradevel.tisane.util;

import com.bradevel.tisane.vo.Employee;
import com.bradevel.tisane.vo.YfckInfo;

public class SessionModel {
    public Employee employee;
    public YfckInfo yfckInfo;
    private static SessionModel sessionModel;
    private SessionModel() {}
    public static SessionModel getInstant() {
        // The first call creates the instance, and every later call returns that same one.
        if(sessionModel == null) {
            sessionModel = new SessionModel();
        }
        return sessionModel;
    }
}
