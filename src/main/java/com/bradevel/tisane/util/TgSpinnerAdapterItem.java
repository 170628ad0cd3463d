package com.bradevel.tisane.util;

/**
 * A spinner choice: an id (Integer or String, as the screen needs) and the name shown.
 */
public class TgSpinnerAdapterItem implements TgSpinnerItem {
    private Object id;
    private String name;

    public TgSpinnerAdapterItem() {
    }

    public TgSpinnerAdapterItem(Object id, String name) {
        this.id = id;
        this.name = name;
    }

    public Object getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String text() {
        return name;
    }
}
