/*
 * Plain holder of a record's id, code, name and integer state and timing fields, with no
 * behaviour.
 */
package com.bradevel.tisane.view;

class ItemData {

    public Integer id;

    public String sysRecipeCode;

    public String machineCode;

    public String recipientName;

    public String patientName;

    public String specialBoilSign;

    public int state;

    public int time;

    public int shippingState;

    public int timeFromDeadLine;
}
