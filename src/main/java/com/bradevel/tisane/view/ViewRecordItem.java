/*
 * Package-private holder keeping the four TextViews of one record item row.
 */
package com.bradevel.tisane.view;

import android.widget.TextView;

class ViewRecordItem {
	TextView medicineName;
	TextView standardName;
	TextView quantity;
	TextView requestTime;
}
