/*
 * Holds one medicine line of an outbound order: the medicine's id and name, the id, name and code
 * of its standard, and a weight. All six values are strings with plain getters and setters, and
 * each stays null until its setter is called.
 */
package com.bradevel.tisane.vo;

/**
 * A medicine spec line of an outbound order.
 */
public class Medicine {
    private String medicineId;
    private String medicineName;
    private String standardId;
    private String standardName;
    private String standardCode;
    /**
     * The weight is kept as text and is neither parsed nor checked here, so "12.5" and "" are
     * stored the same way. Callers that need to calculate with it must parse it themselves.
     */
    private String weight;

    public String getMedicineId() {
        return medicineId;
    }

    public void setMedicineId(String medicineId) {
        this.medicineId = medicineId;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public String getStandardId() {
        return standardId;
    }

    public void setStandardId(String standardId) {
        this.standardId = standardId;
    }

    public String getStandardName() {
        return standardName;
    }

    public void setStandardName(String standardName) {
        this.standardName = standardName;
    }

    public String getStandardCode() {
        return standardCode;
    }

    public void setStandardCode(String standardCode) {
        this.standardCode = standardCode;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }
}
