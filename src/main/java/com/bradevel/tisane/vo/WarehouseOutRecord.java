/*
 * Plain holder for one outbound stock line: medicine name, standard name, quantity, request time
 * and standard, with no logic beyond getters and setters.
 */
package com.bradevel.tisane.vo;

public class WarehouseOutRecord {

	private String medicineName;
	private String standardName;
	private Float quantity;
	private String requestTime;
	private String standard;

	public WarehouseOutRecord() {
	}

	/**
	 * The createTime argument is stored as requestTime; standard is not set here and stays null
	 * until setStandard is called.
	 */
	public WarehouseOutRecord(String medicineName, String standardName,
			Float quantity, String createTime) {
		this.medicineName = medicineName;
		this.standardName = standardName;
		this.quantity = quantity;
		this.requestTime = createTime;
	}

	public String getMedicineName() {
		return medicineName;
	}

	public void setMedicineName(String medicineName) {
		this.medicineName = medicineName;
	}

	public String getStandardName() {
		return standardName;
	}

	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	public Float getQuantity() {
		return quantity;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public String getStandard() {
		return standard;
	}

	public void setQuantity(Float quantity) {
		this.quantity = quantity;
	}

	public String getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}

}
