/*
 * Stand-in handlers of the dispensing screens: the dispensing station and its pharmacy binding,
 * dose splitting, 备药, 调剂扫码 with its records, the dispatch look-up, shipping and the
 * precious-medicine dispensing.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class DispenseHandlers {

    static void register(Backend b) {
        // dispensing station badge (also the pharmacy binding's badge): rs "1" when allowed
        b.on(11, (req, be) -> {
            JSONObject e = be.find("employees", "code", req.getString("tm"));
            if (e == null) {
                return Backend.error("员工编号不存在：" + req.getString("tm"));
            }
            JSONObject reply = new JSONObject().fluentPut("rs", allowed(e) ? "1" : "0")
                    .fluentPut("en", e.getString("en")).fluentPut("ei", e.getIntValue("id")).fluentPut("label", "请扫描处方号");
            JSONObject bind = be.find("pharmacyBindings", "employeeId", e.get("id"));
            if (bind != null) {
                reply.putAll(pharmacy(be.find("pharmacies", "id", bind.get("warehouseId"))));
            }
            return reply;
        });
        // pharmacy look-up by code (the app sends the key as "warehoseCode")
        b.on(1101, (req, be) -> {
            JSONObject p = be.find("pharmacies", "code", req.getString("warehoseCode"));
            return p == null ? Backend.error("药房不存在：" + req.getString("warehoseCode")) : pharmacy(p);
        });
        // binds the employee to the pharmacy, replacing an earlier binding
        b.on(1102, (req, be) -> {
            if (be.find("employees", "id", req.get("EI")) == null || be.find("pharmacies", "id", req.get("warehouseId")) == null) {
                return Backend.error("员工或药房不存在").fluentPut("SF", "0");
            }
            be.table("pharmacyBindings").removeAll(be.rows("pharmacyBindings", "employeeId", req.get("EI")));
            be.table("pharmacyBindings").add(new JSONObject().fluentPut("employeeId", req.getIntValue("EI")).fluentPut("warehouseId", req.getIntValue("warehouseId")));
            return Backend.ok();
        });
        // records the dispensing of a recipe (配药 and 备药); rs names what stops it
        b.on(2, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("tm"));
            if (be.find("employees", "id", req.get("ei")) == null) {
                return Backend.error("员工不存在");
            }
            if (r == null) {
                return rs("n");
            }
            if ("999".equals(r.getString("state"))) {
                return new JSONObject().fluentPut("state", "999");
            }
            if (r.getBooleanValue("deleted")) {
                return rs("d");
            }
            if (!r.getBooleanValue("audited")) {
                return rs("17");
            }
            if (r.getBooleanValue("locked")) {
                return rs("18");
            }
            if (r.get("dispensedBy") != null) {
                return rs("0");
            }
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            if (now.compareTo(r.getString("processTime")) < 0 && req.getIntValue("isForced") != 1) {
                // not due yet: the station may force it
                return rs("3").fluentPut("recipe", new JSONObject().fluentPut("hospitalCompany", r.getString("hospital"))
                        .fluentPut("belongName", r.getString("belongName")).fluentPut("recipeCode", r.getString("code"))
                        .fluentPut("recipientName", r.getString("recipient")).fluentPut("quantity", r.getIntValue("quantity"))
                        .fluentPut("deliverTimeStr", r.getString("deliverTime")).fluentPut("processTimeStr", r.getString("processTime")));
            }
            r.put("dispensedBy", req.getIntValue("ei"));
            return r.get("note") == null ? rs("1") : rs("2").fluentPut("msg", "配药成功，" + r.getString("note"));
        });
        // 分帖: badge, then the bag codes of a recipe
        b.on(91, (req, be) -> {
            JSONObject e = be.find("employees", "code", req.getString("tm"));
            if (e == null) {
                return rs("n");
            }
            if (!allowed(e)) {
                return rs("0");
            }
            return rs("1").fluentPut("en", e.getString("en")).fluentPut("ei", e.getIntValue("id")).fluentPut("label", "请扫描分帖条码");
        });
        b.on(90, (req, be) -> {
            if (be.find("employees", "id", req.get("ei")) == null) {
                return Backend.error("员工不存在");
            }
            JSONObject item = be.find("splitItems", "code", req.getString("tm"));
            if (item == null) {
                return new JSONObject().fluentPut("errMsg", "分帖条码不存在：" + req.getString("tm"));
            }
            if (item.get("splitBy") != null) {
                return new JSONObject().fluentPut("errMsg", "该条码已分帖");
            }
            item.put("splitBy", req.getIntValue("ei"));
            return rs("1");
        });
        // 调剂扫码: the recipe, its medicines, and the records of what was weighed
        b.on(47, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("recipeCode"));
            if (r == null || "999".equals(r.getString("state"))) {
                return sf("0", "errMsg", r == null ? "处方不存在：" + req.getString("recipeCode") : "处方已作废");
            }
            JSONObject reply = r.getBooleanValue("dispenseDone") ? sf("2", "errMsg", "该处方已调剂完成") : sf("1", "feedbackMsg", "查询成功");
            return reply.fluentPut("recipeId", r.getIntValue("id")).fluentPut("hospitalCompany", r.getString("hospital"))
                    .fluentPut("recipientName", r.getString("recipient")).fluentPut("quantity", r.getIntValue("quantity"));
        });
        b.on(46, (req, be) -> {
            if (!req.containsKey("medicineCode")) {
                return null; // the second boil's call (ProcessHandlers)
            }
            JSONObject m = be.find("medicines", "code", req.getString("medicineCode"));
            if (m == null) {
                return sf("0", "errMsg", "药品不存在：" + req.getString("medicineCode"));
            }
            if (!m.getJSONArray("types").contains(req.getIntValue("warehouseType"))) {
                return sf("0", "errMsg", "该药品不在" + warehouse(req.getIntValue("warehouseType")));
            }
            return Backend.ok().fluentPut("medicineName", m.getString("name")).fluentPut("medicineId", m.getIntValue("id")).fluentPut("medicineCode", m.getString("code"));
        });
        b.on(48, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("recipeId"));
            if (r == null || r.getBooleanValue("dispenseDone")) {
                return sf("0", "errMsg", r == null ? "处方不存在" : "该处方已调剂完成");
            }
            if (be.find("medicines", "id", req.get("medicineId")) == null) {
                return sf("0", "errMsg", "药品不存在");
            }
            be.table("dispenseRecords").add(new JSONObject().fluentPut("id", be.nextId("dispenseRecords")).fluentPut("recipeId", r.getIntValue("id"))
                    .fluentPut("medicineId", req.getIntValue("medicineId")).fluentPut("medicineName", req.getString("medicineName"))
                    .fluentPut("weight", req.getDoubleValue("weight")).fluentPut("warehouseType", req.getIntValue("warehouseType"))
                    .fluentPut("employeeId", req.getIntValue("employeeId")));
            return Backend.ok();
        });
        b.on(49, (req, be) -> {
            if (be.find("recipes", "id", req.get("recipeId")) == null) {
                return sf("0", "errMsg", "处方不存在");
            }
            JSONArray list = new JSONArray();
            for (JSONObject d : be.rows("dispenseRecords", "recipeId", req.get("recipeId"))) {
                list.add(new JSONObject().fluentPut("id", d.getIntValue("id")).fluentPut("medicineName", d.getString("medicineName"))
                        .fluentPut("weight", d.getDoubleValue("weight")).fluentPut("warehouseName", warehouse(d.getIntValue("warehouseType"))));
            }
            return Backend.ok().fluentPut("data", list);
        });
        b.on(50, (req, be) -> {
            JSONObject d = be.find("dispenseRecords", "id", req.get("id"));
            JSONObject r = be.find("recipes", "id", req.get("recipeId"));
            if (d == null || r == null) {
                return sf("0", "errMsg", "调剂记录不存在");
            }
            if (r.getBooleanValue("dispenseDone")) {
                return sf("0", "errMsg", "该处方已调剂完成，不能删除");
            }
            be.table("dispenseRecords").remove(d);
            return sf("1", "feedbackMsg", "删除成功");
        });
        // 切换状态: dispensing done, or back to in progress
        b.on(51, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("recipeCode"));
            if (r == null) {
                return sf("0", "errMsg", "处方不存在");
            }
            if (be.rows("dispenseRecords", "recipeId", r.get("id")).isEmpty()) {
                return sf("0", "errMsg", "该处方没有调剂记录");
            }
            boolean done = !r.getBooleanValue("dispenseDone");
            r.put("dispenseDone", done);
            return sf("1", "feedbackMsg", done ? "已切换为调剂完成" : "已切换为调剂中");
        });
        // 调配处方扫码: the shipping state of a recipe
        b.on(106, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            boolean invalid = "999".equals(r.getString("state"));
            String state = invalid ? "已作废" : r.get("shippedBy") != null ? "已发货" : "待发货";
            JSONObject data = new JSONObject().fluentPut("stateName", state).fluentPut("recipeCode", r.getString("code"))
                    .fluentPut("recipientName", r.getString("recipient")).fluentPut("carryName", r.getString("carrier"))
                    .fluentPut("quantityAndPackage", r.getIntValue("quantity") + "帖" + r.getIntValue("packages") + "包")
                    .fluentPut("hospitalNickname", r.getString("hospitalNickname"));
            JSONObject reply = invalid ? sf("-1", "errorMsg", "处方已作废") : sf("1", "msg", "查询成功，" + state);
            return reply.fluentPut("data", data);
        });
        // 发货: look-up, then the shipment
        b.on(53, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("rc"));
            }
            if ("999".equals(r.getString("state"))) {
                return new JSONObject().fluentPut("state", "999");
            }
            if (r.get("shippedBy") != null) {
                return Backend.error("该处方已发货");
            }
            return Backend.ok().fluentPut("rc", r.getString("code")).fluentPut("tel", r.getString("tel")).fluentPut("rn", r.getString("recipient"))
                    .fluentPut("q", r.getIntValue("quantity")).fluentPut("rId", r.getIntValue("id"));
        });
        b.on(54, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("rId"));
            if (r == null || r.get("shippedBy") != null) {
                return sf("0", "errorMsg", r == null ? "处方不存在" : "该处方已发货");
            }
            r.put("shippedBy", req.getIntValue("em"));
            return Backend.ok();
        });
        // 贵细药配药: badge, then the item codes of precious medicines
        b.on(2001, (req, be) -> {
            JSONObject e = be.find("employees", "code", req.getString("tm"));
            if (e == null) {
                return Backend.error("员工不存在：" + req.getString("tm"));
            }
            if (!"1".equals(e.getJSONObject("flags").getString("PRECIOUS_DISPENSE"))) {
                return rs("0").fluentPut("errorMsg", "没有贵细药配药权限");
            }
            return rs("1").fluentPut("en", e.getString("en")).fluentPut("ei", e.getIntValue("id"));
        });
        b.on(2002, (req, be) -> {
            JSONObject item = be.find("preciousItems", "code", req.getString("tm"));
            if (be.find("employees", "id", req.get("ei")) == null) {
                return Backend.error("员工不存在");
            }
            if (item == null) {
                return Backend.error("贵细药条码不存在：" + req.getString("tm"));
            }
            if (item.get("dispensedBy") != null) {
                return Backend.error("该贵细药已配药");
            }
            item.put("dispensedBy", req.getIntValue("ei"));
            return new JSONObject().fluentPut("feedbackMsg", "配药成功：" + item.getString("medicine") + item.getString("weight") + "g");
        });
    }

    /** Employees with the dispensing flag may dispense and split. */
    private static boolean allowed(JSONObject employee) {
        return "1".equals(employee.getJSONObject("flags").getString("DISPENSE_SCAN"));
    }

    private static JSONObject pharmacy(JSONObject p) {
        return new JSONObject().fluentPut("warehouseId", p.getIntValue("id")).fluentPut("warehouseCode", p.getString("code"))
                .fluentPut("warehouseName", p.getString("name"));
    }

    private static String warehouse(int type) {
        return type == 1 ? "小包装药房" : type == 3 ? "饮片药房" : "未知药房";
    }

    private static JSONObject rs(String rs) {
        return new JSONObject().fluentPut("rs", rs);
    }

    private static JSONObject sf(String sf, String key, String msg) {
        return new JSONObject().fluentPut("SF", sf).fluentPut(key, msg);
    }
}
