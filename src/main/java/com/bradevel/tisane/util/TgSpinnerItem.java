/*
 * Lets an object supply the label that TgSpinnerAdapter shows for it in a spinner row.
 */
package com.bradevel.tisane.util;

/**
 * @description : 自定义下拉组件的填充的项目
 */
public interface TgSpinnerItem {
	public String text();
}
