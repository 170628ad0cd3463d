/*
 * Base ArrayAdapter whose subclasses implement fillRow to bind one item to a row inflated from the
 * given layout; dropdown rows reuse the same view.
 */
package com.bradevel.tisane.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Iterator;

public abstract class ListViewAdapter<T> extends ArrayAdapter<T> {
    protected final int resource;
    protected final LayoutInflater viewBuilder;

    public ListViewAdapter(Context context, int resource) {
        super(context, resource);
        viewBuilder = LayoutInflater.from(context);
        this.resource = resource;
    }

    /**
     * Replaces the contents with the iterable's items in their order; a null iterable leaves the
     * adapter empty. Returns this so calls can be chained.
     */
    public ListViewAdapter<T> updateDatas(Iterable<T> list) {
        clear();
        if (list != null) {
            Iterator<T> it = list.iterator();
            while (it.hasNext()) {
                T t = it.next();
                addAll(t);
            }
        }
        return this;
    }

    public abstract void fillRow(View view, T item);


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is given, taking layout params from parent without
        // adding the row to it.
        if (convertView == null) {
            convertView = viewBuilder.inflate(resource, parent, false);
        }
        fillRow(convertView, getItem(position));
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
