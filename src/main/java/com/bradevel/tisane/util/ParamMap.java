/*
 * String-keyed HashMap with chainable attr and empty, and toJSONString serializing the map through
 * fastjson; used here to build request bodies.
 */
package com.bradevel.tisane.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

public class ParamMap extends HashMap<String,Object> {
    private static final long serialVersionUID = -2609116049874577575L;

    public ParamMap attr(String key, Object value){
        this.put(key,value);
        return this;
    }

    public ParamMap empty(){
        this.clear();
        return this;
    }
    public String toJSONString(){
        return JSON.toJSONString(this);
    }
}
