/*
 * Holds one employee's identity (id, code and name) along with a large set of string flags and a
 * few settings, as a serializable value object. Most flag fields start at the value of auth_not,
 * "0". SUB_START_SECOND_TIME_LIMIT and WATER_MARK start at "Y", and the remaining fields start
 * null. Every private field has a get/set pair that returns or stores the value unchanged, with no
 * validation, and no method depends on another, so calls can come in any order. One field,
 * MESSAGE_TIPS, is reached through two accessor pairs, and eight public fields can also be read or
 * written directly.
 */
package com.bradevel.tisane.vo;

import java.io.Serializable;

/**
 * Implements Serializable without an explicit serialVersionUID, so Java derives the stream version
 * from the class shape. Adding, removing or retyping a field changes that version, and instances
 * serialized before the change then fail to deserialize. No constructor is declared, so the
 * implicit no-arg constructor runs the field initializers below, and every default comes from
 * them.
 */
public class Employee implements Serializable{


    /**
     * This field is static and not final. Each instance field initialised from auth_not reads its
     * current value when a new object is built, so all those fields share the same "0" string
     * reference. Being static, it is not written into the serialized form of an instance.
     */
    private static String auth_not="0";

    /**
     * These eight fields are public and have no initializer, so they start null. All except
     * BOTTLE_NUM have no accessor, so callers read and assign them directly, without going through
     * a method.
     */
    public String RECIPE_SUB_START_DECOCT;
    public String RECIPE_SUB_END_DECOCT;
    public String RECIPE_SUB_SOAK;
    public String RECIPE_SUB_PICKING;
    public String RECIPE_SUB_PACKAGE;
    public String SAVE_WJ_PIC;
    public String PIC_SAVE_CHECK_PASS;
    /**
     * BOTTLE_NUM can be reached both as a public field and through getBOTTLE_NUM/setBOTTLE_NUM.
     * Both routes touch the same storage, so a direct assignment is visible through the getter and
     * the reverse.
     */
    public String BOTTLE_NUM;

    /**
     * The employeeCode field has no initializer, and neither does employeeName, so both stay null
     * until their setters run.
     */
    private String employeeCode;

    /**
     * Fields initialised from auth_not hold "0" on a fresh instance. A caller that sets only some
     * flags leaves the others at "0", not null, so "0" and an explicit value are the only states
     * until a setter is passed null.
     */
    private String REQUISITION = auth_not;

    /**
     * Unlike its neighbours, SUB_CHECK_SCAN has no initializer and starts null. Code reading it
     * must therefore handle null as well as a string value.
     */
    private String SUB_CHECK_SCAN;

    private String ALLOCATE_REQUEST = auth_not;   //入库申请单

    private String DISPENSE_PATROL_FHCT = auth_not;

    private String SHIPMENT_FHCT = auth_not;

    private String DELIVERY_FHCT = auth_not;

    private String SHELVES_FHCT = auth_not;

    private String RECEIVE_BILL = auth_not;

    /**
     * PACK_MACHINE_DO_PACK has no initializer and starts null, while the fields around it start at
     * "0".
     */
    private String PACK_MACHINE_DO_PACK;

    private String FIRST_MEDICINE = auth_not;

    private String ZN_ALLOT = auth_not;


    private String WAREHOUSECOUNT = auth_not;



    //出库单扫码

    private String  WAREHOUSE_ORDER_SCAN = auth_not;

    //工序提示

    private String  MESSAGE_TIPS = auth_not;

    /**
     * From here down to IS_BUCKET_BIND_NEED_MACHINE_AREA, the String fields have no initializer
     * and start null. The identity fields are declared among them.
     */
    private String SCAN_STOCK_SHORTAGE;

    private String BOIL_SENDER;

    private String DISPENSING_SCAN;

    private String RECIPE_SCAN;

    /**
     * This is a boxed Integer and stays null until setEmployeeId runs. Auto-unboxing it to int
     * before that throws NullPointerException.
     */
    private Integer employeeId;

    private String PACKDEV_RESEND_RECIPE;

    private String IS_BUCKET_BIND_NEED_MACHINE_AREA;

    private String employeeName;

    /**
     * 权限 手机端
     */
    private String ACCEPT_SCAN = auth_not;//接方扫描

    private String SCAN_BUCKET_CODE_BY_SOAK = auth_not; //泡药提桶 提示条码非法

    private String DISPENSE_SCAN = auth_not; //配方扫描

    private String RE_CHECK_SCAN = auth_not; //复核扫描

    private String SOAK_SCAN = auth_not; // 泡池扫描

    private String START_DECOCT_SCAN = auth_not; // 开始煎药扫描

    private String END_DECOCT_SCAN = auth_not; //完成煎药扫描

    private String BOIL_SCAN = auth_not; // 发药扫描

