package com.bradevel.tisane.vo;

/**
 * 煎药流转实体信息
 */
public class ScanBill {

	private int recipeId; // 处方id
	private String userCode; // 操作员code
	private String machineCode; // 煎药机code
	private int machineId; // 煎药机id
	private String scanCode; // 煎药单条形码
	/**
	 * recipeNum, type and scanUser have defaults; the String fields other than recipeNum start as
	 * null.
	 */
	private String recipeNum = "";// 处方号码
	/**
	 * Type codes here are a separate set from RecipeTempFile.type, even where the numbers are the
	 * same.
	 */
	private int type = 0;// 类型：0扫码、1标签、2其他、3包装、4复核、5售药、9下传数据、18调剂打印
	private int scanId;
	private int scanUser = 0;// 操作人员
	private String scanTime;
	private int timeLong;
	/**
	 * photoPath is an int here, unlike the String path in Photo.
	 */
	private int photoPath;

	private String startDate;
	private String endDate;


	/**
	 * @return the scanId
	 */
	public int getScanId() {
		return scanId;
	}
	/**
	 * @param scanId
	 *            the scanId to set
	 */
	public void setScanId(int scanId) {
		this.scanId = scanId;
	}
	/**
	 * @return the recipeNum
	 */
	public String getRecipeNum() {
		return recipeNum;
	}
	/**
	 * @param recipeNum
	 *            the recipeNum to set
	 */
	public void setRecipeNum(String recipeNum) {
		this.recipeNum = recipeNum;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the scanUser
	 */
	public int getScanUser() {
		return scanUser;
	}

	/**
	 * @param scanUser
	 *            the scanUser to set
	 */
	public void setScanUser(int scanUser) {
		this.scanUser = scanUser;
	}

	/**
	 * @return the scanTime
	 */
	public String getScanTime() {
		return scanTime;
	}

	/**
	 * @param scanTime
	 *            the scanTime to set
	 */
	public void setScanTime(String scanTime) {
		this.scanTime = scanTime;
	}

	/**
	 * @return the photoPath
	 */
	public int getPhotoPath() {
		return photoPath;
	}

	/**
	 * @param photoPath
	 *            the photoPath to set
	 */
	public void setPhotoPath(int photoPath) {
		this.photoPath = photoPath;
	}

	/**
	 * @return the timeLong
	 */
	public int getTimeLong() {
		return timeLong;
	}

	/**
	 * @param timeLong
	 *            the timeLong to set
	 */
	public void setTimeLong(int timeLong) {
		this.timeLong = timeLong;
	}

	/**
	 * @return the scanCode
	 */
	public String getScanCode() {
		return scanCode;
	}

	/**
	 * @param scanCode
	 *            the scanCode to set
	 */
	public void setScanCode(String scanCode) {
		this.scanCode = scanCode;
	}

	/**
	 * @return the machineCode
	 */
	public String getMachineCode() {
		return machineCode;
	}

	/**
	 * @param machineCode
	 *            the machineCode to set
	 */
	public void setMachineCode(String machineCode) {
		this.machineCode = machineCode;
	}

	/**
	 * @return the recipeId
	 */
	public int getRecipeId() {
		return recipeId;
	}

	/**
	 * @param recipeId
	 *            the recipeId to set
	 */
	public void setRecipeId(int recipeId) {
		this.recipeId = recipeId;
	}

	/**
	 * @return the userCode
	 */
	public String getUserCode() {
		return userCode;
	}

	/**
	 * @param userCode
	 *            the userCode to set
	 */
	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	/**
	 * @return the machineId
	 */
	public int getMachineId() {
		return machineId;
	}

	/**
	 * @param machineId
	 *            the machineId to set
	 */
	public void setMachineId(int machineId) {
		this.machineId = machineId;
	}

	/**
	 * @return the startDate
	 */
	public String getStartDate() {
		return startDate;
	}

	/**
	 * @param startDate
	 *            the startDate to set
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	/**
	 * @return the endDate
	 */
	public String getEndDate() {
		return endDate;
	}

	/**
	 * @param endDate
	 *            the endDate to set
	 */
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
