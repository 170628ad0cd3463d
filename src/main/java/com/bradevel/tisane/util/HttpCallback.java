package com.bradevel.tisane.util;

import com.bradevel.tisane.view.TcmApplication;

/**
 * Reply handler of HttpUtils. end() runs on the UI thread: success with the body (null when the
 * network is down), or error on a failed call; returned and complete always follow.
 */
public abstract class HttpCallback {
    public abstract void success(String result);

    public abstract void returned();

    public void error(Throwable ex, String errorMsg) {
        TcmApplication.showError(errorMsg);
    }

    public void complete() {
    }

    public void end(String result, Throwable ex, String errMsg) {
        try {
            if (ex == null) {
                success(result);
            } else {
                error(ex, errMsg);
            }
        } finally {
            returned();
            complete();
        }
    }
}