    private String PACK_SCAN = auth_not;//包装扫描

    private String PATROL_SCAN = auth_not; //巡方

    private String RECIPE_HISTORY = auth_not;//历史处方

    private String BOILORDERJL = auth_not;//发药记录

    private String DISPENSE_PATROL = auth_not;//巡方

    /**
     * BLIND_BOIL_AREA has no initializer, so it starts null rather than "0".
     */
    private String  BLIND_BOIL_AREA;//盲煎区域

    private String DECOCT_PATROL = auth_not;//巡方

    private String IS_PICKING_BILL = auth_not;//拣货接单

    /**
     * This field defaults to "Y" rather than auth_not's "0". A fresh instance therefore reports a
     * different starting value here than for the flags around it.
     */
    private String SUB_START_SECOND_TIME_LIMIT = "Y";

    private String IS_MANUAL_RECIPE = auth_not;//自送方拣货扫码

    private String MEDICINE_SHELVES = auth_not;//中药材上架

    private String MEDICINE_TAKE = auth_not;//中药材领药

    private String ACCEPT_CHECK_NOT_THROUGH = auth_not;//接方时前端不能阻止下方

    private String SELECT_SOAK = auth_not;//选品泡药

    private String BINDING_DECOCTION = auth_not;//桶绑定机

    private String STATISTICAL_WORKLOAD = auth_not;//工作量统计

    private String ABNORMAL_WARNING = auth_not;//异常

    private String TRANSFER_BUCKET = auth_not;//移交工序

    private String WAIT_AREA_MANAGE = auth_not;//待煎区管理

    private String LABEL_PRINT = auth_not;//标签打印

    private String OPERATE_MACHINE = auth_not;//操作机器

    private String SOAK_STATISTICS = auth_not;//泡药统计

    private String DECOCT_STATISTICS = auth_not;//煎药统计

    /**
     * This field and the two weight-rule fields below have no initializer, so they start null
     * while the fields between them start at "0".
     */
    private String  REPEAT_BIND_MACHINE;//故障桶重绑机器

    private String WAREHOUSE_REQUEST = auth_not;//出入库查询

    private String WAREHOUSE_REQUEST_ORDER = auth_not;//出库申请单查询

    private String WEIGHT_REGULAR_YP;//药品重量规则

    private String INVENTORYAPPLY=auth_not;//盘库申请单权限

    private String WEIGHT_REGULAR_XBZ;//小包重规则

    private String DEVICE_CHECK=auth_not;//设备点检

    private String RECIPE_PICKING=auth_not;//中药材拣货

    /**
     * PDAIMG_UPLOAD_OSS, BATCH_RECIVE_SCAN and DELIVERY_BY_RECIPE have no initializer and start
     * null.
     */
    private String PDAIMG_UPLOAD_OSS;//pdA端上传图片

    private String BATCH_RECIVE_SCAN;//批量接方扫码

    /**
     * This is the only numeric setting besides employeeId, and it is null by default. Arithmetic
     * on its unboxed value needs a null check first, or it throws NullPointerException.
     */
    private Integer AFTER_BOIL_BEHIND_TIME;

    private String DELIVERY_BY_RECIPE; // 按方派药配置

    private String MEDICINE_MATERIALS_SHELVES = auth_not;

    private String PRECIOUS_CHECK_SCAN = auth_not;//贵细药扫描复核

    private String PRECIOUS_DISPENSE = auth_not; // 贵细药配药

    private String MANUAL_OPERATION = auth_not;  //手工操作

    private String SHOW_BUCKET_AND_RECIPE = auth_not; // 展示桶号和处方号
    private String SHOW_CHECK_PACKING = auth_not;     //展示复核包装
    private String SHOW_WAREHOUSE_OUT = auth_not;     //展示出库
    private String SHOW_BATCH_SHELVES = auth_not;     //展示上架栏
    private String CHECK_BATCH_MEDICINE = auth_not;    //盘库
    private String SCAN_BUCKET_RECIPE = auth_not;      //领药扫描
    private String CHECK_RECIPE_ID_SCAN_DELIVERY = auth_not;  //配送扫描
    private String DILIVER_RECIVE_SCAN = auth_not;            //领药扫描
    private String AGAIN_CHECKE_SCAN = auth_not;              //复核扫描
    private String COLLECT_PIC_SCAN = auth_not;               //图片采集
    private String MEDICATION_DELIVERY = auth_not;//领药配送
    private String DELIVERY_MANAGE_SCAN = auth_not;//配送管理扫码
    private String DREGS_PATROL = auth_not;

    private String SCAN_RECIPE_SUB = auth_not;//  关联小包扫码

    private String  BUCKET_ADJUST = auth_not; //故障桶配方调整

    /**
     * Like SUB_START_SECOND_TIME_LIMIT, this field starts at "Y" rather than "0".
     */
    private String  WATER_MARK = "Y";

