/*
 * Plain holder for the views of one row: five TextView fields and one ImageView, with no behavior
 * of its own.
 */
package com.bradevel.tisane.view;

import android.widget.ImageView;
import android.widget.TextView;

class ListItem {

    /**
     * 药材名称
     */
    TextView standardName;

    /**
     * 柜号
     */
    TextView medicineCase;

    /**
     * 饮片名称
     */
    TextView medicineName;

    /**
     * 实配重量
     */
    TextView medicineWeight;

    /**
     * 单位
     */
    TextView unit;

    /**
     * 禁忌
     */
    ImageView warn;
}
