/*
 * Holds one detail row's child views so DetailAdapter can reuse them through the view tag.
 */
package com.bradevel.tisane.view;

import android.widget.ImageView;
import android.widget.TextView;

class DetailListItem {

    TextView batchNumber;

    TextView manufacturingEnterprise;

    TextView producingArea;

    TextView detailCase;

    TextView detailWeight;

    TextView unit;

    ImageView warn;

    ImageView del;
}
