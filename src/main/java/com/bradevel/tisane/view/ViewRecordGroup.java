/*
 * Package-private holder keeping one TextView for a record group's label.
 */
package com.bradevel.tisane.view;

import android.widget.TextView;

class ViewRecordGroup {
	TextView recordGroup;//单据
}
