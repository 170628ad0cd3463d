/*
 * Stand-in handlers of the stock counts (TP 35-37, CheckHold's 36/37), the stocktake
 * applications and batch counts (TP 215-217, 2151, 2161, 2171), the shelving (TP 132-134) and the
 * warehouse-to-pharmacy transfer (TP 421-424); WarehouseHandlers gives the station and medicine
 * look-ups (TP 16, 17).
 * Shared tables: warehouses, pharmacies, medicines, specs, stock (warehouseId, specId,
 * batchNumber, quantity, costPrice, makeDate). Own tables: countBills, holdCounts,
 * inventoryApplies, stockChecks, locations (the location codes of a warehouse), shelving (the
 * storage location of a spec in a warehouse), requestOrders, warehouseOuts. A row's "daysAgo"
 * becomes its createTime when the data is loaded.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StockHandlers {

    static void register(Backend b) {
        for (String t : new String[]{"countBills", "holdCounts", "inventoryApplies", "stockChecks", "warehouseOuts"}) {
            for (Object o : b.table(t)) {
                JSONObject row = (JSONObject) o;
                if (row.containsKey("daysAgo")) {
                    row.put("createTime", System.currentTimeMillis() - row.getLongValue("daysAgo") * 86400000L);
                }
            }
        }
        // warehouses (type 1) and pharmacies (their own type, else 2); the same as WarehouseHandlers'
        // a barcode: a spec code, or a medicine code (its first spec); the same as WarehouseHandlers'

        // ---- stock count (WareHouseCountActivity, CheckHoldActivity) ----
        // the batches of a scanned spec in a warehouse
        b.on(35, (req, be) -> {
            JSONObject s = spec(be, req.getString("tm"));
            if (s == null) {
                return new JSONObject().fluentPut("SF", "0").fluentPut("errorMsg", "药品条码不存在：" + req.getString("tm"));
            }
            JSONArray ws = new JSONArray();
            for (JSONObject row : stock(be, req.get("wid"), s.get("id"))) {
                ws.add(batch(be, row));
            }
            return new JSONObject().fluentPut("SF", "1").fluentPut("ws", ws);
        });
        b.on(36, (req, be) -> req.containsKey("checkBill") ? saveCountBill(req, be) : saveHoldCount(req, be));
        // one bill {id}, CheckHold's summary {employeeId, warehouseId, type}, or today's bills (no body)
        b.on(37, (req, be) -> req.containsKey("id") ? countBill(req, be)
                : req.containsKey("type") ? holdSummary(req, be) : todayCountBills(be));

        // ---- stocktake applications (InventoryApplyActivity) ----
        b.on(215, (req, be) -> {
            JSONObject s = spec(be, req.getString("standardCode"));
            if (s == null) {
                return Backend.error("药品编码不存在：" + req.getString("standardCode"));
            }
            if (place(be, req.get("warehouseId")) == null) {
                return Backend.error("仓库/药房不存在");
            }
            BigDecimal total = BigDecimal.ZERO;
            for (JSONObject row : stock(be, req.get("warehouseId"), s.get("id"))) {
                total = total.add(row.getBigDecimal("quantity"));
            }
            JSONObject m = medicine(be, s);
            return new JSONObject().fluentPut("result", new JSONObject(true).fluentPut("medicineName", m.getString("name"))
                    .fluentPut("standardName", s.getString("name")).fluentPut("standard", s.getString("standard"))
                    .fluentPut("stockValue", total).fluentPut("medicineId", m.getIntValue("id")).fluentPut("standardId", s.getIntValue("id"))
                    .fluentPut("storageLocation", location(be, req.get("warehouseId"), s.get("id"))));
        });
        b.on(216, (req, be) -> {
            JSONArray result = new JSONArray();
            for (JSONObject a : be.rows("inventoryApplies", "employeeId", req.get("EI"))) {
                JSONObject s = be.find("specs", "id", a.get("specId"));
                result.add(0, new JSONObject(true).fluentPut("medicineId", s.getIntValue("medicineId"))
                        .fluentPut("medicineName", medicine(be, s).getString("name")).fluentPut("standard", s.getString("standard"))
                        .fluentPut("standardName", s.getString("name")).fluentPut("warehouseName", place(be, a.get("warehouseId")).getString("name"))
                        .fluentPut("stockValue", a.get("stockValue")).fluentPut("actualValue", a.get("actualValue"))
                        .fluentPut("checkState", a.getIntValue("checkState")).fluentPut("createTime", a.getLongValue("createTime"))
                        .fluentPut("checkStateName", a.getIntValue("checkState") == 0 ? "未审核" : "已审核"));
            }
            return new JSONObject().fluentPut("result", result);
        });
        b.on(217, (req, be) -> {
            JSONArray list = req.getJSONArray("list");
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; list != null && i < list.size(); i++) {
                JSONObject l = list.getJSONObject(i);
                JSONObject s = be.find("specs", "id", l.get("standardId"));
                BigDecimal actual = number(l.getString("actualValue"));
                if (place(be, l.get("warehouseId")) == null || s == null || actual == null || actual.signum() < 0) {
                    return Backend.error("盘库申请数据错误");
                }
                for (JSONObject a : be.rows("inventoryApplies", "specId", s.get("id"))) {
                    if (a.getString("warehouseId").equals(l.getString("warehouseId")) && a.getIntValue("checkState") == 0) {
                        return Backend.error(medicine(be, s).getString("name") + s.getString("name") + "已有未审核的盘库申请");
                    }
                }
                rows.add(new JSONObject(true).fluentPut("id", be.nextId("inventoryApplies") + i).fluentPut("employeeId", req.getIntValue("EI"))
                        .fluentPut("warehouseId", l.getIntValue("warehouseId")).fluentPut("specId", s.getIntValue("id"))
                        .fluentPut("stockValue", l.getBigDecimal("stockValue")).fluentPut("actualValue", actual)
                        .fluentPut("remark", l.getString("remark")).fluentPut("storageLocation", l.getString("storageLocation"))
                        .fluentPut("checkState", 0).fluentPut("createTime", System.currentTimeMillis()));
            }
            if (rows.isEmpty()) {
                return Backend.error("没有盘库申请数据");
            }
            be.table("inventoryApplies").addAll(rows);
            return Backend.ok().fluentPut("msg", "已提交盘库申请" + rows.size() + "条");
        });

        // ---- batch counts (InventoryDetails, InventoryApplication) ----
        b.on(2151, (req, be) -> {
            String code = req.getString("standardCode") == null ? "" : req.getString("standardCode").trim();
            JSONObject m = null;
            if (req.getIntValue("type") == 2) {
                for (Object o : be.table("medicines")) {
                    String name = ((JSONObject) o).getString("name");
                    if (name != null && (m == null && name.contains(code) || name.equals(code))) {
                        m = (JSONObject) o;
                    }
                }
            } else {
                JSONObject s = spec(be, code);
                m = s == null ? null : medicine(be, s);
            }
            if (m == null) {
                return Backend.error("药品不存在：" + code);
            }
            JSONObject w = place(be, req.get("warehouseId"));
            if (w == null) {
                return Backend.error("仓库/药房不存在");
            }
            JSONArray result = new JSONArray();
            for (JSONObject s : be.rows("specs", "medicineId", m.get("id"))) {
                for (JSONObject row : stock(be, w.get("id"), s.get("id"))) {
                    result.add(batch(be, row));
                }
            }
            if (result.isEmpty()) {
                return Backend.error(w.getString("name") + "没有" + m.getString("name") + "的库存").fluentPut("SF", "0");
            }
            return Backend.ok().fluentPut("medicineName", m.getString("name")).fluentPut("result", result);
        });
        b.on(2171, (req, be) -> {
            if (place(be, req.get("warehouseId")) == null) {
                return Backend.error("请选择仓库/药房").fluentPut("SF", "0");
            }
            JSONArray list = req.getJSONArray("list");
            if (list == null || list.isEmpty()) {
                return Backend.error("没有填写盘点数量").fluentPut("SF", "0");
            }
            List<JSONObject> checks = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                JSONObject l = list.getJSONObject(i);
                BigDecimal q = number(l.getString("quantity"));
                if (q == null || q.signum() <= 0 || batchRow(be, req.get("warehouseId"), l.get("specId"), l.getString("batchNumber")) == null) {
                    return Backend.error("盘点数据错误：" + l.getString("batchNumber")).fluentPut("SF", "0");
                }
                checks.add(new JSONObject(true).fluentPut("warehouseId", req.getIntValue("warehouseId")).fluentPut("specId", l.getIntValue("specId"))
                        .fluentPut("batchNumber", l.getString("batchNumber")).fluentPut("quantity", q)
                        .fluentPut("employeeId", req.getIntValue("EI")).fluentPut("createTime", System.currentTimeMillis()));
            }
            for (JSONObject c : checks) {
                be.table("stockChecks").removeIf(o -> same((JSONObject) o, c));
                be.table("stockChecks").add(c);
            }
            return Backend.ok();
        });
        // a warehouse's batches, counted (checkList) or not (unCheckList)
        b.on(2161, (req, be) -> {
            if (place(be, req.get("warehouseId")) == null) {
                return Backend.error("仓库/药房不存在");
            }
            JSONArray checked = new JSONArray(), unchecked = new JSONArray();
            for (JSONObject row : be.rows("stock", "warehouseId", req.get("warehouseId"))) {
                boolean done = be.table("stockChecks").stream().anyMatch(o -> same((JSONObject) o, row));
                (done ? checked : unchecked).add(batch(be, row));
            }
            return Backend.ok().fluentPut("checkList", checked).fluentPut("unCheckList", unchecked);
        });

        // ---- shelving (MedGrounding, MedSelect) ----
        // TP 132 {type: 1}: the warehouses; EmptyBottleCount's TP 132 {recipeCode} is another area's
        b.on(132, (req, be) -> {
            if (!req.containsKey("type")) {
                return null; // EmptyBottleCount's sub-recipe (PackHandlers)
            }
            JSONArray list = new JSONArray();
            for (Object o : be.table(req.getIntValue("type") == 1 ? "warehouses" : "pharmacies")) {
                JSONObject w = (JSONObject) o;
                list.add(new JSONObject(true).fluentPut("id", w.getIntValue("id")).fluentPut("name", w.getString("name")));
            }
            return Backend.ok().fluentPut("list", list);
        });
        // TP 133 {warehouseId}: the specs kept in a warehouse; EmptyBottleCount's TP 133 {id} is another area's
        b.on(133, (req, be) -> {
            if (!req.containsKey("warehouseId")) {
                return null; // EmptyBottleCount's reset (PackHandlers)
            }
            if (be.find("warehouses", "id", req.get("warehouseId")) == null) {
                return Backend.error("仓库不存在");
            }
            Map<String, JSONObject> specs = new LinkedHashMap<>();
            for (String t : new String[]{"stock", "shelving"}) {
                for (JSONObject row : be.rows(t, "warehouseId", req.get("warehouseId"))) {
                    specs.putIfAbsent(row.getString("specId"), be.find("specs", "id", row.get("specId")));
                }
            }
            JSONArray list = new JSONArray();
            for (JSONObject s : specs.values()) {
                list.add(new JSONObject(true).fluentPut("medicineName", medicine(be, s).getString("name")).fluentPut("standardName", s.getString("name"))
                        .fluentPut("storageLocation", location(be, req.get("warehouseId"), s.get("id")))
                        .fluentPut("medicineId", s.getIntValue("medicineId")).fluentPut("standardId", s.getIntValue("id")));
            }
            return Backend.ok().fluentPut("list", list);
        });
        // TP 134 {shelvesType}: 1 moves the spec to the location, 2 adds the location; CheckScan's
        // TP 134 {checkCode} and CheckScanHistory's {checkUser} are another area's
        b.on(134, (req, be) -> {
            if (!req.containsKey("standardId")) {
                return null; // CheckScan's check orders (RecheckHandlers)
            }
            JSONObject w = be.find("warehouses", "id", req.get("warehouseId"));
            JSONObject s = be.find("specs", "id", req.get("standardId"));
            String code = req.getString("storageLocation") == null ? "" : req.getString("storageLocation").trim();
            if (w == null) {
                return Backend.error("仓库不存在");
            }
            if (s == null || !s.getString("medicineId").equals(req.getString("medicineId"))) {
                return Backend.error("药品规格不存在");
            }
            JSONObject loc = be.find("locations", "code", code);
            if (loc == null || !loc.getString("warehouseId").equals(w.getString("id"))) {
                return Backend.error(w.getString("name") + "没有货位：" + code);
            }
            JSONObject shelf = null;
            for (JSONObject row : be.rows("shelving", "specId", s.get("id"))) {
                if (row.getString("warehouseId").equals(w.getString("id"))) {
                    shelf = row;
                }
            }
            if (shelf == null) {
                shelf = new JSONObject(true).fluentPut("warehouseId", w.getIntValue("id")).fluentPut("specId", s.getIntValue("id")).fluentPut("storageLocation", "");
                be.table("shelving").add(shelf);
            }
            String old = shelf.getString("storageLocation");
            if (req.getIntValue("shelvesType") == 1) {
                shelf.put("storageLocation", code);
            } else if (req.getIntValue("shelvesType") == 2) {
                if (List.of(old.split(",")).contains(code)) {
                    return Backend.error("货位已存在：" + code);
                }
                shelf.put("storageLocation", old.isEmpty() ? code : old + "," + code);
            } else {
                return Backend.error("上架类型错误");
            }
            return Backend.ok().fluentPut("msg", medicine(be, s).getString("name") + s.getString("name") + "库位：" + shelf.getString("storageLocation"));
        });

        // ---- transfer (EquipmentTransfer, SelectBatch, TodayTranHistory) ----
        b.on(421, (req, be) -> {
            JSONObject o = be.find("requestOrders", "sysBillCode", req.getString("billCode"));
            if (o == null) {
                return Backend.error("请领单不存在：" + req.getString("billCode"));
            }
            if (o.getIntValue("state") != 0) {
                return Backend.error("请领单" + o.getString("sysBillCode") + "已调拨");
            }
            JSONArray details = new JSONArray();
            for (Object d : o.getJSONArray("details")) {
                JSONObject line = (JSONObject) d;
                details.add(new JSONObject(true).fluentPut("medicineId", line.getIntValue("medicineId"))
                        .fluentPut("medicineName", be.find("medicines", "id", line.get("medicineId")).getString("name"))
                        .fluentPut("quantity", line.get("quantity")).fluentPut("tranNum", 0).fluentPut("state", "0").fluentPut("details", new JSONArray()));
            }
            return Backend.ok().fluentPut("requestOrder", new JSONObject(true).fluentPut("sysBillCode", o.getString("sysBillCode"))
                    .fluentPut("warehouseId", o.getIntValue("warehouseId")).fluentPut("drugstoreId", o.getIntValue("drugstoreId"))
                    .fluentPut("transferArea", o.getString("transferArea")).fluentPut("transferType", o.getIntValue("transferType"))
                    .fluentPut("requestOrderId", o.getIntValue("id")).fluentPut("details", details));
        });
        // the batches in stock of a medicine in a warehouse
        b.on(422, (req, be) -> {
            if (be.find("warehouses", "id", req.get("warehouseId")) == null || be.find("medicines", "id", req.get("medicineId")) == null) {
                return Backend.error("仓库或药品不存在");
            }
            JSONArray list = new JSONArray();
            for (JSONObject s : be.rows("specs", "medicineId", req.get("medicineId"))) {
                for (JSONObject row : stock(be, req.get("warehouseId"), s.get("id"))) {
                    if (row.getBigDecimal("quantity").signum() > 0) {
                        JSONObject batch = batch(be, row);
                        list.add(batch.fluentPut("price", batch.get("costPrice")));
                    }
                }
            }
            return Backend.ok().fluentPut("list", list);
        });
        b.on(423, (req, be) -> {
            JSONObject o = be.find("requestOrders", "id", req.get("requestOrderId"));
            if (o == null || o.getIntValue("state") != 0) {
                return Backend.error(o == null ? "请领单不存在" : "请领单" + o.getString("sysBillCode") + "已调拨");
            }
            JSONArray lines = req.getJSONArray("requestOrderDetailList"), details = req.getJSONArray("details");
            if (lines == null || lines.isEmpty() || details == null || details.isEmpty()) {
                return Backend.error("没有已确认的调拨药品");
            }
            JSONArray out = new JSONArray();
            for (int i = 0; i < details.size(); i++) {
                JSONObject d = details.getJSONObject(i);
                JSONObject row = batchRow(be, o.get("warehouseId"), d.get("specId"), d.getString("batchNumber"));
                BigDecimal q = number(d.getString("quantity"));
                if (row == null || q == null || q.signum() <= 0) {
                    return Backend.error("调拨数量无效：批号" + d.getString("batchNumber"));
                }
                if (q.compareTo(row.getBigDecimal("quantity")) > 0) {
                    return Backend.error("批号" + d.getString("batchNumber") + "库存不足，当前库存" + row.getBigDecimal("quantity").toPlainString());
                }
                out.add(new JSONObject(true).fluentPut("specId", row.getIntValue("specId")).fluentPut("batchNumber", row.getString("batchNumber"))
                        .fluentPut("quantity", q).fluentPut("price", row.getBigDecimal("costPrice")).fluentPut("makeDate", row.getString("makeDate")));
            }
            for (Object x : out) {
                JSONObject d = (JSONObject) x;
                JSONObject from = batchRow(be, o.get("warehouseId"), d.get("specId"), d.getString("batchNumber"));
                from.put("quantity", from.getBigDecimal("quantity").subtract(d.getBigDecimal("quantity")));
                JSONObject to = batchRow(be, o.get("drugstoreId"), d.get("specId"), d.getString("batchNumber"));
                if (to == null) {
                    to = new JSONObject(true).fluentPut("warehouseId", o.getIntValue("drugstoreId")).fluentPut("specId", d.getIntValue("specId"))
                            .fluentPut("batchNumber", d.getString("batchNumber")).fluentPut("quantity", BigDecimal.ZERO).fluentPut("cases", 0)
                            .fluentPut("costPrice", from.get("costPrice")).fluentPut("makeDate", from.getString("makeDate"));
                    be.table("stock").add(to);
                }
                to.put("quantity", to.getBigDecimal("quantity").add(d.getBigDecimal("quantity")));
            }
            int id = be.nextId("warehouseOuts");
            be.table("warehouseOuts").add(new JSONObject(true).fluentPut("id", id).fluentPut("billCode", "DC" + id)
                    .fluentPut("employeeId", req.getIntValue("EI")).fluentPut("requestOrderId", o.getIntValue("id"))
                    .fluentPut("createTime", System.currentTimeMillis()).fluentPut("details", out));
            o.put("state", 1);
            return Backend.ok();
        });
        // the employee's transfers of today
        b.on(424, (req, be) -> {
            JSONArray outList = new JSONArray();
            for (JSONObject o : be.rows("warehouseOuts", "employeeId", req.get("EI"))) {
                if (!today(o)) {
                    continue;
                }
                JSONArray lines = new JSONArray();
                for (Object x : o.getJSONArray("details")) {
                    JSONObject d = (JSONObject) x;
                    JSONObject s = be.find("specs", "id", d.get("specId"));
                    lines.add(new JSONObject(true).fluentPut("medicineName", medicine(be, s).getString("name")).fluentPut("standardName", s.getString("name"))
                            .fluentPut("batchNumber", d.getString("batchNumber")).fluentPut("price", d.get("price"))
                            .fluentPut("manufacturingEnterprise", s.getString("manufacturingEnterprise")).fluentPut("producingArea", s.getString("producingArea"))
                            .fluentPut("makeDate", d.getString("makeDate")).fluentPut("createTime", o.getLongValue("createTime")).fluentPut("quantity", d.get("quantity")));
                }
                outList.add(new JSONObject(true).fluentPut("billCode", o.getString("billCode")).fluentPut("warehouseOutDetailList", lines));
            }
            return Backend.ok().fluentPut("outList", outList);
        });
    }

    // ---- stock count ----

    /** WareHouseCountActivity's save: a new bill, or the unreviewed bill of the id given. */
    private static Object saveCountBill(JSONObject req, Backend be) {
        JSONObject bill = JSON.parseObject(req.getString("checkBill"));
        JSONArray items = JSON.parseArray(req.getString("checkDetailList"));
        JSONObject w = be.find("1".equals(bill.getString("checkType")) ? "warehouses" : "pharmacies", "id", bill.get("warehouseId"));
        if (w == null) {
            return Backend.error("仓库/药房不存在").fluentPut("SF", "-1");
        }
        JSONObject old = bill.containsKey("id") ? be.find("countBills", "id", bill.get("id")) : null;
        if (bill.containsKey("id") && old == null) {
            return Backend.error("盘点单不存在").fluentPut("SF", "-1");
        }
        if (old != null && old.getIntValue("checkState") != 1) {
            return Backend.error("盘点单" + old.getString("billCode") + (old.getIntValue("checkState") == 2 ? "已审核" : "已作废") + "，不能修改").fluentPut("SF", "-1");
        }
        JSONArray details = new JSONArray();
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject d = items.getJSONObject(i);
            BigDecimal actual = number(d.getString("actualValue"));
            if (actual == null || actual.signum() < 0 || batchRow(be, w.get("id"), d.get("standardId"), d.getString("batchNumber")) == null) {
                return Backend.error("盘点数量无效：" + d.getString("medicineName") + " 批号" + d.getString("batchNumber")).fluentPut("SF", "-1");
            }
            details.add(new JSONObject(true).fluentPut("specId", d.getIntValue("standardId")).fluentPut("batchNumber", d.getString("batchNumber")).fluentPut("actualValue", actual));
        }
        if (details.isEmpty()) {
            return Backend.error("盘点单没有明细").fluentPut("SF", "-1");
        }
        if (old == null) {
            int id = be.nextId("countBills");
            old = new JSONObject(true).fluentPut("id", id).fluentPut("billCode", "PD" + id).fluentPut("creatorId", req.getIntValue("em"))
                    .fluentPut("createTime", System.currentTimeMillis()).fluentPut("checkState", 1);
            be.table("countBills").add(old);
        }
        old.fluentPut("warehouseId", w.getIntValue("id")).fluentPut("warehouseName", w.getString("name"))
                .fluentPut("checkType", bill.getIntValue("checkType")).fluentPut("details", details);
        return Backend.ok().fluentPut("id", old.getIntValue("id"));
    }

    private static Object countBill(JSONObject req, Backend be) {
        JSONObject bill = be.find("countBills", "id", req.get("id"));
        if (bill == null) {
            return Backend.error("盘点单不存在").fluentPut("SF", "0");
        }
        JSONArray cdl = new JSONArray();
        for (Object o : bill.getJSONArray("details")) {
            JSONObject d = (JSONObject) o;
            JSONObject row = batchRow(be, bill.get("warehouseId"), d.get("specId"), d.getString("batchNumber"));
            cdl.add(batch(be, row).fluentPut("actualValue", d.getBigDecimal("actualValue")));
        }
        return Backend.ok().fluentPut("cb", new JSONObject(true).fluentPut("id", bill.getIntValue("id")).fluentPut("billCode", bill.getString("billCode"))
                .fluentPut("warehouseId", bill.getIntValue("warehouseId")).fluentPut("checkType", bill.getIntValue("checkType"))).fluentPut("cdl", cdl);
    }

    private static Object todayCountBills(Backend be) {
        JSONArray cbl = new JSONArray();
        for (Object o : be.table("countBills")) {
            JSONObject bill = (JSONObject) o;
            if (today(bill)) {
                JSONObject e = be.find("employees", "id", bill.get("creatorId"));
                cbl.add(new JSONObject(true).fluentPut("id", bill.getIntValue("id")).fluentPut("billCode", bill.getString("billCode"))
                        .fluentPut("warehouseName", bill.getString("warehouseName")).fluentPut("warehouseId", bill.getIntValue("warehouseId"))
                        .fluentPut("creatorName", e == null ? "" : e.getString("en")).fluentPut("createTime", bill.getLongValue("createTime"))
                        .fluentPut("checkType", bill.getIntValue("checkType")).fluentPut("checkState", bill.getIntValue("checkState")));
            }
        }
        return Backend.ok().fluentPut("cbl", cbl);
    }

    /** CheckHoldActivity's count line: a quantity of a spec in a warehouse or (drugId) a pharmacy. */
    private static Object saveHoldCount(JSONObject req, Backend be) {
        boolean warehouse = req.containsKey("warehouseId");
        Object placeId = warehouse ? req.get("warehouseId") : req.get("drugId");
        JSONObject s = be.find("specs", "id", req.get("standardId"));
        BigDecimal q = number(req.getString("quantity"));
        if (be.find(warehouse ? "warehouses" : "pharmacies", "id", placeId) == null || s == null
                || !s.getString("medicineId").equals(req.getString("medicineId")) || q == null || q.signum() < 0) {
            return new JSONObject().fluentPut("SF", "-1");
        }
        be.table("holdCounts").add(new JSONObject(true).fluentPut("employeeId", req.getIntValue("employeeId"))
                .fluentPut(warehouse ? "warehouseId" : "drugId", Integer.valueOf(placeId.toString())).fluentPut("specId", s.getIntValue("id"))
                .fluentPut("quantity", q).fluentPut("createTime", System.currentTimeMillis()));
        return Backend.ok();
    }

    /** The employee's counted quantities per spec in one warehouse ("1") or pharmacy. */
    private static Object holdSummary(JSONObject req, Backend be) {
        boolean warehouse = "1".equals(req.getString("type"));
        JSONObject place = be.find(warehouse ? "warehouses" : "pharmacies", "id", req.get("warehouseId"));
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (JSONObject c : be.rows("holdCounts", "employeeId", req.get("employeeId"))) {
            if (place != null && place.getString("id").equals(c.getString(warehouse ? "warehouseId" : "drugId"))) {
                sums.merge(c.getString("specId"), c.getBigDecimal("quantity"), BigDecimal::add);
            }
        }
        if (sums.isEmpty()) {
            return new JSONObject().fluentPut("SF", "0");
        }
        JSONArray value = new JSONArray();
        for (Map.Entry<String, BigDecimal> e : sums.entrySet()) {
            JSONObject s = be.find("specs", "id", e.getKey());
            value.add(new JSONObject(true).fluentPut("medicineName", medicine(be, s).getString("name"))
                    .fluentPut("standardName", s.getString("name")).fluentPut("quantity", e.getValue().stripTrailingZeros().toPlainString()));
        }
        JSONArray data = new JSONArray();
        data.add(new JSONObject(true).fluentPut("label", place.getString("name") + "盘存汇总").fluentPut("value", value));
        return Backend.ok().fluentPut("data", data);
    }

    // ---- shared ----

    /** A spec by its code, or the first spec of a medicine by the medicine's code. */
    private static JSONObject spec(Backend be, String code) {
        code = code == null ? "" : code.trim();
        JSONObject s = be.find("specs", "code", code);
        JSONObject m = be.find("medicines", "code", code);
        return s != null || m == null ? s : be.find("specs", "medicineId", m.get("id"));
    }

    private static JSONObject medicine(Backend be, JSONObject spec) {
        return be.find("medicines", "id", spec.get("medicineId"));
    }

    /** A warehouse or a pharmacy by id. */
    private static JSONObject place(Backend be, Object id) {
        JSONObject w = be.find("warehouses", "id", id);
        return w != null ? w : be.find("pharmacies", "id", id);
    }

    private static String location(Backend be, Object warehouseId, Object specId) {
        for (JSONObject row : be.rows("shelving", "specId", specId)) {
            if (row.getString("warehouseId").equals(String.valueOf(warehouseId))) {
                return row.getString("storageLocation");
            }
        }
        return "";
    }

    /** The stock rows of a spec in a warehouse or pharmacy. */
    private static List<JSONObject> stock(Backend be, Object warehouseId, Object specId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject row : be.rows("stock", "warehouseId", warehouseId)) {
            if (row.getString("specId").equals(String.valueOf(specId))) {
                list.add(row);
            }
        }
        return list;
    }

    private static JSONObject batchRow(Backend be, Object warehouseId, Object specId, String batchNumber) {
        for (JSONObject row : stock(be, warehouseId, specId)) {
            if (row.getString("batchNumber").equals(batchNumber)) {
                return row;
            }
        }
        return null;
    }

    /** A stock row as the screens list a batch (a row stocked in without price or date gives 0 and ""). */
    private static JSONObject batch(Backend be, JSONObject row) {
        JSONObject s = be.find("specs", "id", row.get("specId"));
        JSONObject m = medicine(be, s);
        return new JSONObject(true).fluentPut("medicineId", m.getIntValue("id")).fluentPut("medicineName", m.getString("name"))
                .fluentPut("standardId", s.getIntValue("id")).fluentPut("specId", s.getIntValue("id")).fluentPut("standardName", s.getString("name"))
                .fluentPut("standard", s.getString("standard")).fluentPut("standardKey", s.getString("code"))
                .fluentPut("key", s.getString("code") + "-" + row.getString("batchNumber")).fluentPut("batchNumber", row.getString("batchNumber"))
                .fluentPut("manufacturingEnterprise", s.getString("manufacturingEnterprise")).fluentPut("producingArea", s.getString("producingArea"))
                .fluentPut("costPrice", row.containsKey("costPrice") ? row.getBigDecimal("costPrice") : BigDecimal.ZERO)
                .fluentPut("makeDate", row.containsKey("makeDate") ? row.getString("makeDate") : "")
                .fluentPut("stockValue", row.getBigDecimal("quantity"));
    }

    /** Whether two rows name the same batch of the same warehouse. */
    private static boolean same(JSONObject a, JSONObject b) {
        return a.getString("warehouseId").equals(b.getString("warehouseId")) && a.getString("specId").equals(b.getString("specId"))
                && a.getString("batchNumber").equals(b.getString("batchNumber"));
    }

    private static boolean today(JSONObject row) {
        long start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return row.getLongValue("createTime") >= start;
    }

    private static BigDecimal number(String text) {
        try {
            return text == null ? null : new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