    /**
     * The getter refers to MEDICINE_WAREHOUSE_REQUEST, which is declared further down. Methods may
     * use fields declared later, and the field's "0" initializer has already run by the time any
     * method can be called.
     */
    public String getMEDICINE_WAREHOUSE_REQUEST() {
        return MEDICINE_WAREHOUSE_REQUEST;
    }

    public void setMEDICINE_WAREHOUSE_REQUEST(String MEDICINE_WAREHOUSE_REQUEST) {
        this.MEDICINE_WAREHOUSE_REQUEST = MEDICINE_WAREHOUSE_REQUEST;
    }

    /**
     * The field is declared after its accessors. The placement has no effect on behaviour, and it
     * still starts at "0".
     */
    private String MEDICINE_WAREHOUSE_REQUEST=auth_not;


    public String getBLIND_BOIL_AREA() {
        return BLIND_BOIL_AREA;
    }

    public void setBLIND_BOIL_AREA(String BLIND_BOIL_AREA) {
        this.BLIND_BOIL_AREA = BLIND_BOIL_AREA;
    }

    public String getSUB_CHECK_SCAN() {
        return SUB_CHECK_SCAN;
    }

    public void setSUB_CHECK_SCAN(String SUB_CHECK_SCAN) {
        this.SUB_CHECK_SCAN = SUB_CHECK_SCAN;
    }

    public String getPACK_MACHINE_DO_PACK() {
        return PACK_MACHINE_DO_PACK;
    }

    public void setPACK_MACHINE_DO_PACK(String PACK_MACHINE_DO_PACK) {
        this.PACK_MACHINE_DO_PACK = PACK_MACHINE_DO_PACK;
    }

    public String getRECIPE_SCAN() {
        return RECIPE_SCAN;
    }

    public void setRECIPE_SCAN(String RECIPE_SCAN) {
        this.RECIPE_SCAN = RECIPE_SCAN;
    }

    public String getDISPENSING_SCAN() {
        return DISPENSING_SCAN;
    }

    public void setDISPENSING_SCAN(String DISPENSING_SCAN) {
        this.DISPENSING_SCAN = DISPENSING_SCAN;
    }

    public String getPACKDEV_RESEND_RECIPE() {
        return PACKDEV_RESEND_RECIPE;
    }

    public void setPACKDEV_RESEND_RECIPE(String PACKDEV_RESEND_RECIPE) {
        this.PACKDEV_RESEND_RECIPE = PACKDEV_RESEND_RECIPE;
    }

    public String getSCAN_STOCK_SHORTAGE() {
        return SCAN_STOCK_SHORTAGE;
    }

    public void setSCAN_STOCK_SHORTAGE(String SCAN_STOCK_SHORTAGE) {
        this.SCAN_STOCK_SHORTAGE = SCAN_STOCK_SHORTAGE;
    }

    public String getBOTTLE_NUM() {
        return BOTTLE_NUM;
    }

    public void setBOTTLE_NUM(String BOTTLE_NUM) {
        this.BOTTLE_NUM = BOTTLE_NUM;
    }

    public String getBOIL_SENDER() {
        return BOIL_SENDER;
    }

    public void setBOIL_SENDER(String BOIL_SENDER) {
        this.BOIL_SENDER = BOIL_SENDER;
    }

    /**
     * No PROCESS_TIPS field exists; this getter returns MESSAGE_TIPS. getMESSAGE_TIPS further down
     * returns exactly the same value.
     */
    public String getPROCESS_TIPS() {
        return MESSAGE_TIPS;
    }

    /**
     * Writes MESSAGE_TIPS, the same field that setMESSAGE_TIPS writes, so whichever call comes
     * last wins. A JavaBeans-style binder sees two properties, PROCESS_TIPS and MESSAGE_TIPS,
     * backed by one value. For example, setting PROCESS_TIPS to "1" and then MESSAGE_TIPS to "0"
     * leaves both getters returning "0".
     */
    public void setPROCESS_TIPS(String PROCESS_TIPS) {
        this.MESSAGE_TIPS = PROCESS_TIPS;
    }

    public String getWAREHOUSE_ORDER_SCAN() {
        return WAREHOUSE_ORDER_SCAN;
    }

    public void setWAREHOUSE_ORDER_SCAN(String WAREHOUSE_ORDER_SCAN) {
        this.WAREHOUSE_ORDER_SCAN = WAREHOUSE_ORDER_SCAN;
    }

    public String getIS_BUCKET_BIND_NEED_MACHINE_AREA() {
        return IS_BUCKET_BIND_NEED_MACHINE_AREA;
    }

    public void setIS_BUCKET_BIND_NEED_MACHINE_AREA(String IS_BUCKET_BIND_NEED_MACHINE_AREA) {
        this.IS_BUCKET_BIND_NEED_MACHINE_AREA = IS_BUCKET_BIND_NEED_MACHINE_AREA;
    }

