package com.bradevel.tisane.manager;

import com.bradevel.tisane.vo.SystemConfig;

/**
 * Holds the server settings in use (the same object as Constant.config).
 */
public class UploadManager {
    private static final UploadManager instance = new UploadManager();
    public SystemConfig systemConfig;

    public static UploadManager getInstance() {
        return instance;
    }
}
