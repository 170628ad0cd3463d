package com.bradevel.tisane.util;

/**
 * A choice of a server drop-down list: the value sent back and the label shown.
 */
public class DropDown implements TgSpinnerItem {
    private String value;
    private String label;

    public DropDown() {
    }

    public DropDown(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String text() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
