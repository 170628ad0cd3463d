/*
 * Value object for one exception summary: a name, a numeric type and a count, set once by the
 * constructor and read through getters.
 */
package com.bradevel.tisane.util;

public class AbnormalTipsItem {

    private String exceptionName; 
    private int exceptionType;
    private int num;

    public AbnormalTipsItem(String exception_name, int exception_type, int exception_num){
        this.exceptionName = exception_name;
        this.exceptionType = exception_type;
        this.num = exception_num;
    }
  
      public String getExceptionName() {
        return exceptionName;
    }
    public int getExceptionType() {
        return exceptionType;
    }
    public int getNum() {
        return num;
    }
}
