/*
 * Holds one job-count row: an operate-type name, a recipe count and a summed quantity, set only by
 * the constructor and read through getters.
 */
package com.bradevel.tisane.util;

public class JobCountInfo {


    private String operateTypeName;
    private int countRecipe;
    private int sumquantity;

    public JobCountInfo(String opearete_type_name, int count_recipe, int sum_quantity) {

        this.operateTypeName = opearete_type_name;
        this.countRecipe = count_recipe;
        this.sumquantity = sum_quantity;
    }

    public String getOperateTypeName() {
        return operateTypeName;
    }

    public int getCountRecipe() {
        return countRecipe;
    }

    public int getSumquantity() {
        return sumquantity;
    }
}