    public String getDISPATCH_SCAN() {
        return DISPATCH_SCAN;
    }

    public void setDISPATCH_SCAN(String DISPATCH_SCAN) {
        this.DISPATCH_SCAN = DISPATCH_SCAN;
    }

    /**
     * DISPATCH_SCAN is declared between accessor groups and starts at "0". Its position in the
     * file does not change the order of initialization in any way that matters, because no
     * initializer reads another instance field.
     */
    private String DISPATCH_SCAN = auth_not;  //调配处方扫码

    public String getRECEIVE_BILL() {
        return RECEIVE_BILL;
    }

    public void setRECEIVE_BILL(String RECEIVE_BILL) {
        this.RECEIVE_BILL = RECEIVE_BILL;
    }

    public String getSHIPMENT_FHCT() {
        return SHIPMENT_FHCT;
    }

    public void setSHIPMENT_FHCT(String SHIPMENT_FHCT) {
        this.SHIPMENT_FHCT = SHIPMENT_FHCT;
    }

    public String getDELIVERY_FHCT() {
        return DELIVERY_FHCT;
    }

    public void setDELIVERY_FHCT(String DELIVERY_FHCT) {
        this.DELIVERY_FHCT = DELIVERY_FHCT;
    }

    public String getSHELVES_FHCT() {
        return SHELVES_FHCT;
    }

    public void setSHELVES_FHCT(String SHELVES_FHCT) {
        this.SHELVES_FHCT = SHELVES_FHCT;
    }

    public String getFIRST_MEDICINE() {
        return FIRST_MEDICINE;
    }

    public void setFIRST_MEDICINE(String FIRST_MEDICINE) {
        this.FIRST_MEDICINE = FIRST_MEDICINE;
    }

    public String getZN_ALLOT() {
        return ZN_ALLOT;
    }

    public void setZN_ALLOT(String ZN_ALLOT) {
        this.ZN_ALLOT = ZN_ALLOT;
    }

    public String getALLOCATE_REQUEST() {
        return ALLOCATE_REQUEST;
    }

    /**
     * The parameter's name differs in case from the field, so the unqualified assignment reaches
     * the field. If the parameter were renamed to ALLOCATE_REQUEST it would shadow the field, and
     * the assignment would then need this. to keep working.
     */
    public void setALLOCATE_REQUEST(String alLOCATE_REQUEST) {
        ALLOCATE_REQUEST = alLOCATE_REQUEST;
    }

