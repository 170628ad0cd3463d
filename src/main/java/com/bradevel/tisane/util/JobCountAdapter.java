/*
 * Binds job-count rows to list items, each row a map holding an operate-type name and two integer
 * totals, and shows each value in its own fixed text colour. SimpleAdapter supplies count, item
 * and id from the same list that getView reads directly.
 */
package com.bradevel.tisane.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradevel.tisane.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JobCountAdapter extends SimpleAdapter {
    private Context context;
    List<Map<String,Object>> data=new ArrayList<>();
    private LayoutInflater layoutInflater;

    /**
     * The unchecked cast assumes each row is a Map<String,Object>; the field refers to the same
     * list passed to SimpleAdapter.
     */
    public JobCountAdapter(Context context, List<? extends Map<String,?>> data,int resource, String[] from, int[] to) {
        super(context,data, resource, from, to);
        this.context=context;
        this.data=(List<Map<String,Object>>)data;
        layoutInflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        jobCountListComponent listComponent = new jobCountListComponent();
        // Each call inflates a new row from job_count_item and attaches a new holder as its tag.
        convertView = layoutInflater.inflate(R.layout.job_count_item, null);
        listComponent.operateTypeName = (TextView)convertView.findViewById(R.id.operateTypeName);
        listComponent.countRecipe = (TextView)convertView.findViewById(R.id.countRecipe);
        listComponent.sumquantity = (TextView)convertView.findViewById(R.id.sumquantity);
        convertView.setTag(listComponent);



        // The values must be a String and two Integers or the casts throw ClassCastException; a
        // missing count shows as the text null.
        String opearete_type_name = (String) data.get(position).get("operateTypeName");
        Integer count_recipe = (Integer) data.get(position).get("countRecipe");
        Integer sum_quantity = (Integer) data.get(position).get("sumquantity");



        listComponent.operateTypeName.setText(opearete_type_name);
        listComponent.operateTypeName.setTextColor(Color.parseColor("#8A9CF7"));

        listComponent.countRecipe.setText(""+count_recipe);//设置内容
        listComponent.countRecipe.setTextColor(Color.parseColor("#339966"));
        listComponent.sumquantity.setText(""+sum_quantity);
        listComponent.sumquantity.setTextColor(Color.parseColor("#FF9900"));
        return convertView;
    }
    /**
     * Holds the three text views of one row.
     */
    public final class jobCountListComponent {
        public TextView operateTypeName;
        public TextView countRecipe;
        public TextView sumquantity;

    }
}
