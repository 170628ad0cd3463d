package com.bradevel.tisane.vo;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class MedicineDetail {

	/**
	 * id also backs getDetailId and setDetailId, so both pairs read and write the same value.
	 */
	private Integer id;
	private Integer warehouseId;
	private Integer warehouseOrderDetailId;
	private Integer source; // 0仓库入库，1库存中药中

	private String producingArea;
	private Integer medicineId;
	private String batchNumber;
	private String medicineName;

	private Integer caseQuantity;
	private Integer medicineCase; // 存完后剩余件数
	private Integer detailCase; // 存多少件中药（新存入的）
	private BigDecimal medicineWeight; // 存完后剩余公斤数
	private BigDecimal detailWeight; // 存多少有多少公斤中药（新存入的）

	private BigDecimal quantity;// 中药重量 入库时需要
	private String unit;// 单位（形态）
	private String makeDate;
	private String validDate;
	private String quality;

	private BigDecimal price;
	private BigDecimal money;
	private String remark;

	private String standardId;
	private String standard;
	private String standardName;
	private String standardCode;
	private String manufacturingEnterprise;

	/**
	 * Keyed by obtainUniqueKey; each value is a separate copy made in addMedicineDetail, never the
	 * caller's object.
	 */
	private Map<String, MedicineDetail> detailMap = new HashMap<String, MedicineDetail>();

	/**
	 * @return the price
	 */
	public BigDecimal getPrice() {
		return price;
	}

	/**
	 * @return the makeDate
	 */
	public String getMakeDate() {
		return makeDate;
	}

	/**
	 * @param makeDate
	 *            the makeDate to set
	 */
	public void setMakeDate(String makeDate) {
		this.makeDate = makeDate;
	}

	/**
	 * @return the validDate
	 */
	public String getValidDate() {
		return validDate;
	}

	/**
	 * @param validDate
	 *            the validDate to set
	 */
	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

	/**
	 * @return the quality
	 */
	public String getQuality() {
		return quality;
	}

	/**
	 * @param quality
	 *            the quality to set
	 */
	public void setQuality(String quality) {
		this.quality = quality;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark
	 *            the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @param price
	 *            the price to set
	 */
	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	/**
	 * @return the money
	 */
	public BigDecimal getMoney() {
		return money;
	}

	/**
	 * @param money
	 *            the money to set
	 */
	public void setMoney(BigDecimal money) {
		this.money = money;
	}

	/**
	 * @return the standardName
	 */
	public String getStandardName() {
		return standardName;
	}

	/**
	 * @param standardName
	 *            the standardName to set
	 */
	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	/**
	 * @return the caseQuantity
	 */
	public Integer getCaseQuantity() {
		return caseQuantity;
	}

	/**
	 * @param caseQuantity
	 *            the caseQuantity to set
	 */
	public void setCaseQuantity(Integer caseQuantity) {
		this.caseQuantity = caseQuantity;
	}

	/**
	 * @return the warehouseOrderDetailId
	 */
	public Integer getWarehouseOrderDetailId() {
		return warehouseOrderDetailId;
	}

	/**
	 * @param warehouseOrderDetailId
	 *            the warehouseOrderDetailId to set
	 */
	public void setWarehouseOrderDetailId(Integer warehouseOrderDetailId) {
		this.warehouseOrderDetailId = warehouseOrderDetailId;
	}

	/**
	 * @return the quantity
	 */
	public BigDecimal getQuantity() {
		return quantity;
	}

	/**
	 * @param quantity
	 *            the quantity to set
	 */
	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * @param unit
	 *            the unit to set
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * @return the warehouseId
	 */
	public Integer getWarehouseId() {
		return warehouseId;
	}

	/**
	 * @param warehouseId
	 *            the warehouseId to set
	 */
	public void setWarehouseId(Integer warehouseId) {
		this.warehouseId = warehouseId;
	}

	/**
	 * @return the standard
	 */
	public String getStandard() {
		return standard;
	}

	/**
	 * @param standard
	 *            the standard to set
	 */
	public void setStandard(String standard) {
		this.standard = standard;
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the standardCode
	 */
	public String getStandardCode() {
		return standardCode;
	}

	/**
	 * @param standardCode
	 *            the standardCode to set
	 */
	public void setStandardCode(String standardCode) {
		this.standardCode = standardCode;
	}

	/**
	 * @return the source
	 */
	public Integer getSource() {
		return source;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(Integer source) {
		this.source = source;
	}

	/**
	 * @return the medicineName
	 */
	public String getMedicineName() {
		return medicineName;
	}

	/**
	 * @param medicineName
	 *            the medicineName to set
	 */
	public void setMedicineName(String medicineName) {
		this.medicineName = medicineName;
	}

	/**
	 * @return the standardId
	 */
	public String getStandardId() {
		return standardId;
	}

	/**
	 * @param standardId
	 *            the standardId to set
	 */
	public void setStandardId(String standardId) {
		this.standardId = standardId;
	}

	/**
	 * @return the detailMap
	 */
	public Map<String, MedicineDetail> getDetailMap() {
		return detailMap;
	}

	/**
	 * @return the medicineWeight
	 */
	public BigDecimal getWeight() {
		return medicineWeight;
	}

	/**
	 * @param medicineWeight
	 *            the medicineWeight to set
	 */
	public void setWeight(BigDecimal medicineWeight) {
		this.medicineWeight = medicineWeight;
	}

	/**
	 * 将件数同时加到剩余件数和新存入件数上
	 * 
	 * @param detailCase
	 * @return
	 */
	public MedicineDetail plusDetailCase(Integer detailCase) {
		// Both counters must be non-null before this is called, or unboxing throws a
		// NullPointerException; a null argument throws as well.
		this.medicineCase += detailCase;
		this.detailCase += detailCase;
		return this;
	}

	/**
	 * 将重量同时加到剩余公斤数和新存入公斤数上
	 * 
	 * @param detailWeight
	 * @return
	 */
	public MedicineDetail plusDetailWeight(BigDecimal detailWeight) {
		// Both weights must be non-null; there is no zero default. For example, 2.5 plus 1.0 gives
		// 3.5 in each field.
		this.medicineWeight = this.medicineWeight.add(detailWeight);
		this.detailWeight = this.detailWeight.add(detailWeight);
		return this;
	}

	/**
	 * @return the batchNumber
	 */
	public String getBatchNumber() {
		return batchNumber;
	}

	/**
	 * @param batchNumber
	 *            the batchNumber to set
	 */
	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	/**
	 * @return the producingArea
	 */
	public String getProducingArea() {
		return producingArea;
	}

	/**
	 * @param producingArea
	 *            the producingArea to set
	 */
	public void setProducingArea(String producingArea) {
		this.producingArea = producingArea;
	}

	/**
	 * @return the manufacturingEnterprise
	 */
	public String getManufacturingEnterprise() {
		return manufacturingEnterprise;
	}

	/**
	 * @param manufacturingEnterprise
	 *            the manufacturingEnterprise to set
	 */
	public void setManufacturingEnterprise(String manufacturingEnterprise) {
		this.manufacturingEnterprise = manufacturingEnterprise;
	}

	/**
	 * @return the medicineId
	 */
	public Integer getMedicineId() {
		return medicineId;
	}

	/**
	 * @param medicineId
	 *            the medicineId to set
	 */
	public void setMedicineId(Integer medicineId) {
		this.medicineId = medicineId;
	}

	/**
	 * @return the medicineCase
	 */
	public Integer getMedicineCase() {
		return medicineCase;
	}

	/**
	 * @param medicineCase
	 *            the medicineCase to set
	 */
	public void setMedicineCase(Integer medicineCase) {
		this.medicineCase = medicineCase;
	}

	/**
	 * @return the medicineWeight
	 */
	public BigDecimal getMedicineWeight() {
		return medicineWeight;
	}

	/**
	 * @param medicineWeight
	 *            the medicineWeight to set
	 */
	public void setMedicineWeight(BigDecimal medicineWeight) {
		this.medicineWeight = medicineWeight;
	}

	/**
	 * @return the detailId
	 */
	public Integer getDetailId() {
		return id;
	}

	/**
	 * @param detailId
	 *            the detailId to set
	 */
	public void setDetailId(Integer detailId) {
		this.id = detailId;
	}

	/**
	 * 返回分组用的Key值：由中药名称和规格编码组成
	 * 
	 * @return
	 */
	public String obtainViewGroupKey() {
		// A null part prints as "null", so a name of 当归 with no code gives "当归_null".
		return medicineName + "_" + standardCode;

	}

	/**
	 * 返回详情用的Key值：由中药名称，规格编码和批号组成
	 * 
	 * @return
	 */
	public String obtainDetailGroupKey() {
		return medicineName + "_" + standardCode + "_" + batchNumber;
	}

	/**
	 * 返回唯一Key值：由中药名称，规格编码，批号，产地和生产企业组成
	 * 
	 * @return
	 */
	public String obtainUniqueKey() {
		// Entries that differ in any of these five parts are kept apart in detailMap; two that
		// match in all five are merged.
		return medicineName + "_" + standardCode + "_" + batchNumber + "_"
				+ producingArea + "_" + manufacturingEnterprise;
	}

	/**
	 * @return the detailCase
	 */
	public Integer getDetailCase() {
		return detailCase;
	}

	/**
	 * @param detailCase
	 *            the detailCase to set
	 */
	public void setDetailCase(Integer detailCase) {
		this.detailCase = detailCase;
	}

	/**
	 * @return the detailWeight
	 */
	public BigDecimal getDetailWeight() {
		return detailWeight;
	}

	/**
	 * @param detailWeight
	 *            the detailWeight to set
	 */
	public void setDetailWeight(BigDecimal detailWeight) {
		this.detailWeight = detailWeight;
	}

	/**
	 * 往明细里增加一条数据
	 * 
	 * @param medicineDetail
	 * @return
	 */
	public boolean addMedicineDetail(MedicineDetail medicineDetail) {

		// 转成字符串，再反过来，避免相互影响
		medicineDetail = JSONObject.parseObject(
				JSONObject.toJSONString(medicineDetail), MedicineDetail.class);
		String key = medicineDetail.obtainUniqueKey();
		// The first entry only seeds the map and leaves this object's totals alone, so the totals
		// are expected to already hold that first entry. Every later entry is added to the totals
		// as well.
		if (detailMap.size() != 0) {
			// A null detailWeight or detailCase on the added entry throws here.
			this.plusDetailWeight(medicineDetail.getDetailWeight())
					.plusDetailCase(medicineDetail.getDetailCase());
		}
		if (detailMap.containsKey(key)) {
			detailMap.get(key)
					.plusDetailWeight(medicineDetail.getDetailWeight())
					.plusDetailCase(medicineDetail.getDetailCase());
		} else {
			detailMap.put(key, medicineDetail);
		}
		// Always returns false, whether the entry was added or merged.
		return false;
	}

	/**
	 * 从明细里移除一条数据
	 * 
	 * @param medicineDetail
	 */
	public void removeMedicineDetail(MedicineDetail medicineDetail) {

		// Copying first means the caller's object is never touched, whatever follows.
		medicineDetail = JSONObject.parseObject(
				JSONObject.toJSONString(medicineDetail), MedicineDetail.class);
		String key = medicineDetail.obtainUniqueKey();
		// If the key is absent, get returns null and this throws a NullPointerException. Note that
		// it adds the amounts to the stored entry just before that entry is removed, and this
		// object's own totals are not changed.
		detailMap
				.get(key)
				.plusDetailWeight(medicineDetail.getDetailWeight())
				.plusDetailCase(medicineDetail.getDetailCase());
		detailMap.remove(key);
	}
}
