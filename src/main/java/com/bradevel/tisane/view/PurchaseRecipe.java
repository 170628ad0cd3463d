package com.bradevel.tisane.view;

/**
 * A purchase recipe and its medicine-ark models.
 */
public class PurchaseRecipe {
    public static class MedArkModel {
    }
}
