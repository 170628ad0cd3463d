/*
 * String-keyed HashMap with a chainable attr and a public $$parent reference, set only through the
 * one-argument constructor.
 */
package com.bradevel.tisane.util;

import java.util.HashMap;

public class ParseContext extends HashMap<String,Object> {
    public Object $$parent;
	private static final long serialVersionUID = 1L;
	public ParseContext(){

    }

    public ParseContext(Object $$parent){
        this.$$parent=$$parent;
    }
    public ParseContext attr(String key, Object value){
        this.put(key,value);
        return this;
    }
}
