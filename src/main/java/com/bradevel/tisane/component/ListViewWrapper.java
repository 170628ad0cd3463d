/*
 * Keeps the single LinearLayout inside a given container filled with one inflated row per data
 * item, each row followed by a 2-pixel white divider view. updateDatas copies the items and calls
 * refresh, which reuses the row views already present, inflates new row-and-divider pairs when
 * there are too few, passes every row to fillRow, and then removes surplus children from the end.
 * Subclasses override one of the two fillRow overloads, because the two-argument one throws if it
 * is left as it is. toList is a separate helper that turns a fastjson JSONArray into a list of
 * JSONObject.
 */
package com.bradevel.tisane.component;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class ListViewWrapper<T> {

    /**
     * Private copy of the items currently shown; position i in this list always maps to child
     * index i * 2 of root.
     */
    private List<T> datas = new ArrayList<>();
    private final ViewGroup view;
    private final LinearLayout root;
    private final LayoutInflater viewBuilder;
    private final int resource;
    /**
     * Width and height used only for rows inflated by refresh; rows that are reused keep the
     * layout params they already have.
     */
    private int row_width = ViewGroup.LayoutParams.MATCH_PARENT;
    private int row_height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public ListViewWrapper(ViewGroup view, int row_res_id) {
        this.view = view;
        // The container must hold exactly one child and it must be a LinearLayout, because all
        // rows and dividers are added to that child; otherwise construction fails with a
        // RuntimeException.
        if (view.getChildCount() != 1 || !(view.getChildAt(0) instanceof LinearLayout)) {
            throw new RuntimeException("ListViewWrapper 只能有一个 LinearLayout 子节点");
        }
        this.root = (LinearLayout) view.getChildAt(0);
        resource = row_res_id;
        viewBuilder = LayoutInflater.from(view.getContext());
    }

    /**
     * The caller's list is copied into datas, so later changes to it have no effect until
     * updateDatas is called again; returns this for chaining.
     */
    public ListViewWrapper<T> updateDatas(List<T> datas) {
        this.datas.clear();
        this.datas.addAll(datas);
        this.refresh();
        return this;
    }

    private void refresh() {
        int count = this.datas.size();
        for (int i = 0; i < count; i++) {
            View child;
            // Rows sit at even child indexes and dividers at odd ones, so item 3 is child 6 and
            // its divider is child 7.
            int idx = i * 2;
            if (idx < root.getChildCount()) {
                child = root.getChildAt(idx);
            } else {
                // Inflated without attaching so the row params can be set before it and its
                // divider are appended as a pair.
                child = viewBuilder.inflate(this.resource, root, false);
                child.setLayoutParams(new ViewGroup.LayoutParams(row_width, row_height));
                root.addView(child);
                View split = new View(child.getContext());
                split.setBackgroundColor(Color.WHITE);
                ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                split.setLayoutParams(lp);
                root.addView(split);
            }
            // Reused rows still hold the previous item's values, so fillRow must set every field
            // of the row and not only change some of them.
            this.fillRow(child, this.datas.get(i), i);
        }
        // Drops children beyond two per item, for example 10 children (5 rows) and 3 items gives 4
        // removals from the end, leaving 3 rows with their dividers.
        int extra = root.getChildCount() - count * 2;
        for (int i = 0; i < extra; i++) {
            root.removeViewAt(root.getChildCount() - 1);
        }
    }

    /**
     * Default delegates to the two-argument form; subclasses that need the position override this
     * one instead.
     */
    public void fillRow(View convertView, T data, int position) {
        fillRow(convertView, data);
    }

    public void fillRow(View convertView, T data) {
        throw new RuntimeException("请实现fillrow方法");
    }

    /**
     * A null array gives an empty list rather than null.
     */
    public static List<JSONObject> toList(JSONArray result) {
        List<JSONObject> list = new ArrayList<>();
        if (result != null) {
            for (int i = 0; i < result.size(); i++) {
                list.add(result.getJSONObject(i));
            }
        }
        return list;
    }
}