    public Integer getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Integer employeeId) {
        this.employeeId = employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public String getACCEPT_SCAN() {
        return ACCEPT_SCAN;
    }

    /**
     * The setters from here through setRECIPE_HISTORY follow the same pattern, with a parameter
     * whose first letter is lowercase and an unqualified assignment. Renaming any of these
     * parameters to match its field requires adding this., or the field is left unchanged.
     */
    public void setACCEPT_SCAN(String aCCEPT_SCAN) {
        ACCEPT_SCAN = aCCEPT_SCAN;
    }

    public String getSCAN_BUCKET_CODE_BY_SOAK() {
        return SCAN_BUCKET_CODE_BY_SOAK;
    }

    public void setSCAN_BUCKET_CODE_BY_SOAK(String sCAN_BUCKET_CODE_BY_SOAK) {
        SCAN_BUCKET_CODE_BY_SOAK = sCAN_BUCKET_CODE_BY_SOAK;
    }

    public String getDISPENSE_SCAN() {
        return DISPENSE_SCAN;
    }

    public void setDISPENSE_SCAN(String dISPENSE_SCAN) {
        DISPENSE_SCAN = dISPENSE_SCAN;
    }

    public String getRE_CHECK_SCAN() {
        return RE_CHECK_SCAN;
    }

    public void setRE_CHECK_SCAN(String rE_CHECK_SCAN) {
        RE_CHECK_SCAN = rE_CHECK_SCAN;
    }

    public String getSOAK_SCAN() {
        return SOAK_SCAN;
    }

    public void setSOAK_SCAN(String sOAK_SCAN) {
        SOAK_SCAN = sOAK_SCAN;
    }

    public String getSTART_DECOCT_SCAN() {
        return START_DECOCT_SCAN;
    }

    public void setSTART_DECOCT_SCAN(String sTART_DECOCT_SCAN) {
        START_DECOCT_SCAN = sTART_DECOCT_SCAN;
    }

    public String getEND_DECOCT_SCAN() {
        return END_DECOCT_SCAN;
    }

    public void setEND_DECOCT_SCAN(String eND_DECOCT_SCAN) {
        END_DECOCT_SCAN = eND_DECOCT_SCAN;
    }

    public String getBOIL_SCAN() {
        return BOIL_SCAN;
    }

    public void setBOIL_SCAN(String bOIL_SCAN) {
        BOIL_SCAN = bOIL_SCAN;
    }

    public String getPACK_SCAN() {
        return PACK_SCAN;
    }

    public void setPACK_SCAN(String pACK_SCAN) {
        PACK_SCAN = pACK_SCAN;
    }

    public String getPATROL_SCAN() {
        return PATROL_SCAN;
    }

    public void setPATROL_SCAN(String pATROL_SCAN) {
        PATROL_SCAN = pATROL_SCAN;
    }

    public String getRECIPE_HISTORY() {
        return RECIPE_HISTORY;
    }

    public void setRECIPE_HISTORY(String rECIPE_HISTORY) {
        RECIPE_HISTORY = rECIPE_HISTORY;
    }

    public String getREQUISITION() {
        return REQUISITION;
    }

    /**
     * Stores the argument as given, like every setter here. Passing null replaces the "0" default
     * with null, and nothing restores that default afterwards.
     */
    public void setREQUISITION(String Requisition) {
        this.REQUISITION = Requisition;
    }

    public String getWAREHOUSECOUNT() {
        return WAREHOUSECOUNT;
    }

    public void setWAREHOUSECOUNT(String warehousecount) {
        this.WAREHOUSECOUNT = warehousecount;
    }

    public String getBOILORDERJL() {
        return BOILORDERJL;
    }

    public void setBOILORDERJL(String BOILORDERJL) {
        this.BOILORDERJL = BOILORDERJL;
    }

    public String getDISPENSE_PATROL() {
        return DISPENSE_PATROL;
    }

    /**
     * DISPENSE_PATROL_FHCT and DISPENSE_PATROL are separate fields with separate accessors.
     * Setting one leaves the other at its own value.
     */
    public String getDISPENSE_PATROL_FHCT() {
        return DISPENSE_PATROL_FHCT;
    }

    public void setDISPENSE_PATROL(String dISPENSE_PATROL) {
        DISPENSE_PATROL = dISPENSE_PATROL;
    }

    public void setDISPENSE_PATROL_FHCT(String dISPENSE_PATROL_FHCT) {
        DISPENSE_PATROL_FHCT = dISPENSE_PATROL_FHCT;
    }

    /**
     * The getters from here down to getDELIVERY_MANAGE_SCAN are grouped apart from their setters,
     * which appear further down. Each get/set pair still reads and writes only its own field.
     */
    public String getDECOCT_PATROL() {
        return DECOCT_PATROL;
    }

    public String getIS_PICKING_BILL() {
        return IS_PICKING_BILL;
    }

    public String getIS_MANUAL_RECIPE() {
        return IS_MANUAL_RECIPE;
    }

    public String getMEDICINE_SHELVES() {
        return MEDICINE_SHELVES;
    }

    public String getMEDICINE_TAKE() {
        return MEDICINE_TAKE;
    }

    public String getACCEPT_CHECK_NOT_THROUGH() {
        return ACCEPT_CHECK_NOT_THROUGH;
    }

    public String getSELECT_SOAK() {
        return SELECT_SOAK;
    }

    public String getBINDING_DECOCTION() {
        return BINDING_DECOCTION;
    }

    public String getSTATISTICAL_WORKLOAD() {
        return STATISTICAL_WORKLOAD;
    }

    public String getABNORMAL_WARNING() {
        return ABNORMAL_WARNING;
    }

    public String getTRANSFER_BUCKET() {
        return TRANSFER_BUCKET;
    }

    public String getWAIT_AREA_MANAGE() {
        return WAIT_AREA_MANAGE;
    }

    public String getLABEL_PRINT() {
        return LABEL_PRINT;
    }

    public String getOPERATE_MACHINE() {
        return OPERATE_MACHINE;
    }

    public String getSOAK_STATISTICS() {
        return SOAK_STATISTICS;
    }

    public String getDECOCT_STATISTICS() {
        return DECOCT_STATISTICS;
    }

    public String getWAREHOUSE_REQUEST() {
        return WAREHOUSE_REQUEST;
    }

    /**
     * Returns the raw stored string, which is null unless setWEIGHT_REGULAR_YP has run. No parsing
     * or checking happens here.
     */
    public String getWEIGHT_REGULAR_YP() {
        return WEIGHT_REGULAR_YP;
    }

    /**
     * INVENTORYAPPLY starts at "0", unlike the two weight-rule fields beside it, which start null.
     */
    public String getINVENTORYAPPLY() {
        return INVENTORYAPPLY;
    }

    public void setINVENTORYAPPLY(String INVENTORYAPPLY) {
        this.INVENTORYAPPLY = INVENTORYAPPLY;
    }

    public void setWEIGHT_REGULAR_YP(String WEIGHT_REGULAR_YP) {
        this.WEIGHT_REGULAR_YP = WEIGHT_REGULAR_YP;
    }

    public String getWEIGHT_REGULAR_XBZ() {
        return WEIGHT_REGULAR_XBZ;
    }

    public void setWEIGHT_REGULAR_XBZ(String WEIGHT_REGULAR_XBZ) {
        this.WEIGHT_REGULAR_XBZ = WEIGHT_REGULAR_XBZ;
    }

    public String getWAREHOUSE_REQUEST_ORDER() {
        return WAREHOUSE_REQUEST_ORDER;
    }

    public void setWAREHOUSE_REQUEST_ORDER(String WAREHOUSE_REQUEST_ORDER) {
        this.WAREHOUSE_REQUEST_ORDER = WAREHOUSE_REQUEST_ORDER;
    }

    public String getREPEAT_BIND_MACHINE() {
        return REPEAT_BIND_MACHINE;
    }

    public void setREPEAT_BIND_MACHINE(String REPEAT_BIND_MACHINE) {
        this.REPEAT_BIND_MACHINE = REPEAT_BIND_MACHINE;
    }

    /**
     * Returns null until set, because PDAIMG_UPLOAD_OSS has no initializer.
     */
    public String getPDAIMG_UPLOAD_OSS() {
        return PDAIMG_UPLOAD_OSS;
    }

    public void setPDAIMG_UPLOAD_OSS(String PDAIMG_UPLOAD_OSS) {
        this.PDAIMG_UPLOAD_OSS = PDAIMG_UPLOAD_OSS;
    }

    public String getBATCH_RECIVE_SCAN() {
        return BATCH_RECIVE_SCAN;
    }

    public void setBATCH_RECIVE_SCAN(String BATCH_RECIVE_SCAN) {
        this.BATCH_RECIVE_SCAN = BATCH_RECIVE_SCAN;
    }

    public String getDELIVERY_BY_RECIPE() {
        return DELIVERY_BY_RECIPE;
    }

    public void setDELIVERY_BY_RECIPE(String DELIVERY_BY_RECIPE) {
        this.DELIVERY_BY_RECIPE = DELIVERY_BY_RECIPE;
    }

    public String getPRECIOUS_DISPENSE() {
        return PRECIOUS_DISPENSE;
    }

    public void setPRECIOUS_DISPENSE(String PRECIOUS_DISPENSE) {
        this.PRECIOUS_DISPENSE = PRECIOUS_DISPENSE;
    }

    /**
     * The getter and setter for PRECIOUS_CHECK_SCAN are separated by the MANUAL_OPERATION pair,
     * but they still act on the same single field.
     */
    public String getPRECIOUS_CHECK_SCAN() {
        return PRECIOUS_CHECK_SCAN;
    }

    public String getMANUAL_OPERATION() {
        return MANUAL_OPERATION;
    }

    public void setMANUAL_OPERATION(String MANUAL_OPERATION) {
        this.MANUAL_OPERATION = MANUAL_OPERATION;
    }

    public void setPRECIOUS_CHECK_SCAN(String PRECIOUS_CHECK_SCAN) {
        this.PRECIOUS_CHECK_SCAN = PRECIOUS_CHECK_SCAN;
    }

    public String getDEVICE_CHECK() {
        return DEVICE_CHECK;
    }

    public String getRECIPE_PICKING() {
        return RECIPE_PICKING;
    }

    public String getSHOW_BUCKET_AND_RECIPE() {
        return SHOW_BUCKET_AND_RECIPE;
    }

    public String getSHOW_CHECK_PACKING(){
        return SHOW_CHECK_PACKING;
    }

    public String getSHOW_BATCH_SHELVES() {
        return SHOW_BATCH_SHELVES;
    }

    public String getSHOW_WAREHOUSE_OUT() {
        return SHOW_WAREHOUSE_OUT;
    }

    public String getCHECK_BATCH_MEDICINE() {
        return CHECK_BATCH_MEDICINE;
    }

    public String getMEDICATION_DELIVERY() {
        return MEDICATION_DELIVERY;
    }

    public String getSCAN_BUCKET_RECIPE() {
        return SCAN_BUCKET_RECIPE;
    }

    public String getCHECK_RECIPE_ID_SCAN_DELIVERY() {
        return CHECK_RECIPE_ID_SCAN_DELIVERY;
    }

    public String getDILIVER_RECIVE_SCAN() {
        return DILIVER_RECIVE_SCAN;
    }

    public String getAGAIN_CHECKE_SCAN() {
        return AGAIN_CHECKE_SCAN;
    }

    public String getCOLLECT_PIC_SCAN() {
        return COLLECT_PIC_SCAN;
    }

    public String getSCAN_RECIPE_SUB() {
        return SCAN_RECIPE_SUB;
    }

    public String getMEDICINE_MATERIALS_SHELVES() {
        return MEDICINE_MATERIALS_SHELVES;
    }

    public String getBUCKET_ADJUST() {
        return BUCKET_ADJUST;
    }

    public String getDELIVERY_MANAGE_SCAN() {
        return DELIVERY_MANAGE_SCAN;
    }

    /**
     * These setters match the getters grouped above. Each one overwrites its field, and a later
     * call replaces the earlier value.
     */
    public void setDEVICE_CHECK(String DEVICE_CHECK) {
        this.DEVICE_CHECK = DEVICE_CHECK;
    }

    public void setBUCKET_ADJUST(String BUCKET_ADJUST) {
        this.BUCKET_ADJUST = BUCKET_ADJUST;
    }

    public void setSCAN_RECIPE_SUB(String SCAN_RECIPE_SUB) {
        this.SCAN_RECIPE_SUB = SCAN_RECIPE_SUB;
    }

    public void setMEDICINE_MATERIALS_SHELVES(String MEDICINE_MATERIALS_SHELVES) {
        this.MEDICINE_MATERIALS_SHELVES = MEDICINE_MATERIALS_SHELVES;
    }

    public String getDREGS_PATROL() {
        return DREGS_PATROL;
    }

    public void setDREGS_PATROL(String DREGS_PATROL) {
        this.DREGS_PATROL = DREGS_PATROL;
    }

    public void setRECIPE_PICKING(String RECIPE_PICKING){
        this.RECIPE_PICKING=RECIPE_PICKING;
    }

    public void setSHOW_BUCKET_AND_RECIPE(String SHOW_BUCKET_AND_RECIPE) {
        this.SHOW_BUCKET_AND_RECIPE = SHOW_BUCKET_AND_RECIPE;
    }

    public void setSHOW_CHECK_PACKING(String SHOW_CHECK_PACKING) {
        this.SHOW_CHECK_PACKING = SHOW_CHECK_PACKING;
    }

    public void setSHOW_BATCH_SHELVES(String SHOW_BATCH_SHELVES) {
        this.SHOW_BATCH_SHELVES = SHOW_BATCH_SHELVES;
    }

    public void setSHOW_WAREHOUSE_OUT(String SHOW_WAREHOUSE_OUT) {
        this.SHOW_WAREHOUSE_OUT = SHOW_WAREHOUSE_OUT;
    }

    public void setMEDICATION_DELIVERY(String MEDICATION_DELIVERY) {
        this.MEDICATION_DELIVERY = MEDICATION_DELIVERY;
    }

    public void setSCAN_BUCKET_RECIPE(String SCAN_BUCKET_RECIPE) {
        this.SCAN_BUCKET_RECIPE = SCAN_BUCKET_RECIPE;
    }

    public void setCHECK_RECIPE_ID_SCAN_DELIVERY(String CHECK_RECIPE_ID_SCAN_DELIVERY) {
        this.CHECK_RECIPE_ID_SCAN_DELIVERY = CHECK_RECIPE_ID_SCAN_DELIVERY;
    }

    public void setDILIVER_RECIVE_SCAN(String DILIVER_RECIVE_SCAN) {
        this.DILIVER_RECIVE_SCAN = DILIVER_RECIVE_SCAN;
    }

    public void setAGAIN_CHECKE_SCAN(String AGAIN_CHECKE_SCAN) {
        this.AGAIN_CHECKE_SCAN = AGAIN_CHECKE_SCAN;
    }

    public void setCOLLECT_PIC_SCAN(String COLLECT_PIC_SCAN) {
        this.COLLECT_PIC_SCAN = COLLECT_PIC_SCAN;
    }

    public void setDELIVERY_MANAGE_SCAN(String DELIVERY_MANAGE_SCAN) {
        this.DELIVERY_MANAGE_SCAN = DELIVERY_MANAGE_SCAN;
    }

    public void setCHECK_BATCH_MEDICINE(String CHECK_BATCH_MEDICINE) {
        this.CHECK_BATCH_MEDICINE = CHECK_BATCH_MEDICINE;
    }

    /**
     * Returns the boxed value, which may be null. Callers that need an int must check for null
     * before unboxing.
     */
    public Integer getAFTER_BOIL_BEHIND_TIME() {
        return AFTER_BOIL_BEHIND_TIME;
    }

    /**
     * Accepts null, which puts the field back into its initial unset state.
     */
    public void setAFTER_BOIL_BEHIND_TIME(Integer AFTER_BOIL_BEHIND_TIME) {
        this.AFTER_BOIL_BEHIND_TIME = AFTER_BOIL_BEHIND_TIME;
    }

    public void setDECOCT_PATROL(String DECOCT_PATROL) {
        this.DECOCT_PATROL = DECOCT_PATROL;
    }

    public void setACCEPT_CHECK_NOT_THROUGH(String ACCEPT_CHECK_NOT_THROUGH) {
        this.ACCEPT_CHECK_NOT_THROUGH = ACCEPT_CHECK_NOT_THROUGH;
    }

    public void setIS_PICKING_BILL(String IS_PICKING_BILL) {
        this.IS_PICKING_BILL = IS_PICKING_BILL;
    }

    public void setIS_MANUAL_RECIPE(String IS_MANUAL_RECIPE) {
        this.IS_MANUAL_RECIPE = IS_MANUAL_RECIPE;
    }

    public void setMEDICINE_SHELVES(String MEDICINE_SHELVES) {
        this.MEDICINE_SHELVES = MEDICINE_SHELVES;
    }

    public void setMEDICINE_TAKE(String MEDICINE_TAKE) {
        this.MEDICINE_TAKE = MEDICINE_TAKE;
    }

    public void setLABEL_PRINT(String LABEL_PRINT) {
        this.LABEL_PRINT = LABEL_PRINT;
    }

    /**
     * These one-line setters store their argument directly, just like the multi-line ones.
     */
    public void setSELECT_SOAK(String SELECT_SOAK) { this.SELECT_SOAK = SELECT_SOAK; }

    public void setBINDING_DECOCTION(String BINDING_DECOCTION) { this.BINDING_DECOCTION = BINDING_DECOCTION; }

    public void setSTATISTICAL_WORKLOAD(String STATISTICAL_WORKLOAD) { this.STATISTICAL_WORKLOAD = STATISTICAL_WORKLOAD; }

    public void setABNORMAL_WARNING(String ABNORMAL_WARNING) { this.ABNORMAL_WARNING = ABNORMAL_WARNING; }

    public void setTRANSFER_BUCKET(String TRANSFER_BUCKET) { this.TRANSFER_BUCKET = TRANSFER_BUCKET; }

    public void setWAIT_AREA_MANAGE(String WAIT_AREA_MANAGE) { this.WAIT_AREA_MANAGE = WAIT_AREA_MANAGE; }

    public void setOPERATE_MACHINE(String OPERATE_MACHINE) { this.OPERATE_MACHINE = OPERATE_MACHINE; }

    public void setSOAK_STATISTICS(String SOAK_STATISTICS) { this.SOAK_STATISTICS = SOAK_STATISTICS; }

    public void setDECOCT_STATISTICS(String DECOCT_STATISTICS) { this.DECOCT_STATISTICS = DECOCT_STATISTICS; }

    public void setWAREHOUSE_REQUEST(String WAREHOUSE_REQUEST) { this.WAREHOUSE_REQUEST = WAREHOUSE_REQUEST; }

    /**
     * Reads the same MESSAGE_TIPS field as getPROCESS_TIPS, so the two getters always return the
     * same value.
     */
    public String getMESSAGE_TIPS()                          { return MESSAGE_TIPS; }

    /**
     * Overwrites whatever setPROCESS_TIPS stored earlier, because both setters assign the one
     * field.
     */
    public void setMESSAGE_TIPS(String MESSAGE_TIPS)         { this.MESSAGE_TIPS = MESSAGE_TIPS; }

    /**
     * This field and MUST_INSERT_IMAGE_GF are declared near the end of the class with no
     * initializer, so both start null.
     */
    private String MUST_INSERT_WEIGHT_GF;

    private String MUST_INSERT_IMAGE_GF;

    /**
     * Returns null until setMUST_INSERT_WEIGHT_GF runs.
     */
    public String getMUST_INSERT_WEIGHT_GF() { return MUST_INSERT_WEIGHT_GF; }

    public void setMUST_INSERT_WEIGHT_GF(String MUST_INSERT_WEIGHT_GF) { this.MUST_INSERT_WEIGHT_GF = MUST_INSERT_WEIGHT_GF; }

    public String getMUST_INSERT_IMAGE_GF() { return MUST_INSERT_IMAGE_GF; }

    public void setMUST_INSERT_IMAGE_GF(String MUST_INSERT_IMAGE_GF) { this.MUST_INSERT_IMAGE_GF = MUST_INSERT_IMAGE_GF; } 
    
    /**
     * Returns "Y" on a fresh instance, and otherwise the last value set, including null.
     */
    public String getWATER_MARK() { return WATER_MARK; }

    public void setWATER_MARK(String WATER_MARK) { this.WATER_MARK = WATER_MARK; }

    /**
     * Returns "Y" unless a setter has changed it. Its default is independent of auth_not.
     */
    public String getSUB_START_SECOND_TIME_LIMIT() { return SUB_START_SECOND_TIME_LIMIT; }

    public void setSUB_START_SECOND_TIME_LIMIT(String SUB_START_SECOND_TIME_LIMIT) { this.SUB_START_SECOND_TIME_LIMIT = SUB_START_SECOND_TIME_LIMIT; }

}
