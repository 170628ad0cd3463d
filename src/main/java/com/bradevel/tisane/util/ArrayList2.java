/*
 * ArrayList with a varargs constructor that adds each element given, and add2, which adds and
 * returns the list for chaining.
 */
package com.bradevel.tisane.util;

import java.util.ArrayList;

/** 带快捷函数的arraylist */
public class ArrayList2<E> extends ArrayList<E> {
	public ArrayList2() {
		super();
	}

	public ArrayList2(E... es) {
		super();
		if (es != null) {
			for (E f : es) {
				this.add(f);
			}
		}
	}

	// 链式
	public ArrayList2<E> add2(E e) {
		this.add(e);
		return this;
	}
}
