/*
 * Stand-in handlers of the warehouse: the warehouse and pharmacy lists, medicine and spec
 * look-ups, stock-out (with its history), transfer requests, outbound orders, inbound orders
 * (stock-in) and medicine requisitions. Shared tables: warehouses, pharmacies, medicines, specs
 * (a medicine's specifications, by code), stock (warehouseId, specId, batchNumber, quantity).
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class WarehouseHandlers {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(Backend b) {
        // warehouses (type 1) and pharmacies (their own type, else 2)
        b.on(16, (req, be) -> {
            JSONArray l = new JSONArray();
            for (Object o : be.table("warehouses")) {
                JSONObject w = (JSONObject) o;
                l.add(new JSONObject(true).fluentPut("id", w.getIntValue("id")).fluentPut("name", w.getString("name")).fluentPut("type", 1));
            }
            for (Object o : be.table("pharmacies")) {
                JSONObject p = (JSONObject) o;
                int type = p.getIntValue("type") > 1 ? p.getIntValue("type") : 2;
                l.add(new JSONObject(true).fluentPut("id", p.getIntValue("id")).fluentPut("name", p.getString("name")).fluentPut("type", type));
            }
            return new JSONObject().fluentPut("SF", l.isEmpty() ? "0" : "1").fluentPut("l", l);
        });
        // a barcode: a spec code, or a medicine code (its first spec)
        b.on(17, (req, be) -> {
            String tm = req.getString("tm") == null ? "" : req.getString("tm").trim();
            JSONObject s = be.find("specs", "code", tm);
            JSONObject m = s == null ? be.find("medicines", "code", tm) : medicine(be, s);
            if (s == null && m != null) {
                s = be.find("specs", "medicineId", m.get("id"));
            }
            if (s == null || m == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            return new JSONObject().fluentPut("SF", "1").fluentPut("name", m.getString("name"))
                    .fluentPut("mid", m.getIntValue("id")).fluentPut("sid", s.getIntValue("id"));
        });
        // a transfer request from a warehouse to a pharmacy
        b.on(18, (req, be) -> {
            JSONObject s = be.find("specs", "id", req.get("sid"));
            BigDecimal q = number(req.getString("q"));
            if (be.find("warehouses", "id", req.get("wid")) == null || be.find("pharmacies", "id", req.get("did")) == null
                    || s == null || !s.getString("medicineId").equals(req.getString("mid")) || q == null || q.signum() <= 0) {
                return new JSONObject().fluentPut("SF", "-1");
            }
            be.table("allocateRequests").add(new JSONObject(true).fluentPut("id", be.nextId("allocateRequests"))
                    .fluentPut("employeeId", req.getIntValue("eid")).fluentPut("warehouseId", req.getIntValue("wid"))
                    .fluentPut("drugstoreId", req.getIntValue("did")).fluentPut("specId", s.getIntValue("id"))
                    .fluentPut("quantity", q).fluentPut("time", now()));
            return Backend.ok();
        });
        // one employee's transfer requests (wid "0": every warehouse)
        b.on(19, (req, be) -> {
            JSONObject e = be.find("employees", "code", req.getString("gh"));
            JSONArray l = new JSONArray();
            for (JSONObject r : be.rows("allocateRequests", "employeeId", e == null ? null : e.get("id"))) {
                if (!"0".equals(req.getString("wid")) && !r.getString("warehouseId").equals(req.getString("wid"))) {
                    continue;
                }
                JSONObject s = be.find("specs", "id", r.get("specId"));
                l.add(new JSONObject(true).fluentPut("id", r.getIntValue("id")).fluentPut("time", r.getString("time"))
                        .fluentPut("wid", r.getIntValue("warehouseId"))
                        .fluentPut("ckname", be.find("warehouses", "id", r.get("warehouseId")).getString("name"))
                        .fluentPut("did", r.getIntValue("drugstoreId")).fluentPut("mid", s.getIntValue("medicineId"))
                        .fluentPut("name", medicine(be, s).getString("name")).fluentPut("q", r.getBigDecimal("quantity")));
            }
            return new JSONObject().fluentPut("SF", l.isEmpty() ? "0" : "1").fluentPut("l", l);
        });

        // the pharmacies of the stock-out
        b.on(102, (req, be) -> {
            JSONArray list = new JSONArray();
            for (Object o : be.table("pharmacies")) {
                JSONObject p = (JSONObject) o;
                list.add(new JSONObject(true).fluentPut("value", p.getString("id")).fluentPut("label", p.getString("name")));
            }
            return Backend.ok().fluentPut("drugstoreDropDown", list);
        });
        // a spec by its code (no medicineName when unknown)
        b.on(103, (req, be) -> {
            JSONObject s = be.find("specs", "code", req.getString("standardCode"));
            if (s == null) {
                return Backend.error("规格编码不存在：" + req.getString("standardCode"));
            }
            return new JSONObject().fluentPut("medicineName", medicine(be, s).getString("name"))
                    .fluentPut("standardName", s.getString("name")).fluentPut("standard", s.getString("standard"))
                    .fluentPut("standardId", s.getString("id")).fluentPut("medicineId", s.getString("medicineId"));
        });
        // the specs of a medicine
        b.on(135, (req, be) -> {
            JSONObject m = be.find("medicines", "code", req.getString("medicineCode"));
            if (m == null) {
                return new JSONObject().fluentPut("errMsg", "药品不存在：" + req.getString("medicineCode"));
            }
            JSONArray list = new JSONArray();
            for (JSONObject s : be.rows("specs", "medicineId", m.get("id"))) {
                list.add(new JSONObject(true).fluentPut("id", s.getIntValue("id")).fluentPut("medicineId", m.getIntValue("id"))
                        .fluentPut("medicineName", m.getString("name")).fluentPut("standardCode", s.getString("code"))
                        .fluentPut("standardName", s.getString("name")).fluentPut("standard", s.getString("standard"))
                        .fluentPut("producingArea", s.getString("producingArea"))
                        .fluentPut("manufacturingEnterprise", s.getString("manufacturingEnterprise")));
            }
            return new JSONObject().fluentPut("medicineStandardList", list);
        });
        // stock-out to a pharmacy: takes the quantity from the spec's warehouse stock rows in turn
        b.on(104, (req, be) -> {
            JSONObject s = be.find("specs", "id", req.get("standardId"));
            JSONObject p = be.find("pharmacies", "id", req.get("drugstoreId"));
            BigDecimal q = number(req.getString("quantity"));
            if (s == null || !s.getString("medicineId").equals(req.getString("medicineId"))) {
                return Backend.error("药品规格不存在").fluentPut("SF", "0");
            }
            if (p == null) {
                return Backend.error("药房不存在").fluentPut("SF", "0");
            }
            if (q == null || q.signum() <= 0) {
                return Backend.error("数量错误").fluentPut("SF", "0");
            }
            List<JSONObject> stock = be.rows("stock", "specId", s.get("id"));
            stock.removeIf(r -> be.find("warehouses", "id", r.get("warehouseId")) == null);
            BigDecimal total = BigDecimal.ZERO;
            for (JSONObject r : stock) {
                total = total.add(r.getBigDecimal("quantity"));
            }
            if (total.compareTo(q) < 0) {
                return Backend.error("库存不足，当前库存" + total.stripTrailingZeros().toPlainString() + s.getString("standard")).fluentPut("SF", "0");
            }
            BigDecimal left = q;
            for (JSONObject r : stock) {
                BigDecimal take = left.min(r.getBigDecimal("quantity"));
                r.put("quantity", r.getBigDecimal("quantity").subtract(take));
                left = left.subtract(take);
            }
            be.table("warehouseOutRequests").add(new JSONObject(true).fluentPut("id", be.nextId("warehouseOutRequests"))
                    .fluentPut("employeeId", req.getIntValue("EI")).fluentPut("specId", s.getIntValue("id"))
                    .fluentPut("drugstoreId", p.getIntValue("id")).fluentPut("quantity", q).fluentPut("requestTime", now()));
            return Backend.ok().fluentPut("msg", "已出库" + q.stripTrailingZeros().toPlainString() + s.getString("standard") + "到" + p.getString("name"));
        });
        // the stock-out history of the employee (U, the id in the URL) by day, newest day first
        b.on(105, (req, be) -> {
            Map<String, JSONArray> days = new TreeMap<>((x, y) -> y.compareTo(x));
            for (JSONObject r : be.rows("warehouseOutRequests", "employeeId", req.get("U"))) {
                JSONObject s = be.find("specs", "id", r.get("specId"));
                days.computeIfAbsent(r.getString("requestTime").substring(0, 10), k -> new JSONArray())
                        .add(new JSONObject(true).fluentPut("medicineName", medicine(be, s).getString("name"))
                                .fluentPut("standardName", s.getString("name")).fluentPut("quantity", r.getBigDecimal("quantity"))
                                .fluentPut("standard", s.getString("standard")).fluentPut("requestTime", r.getString("requestTime")));
            }
            JSONObject history = new JSONObject(true);
            history.putAll(days);
            return new JSONObject().fluentPut("requestHistory", days.isEmpty() ? "" : history);
        });

        // a pharmacy by its code, for an outbound order
        b.on(40, (req, be) -> {
            JSONObject p = be.find("pharmacies", "code", req.getString("number"));
            if (p == null) {
                return Backend.error("药房不存在：" + req.getString("number"));
            }
            return new JSONObject().fluentPut("number", p.getString("code")).fluentPut("warehouseId", p.getString("id"))
                    .fluentPut("warehouseName", p.getString("name")).fluentPut("warehouseType", p.getIntValue("type"));
        });
        b.on(41, (req, be) -> {
            JSONObject s = be.find("specs", "code", req.getString("standardCode"));
            if (s == null) {
                return Backend.error("规格编码不存在：" + req.getString("standardCode"));
            }
            return new JSONObject().fluentPut("ms", new JSONObject(true).fluentPut("medicineId", s.getString("medicineId"))
                    .fluentPut("medicineName", medicine(be, s).getString("name")).fluentPut("standardId", s.getString("id"))
                    .fluentPut("standardName", s.getString("name")).fluentPut("standardCode", s.getString("code")));
        });
        // saves an outbound order
        b.on(42, (req, be) -> {
            JSONArray details = req.getJSONArray("details");
            boolean valid = be.find("pharmacies", "id", req.get("drugstoreId")) != null && details != null && !details.isEmpty();
            for (int i = 0; valid && i < details.size(); i++) {
                JSONObject d = details.getJSONObject(i);
                JSONObject s = be.find("specs", "id", d.get("standardId"));
                BigDecimal q = number(d.getString("quantity"));
                valid = s != null && s.getString("medicineId").equals(d.getString("medicineId")) && q != null && q.signum() > 0;
            }
            if (!valid) {
                return new JSONObject().fluentPut("SF", "0");
            }
            int id = be.nextId("outOrders");
            be.table("outOrders").add(new JSONObject(true).fluentPut("id", id).fluentPut("code", "CKD" + id)
                    .fluentPut("creatorId", req.getIntValue("creatorId")).fluentPut("drugstoreId", req.getIntValue("drugstoreId"))
                    .fluentPut("createTime", now()).fluentPut("details", details));
            return Backend.ok();
        });

        // a case label of a stock-in: the spec, batch and weight of one case
        b.on(171, (req, be) -> {
            JSONObject c = be.find("medicineCases", "code", req.getString("tm"));
            if (c == null) {
                return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", "药品条码不存在：" + req.getString("tm"));
            }
            JSONObject s = be.find("specs", "id", c.get("specId"));
            JSONObject ws = new JSONObject(true).fluentPut("medicineId", s.getIntValue("medicineId"))
                    .fluentPut("medicineName", medicine(be, s).getString("name")).fluentPut("standardId", s.getString("id"))
                    .fluentPut("standardCode", s.getString("code")).fluentPut("standardName", s.getString("name"))
                    .fluentPut("standard", s.getString("standard")).fluentPut("batchNumber", c.getString("batchNumber"))
                    .fluentPut("producingArea", s.getString("producingArea"))
                    .fluentPut("manufacturingEnterprise", s.getString("manufacturingEnterprise"))
                    .fluentPut("quantity", c.getBigDecimal("quantity")).fluentPut("unit", s.getString("standard"));
            return Backend.ok().fluentPut("ws", ws);
        });
        // an inbound order by its bill code
        b.on(172, (req, be) -> {
            JSONObject o = inboundOrder(be, req.getString("billCode"));
            if (o == null || o.getIntValue("state") != 0) {
                return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", o == null ? "入库单不存在：" + req.getString("billCode") : "入库单已入库");
            }
            JSONObject w = be.find("warehouses", "id", o.get("warehouseId"));
            JSONArray list = new JSONArray();
            for (Object x : o.getJSONArray("details")) {
                JSONObject d = (JSONObject) x;
                JSONObject s = be.find("specs", "id", d.get("specId"));
                JSONObject line = new JSONObject(true).fluentPut("id", d.getIntValue("id")).fluentPut("warehouseInId", o.getIntValue("id"))
                        .fluentPut("medicineName", medicine(be, s).getString("name")).fluentPut("standardCode", s.getString("code"));
                for (String k : new String[]{"batchNumber", "price", "makeDate", "validDate", "quality", "remark"}) {
                    line.put(k, d.get(k));
                }
                list.add(line);
            }
            JSONObject wi = new JSONObject(true).fluentPut("sysBillCode", o.getString("sysBillCode"))
                    .fluentPut("warehouseName", w.getString("name")).fluentPut("warehouseId", w.getIntValue("id"));
            return Backend.ok().fluentPut("wi", wi.toJSONString()).fluentPut("detailList", list);
        });
        // the stock-in of an inbound order: every scanned line goes into the warehouse's stock
        b.on(173, (req, be) -> {
            JSONObject o = inboundOrder(be, req.getString("billCode"));
            JSONArray details = req.getJSONArray("details");
            if (o == null || o.getIntValue("state") != 0) {
                return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", o == null ? "入库单不存在" : "入库单已入库");
            }
            if (!o.getString("warehouseId").equals(req.getString("wi")) || details == null || details.isEmpty()) {
                return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", "入库数据错误");
            }
            for (Object x : details) {
                JSONObject d = (JSONObject) x;
                JSONObject s = be.find("specs", "code", d.getString("standardCode"));
                if (s == null) {
                    return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", "规格不存在：" + d.getString("standardCode"));
                }
                JSONObject row = null;
                for (JSONObject r : be.rows("stock", "specId", s.get("id"))) {
                    if (r.getString("warehouseId").equals(o.getString("warehouseId")) && r.getString("batchNumber").equals(d.getString("batchNumber"))) {
                        row = r;
                    }
                }
                if (row == null) {
                    row = new JSONObject(true).fluentPut("warehouseId", o.getIntValue("warehouseId")).fluentPut("specId", s.getIntValue("id"))
                            .fluentPut("batchNumber", d.getString("batchNumber")).fluentPut("quantity", BigDecimal.ZERO).fluentPut("cases", 0);
                    be.table("stock").add(row);
                }
                row.put("quantity", row.getBigDecimal("quantity").add(d.getBigDecimal("quantity")));
                row.put("cases", row.getIntValue("cases") + d.getIntValue("caseQuantity"));
            }
            o.put("state", 1);
            o.put("employeeId", req.getIntValue("em"));
            o.put("inTime", now());
            return Backend.ok();
        });

        // a requisition of a recipe's medicines
        b.on(38, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc") == null ? null : req.getString("rc").trim());
            if (r == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            if ("999".equals(r.getString("state"))) {
                return new JSONObject().fluentPut("SF", "2").fluentPut("errMsg", "处方" + r.getString("code") + "已作废");
            }
            if (be.find("requisitions", "recipeCode", r.getString("code")) != null) {
                return new JSONObject().fluentPut("SF", "2").fluentPut("errMsg", "处方" + r.getString("code") + "已申请领药");
            }
            be.table("requisitions").add(new JSONObject(true).fluentPut("id", be.nextId("requisitions"))
                    .fluentPut("recipeCode", r.getString("code")).fluentPut("employeeId", req.getIntValue("employeeId")).fluentPut("time", now()));
            return Backend.ok().fluentPut("msg", "处方" + r.getString("code") + "领药申请成功");
        });
    }

    private static JSONObject medicine(Backend be, JSONObject spec) {
        return be.find("medicines", "id", spec.get("medicineId"));
    }

    private static JSONObject inboundOrder(Backend be, String code) {
        code = code == null ? "" : code.trim();
        JSONObject o = be.find("warehouseOrders", "sysBillCode", code);
        return o != null ? o : be.find("warehouseOrders", "billCode", code);
    }

    private static BigDecimal number(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }
}
