/*
 * Holds the server connection and printing settings as a plain bean. The tests fill zt, url and
 * port, turn the object into JSON with fastjson and save it through SqliteDataDao.setConfig before
 * any screen starts.
 */
package com.bradevel.tisane.vo;

import java.io.Serializable;

/**
 * The server settings of the login screen's settings dialog, stored as JSON in sys_params.
 */
public class SystemConfig implements Serializable {
    private String zt;
    private String url;
    /**
     * The port is kept as text; the tests store String.valueOf of the backend's listening port.
     */
    private String port;
    private String printer;
    /**
     * A config made with new starts with this value until setContent replaces it. The tests never
     * set it, so the config they store carries it.
     */
    private String content = "tcmts2";
    /**
     * Both flags are false unless a setter turns them on.
     */
    private boolean https;
    private boolean smPrint;

    public String getZt() {
        return zt;
    }

    public void setZt(String zt) {
        this.zt = zt;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isHttps() {
        return https;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    public boolean getSmPrint() {
        return smPrint;
    }

    public void setSmPrint(boolean smPrint) {
        this.smPrint = smPrint;
    }
}
