/*
 * Stand-in handlers of the review screens: the second review (TP 301/302, reject TP 26), the
 * paste yield (TP 3011/3022), the bag review (TP 118/119) and the check orders (TP 134/135).
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

class RecheckHandlers {

    static void register(Backend b) {
        b.on(301, (req, be) -> {
            JSONObject r = PatrolHandlers.recipe(be, req.get("rc"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("rc"));
            }
            if ("pass".equals(r.getString("againReview"))) {
                return Backend.error("该处方已二次复核");
            }
            return Backend.ok().fluentPut("sysRecipeCode", r.getString("code"));
        });
        b.on(302, (req, be) -> {
            JSONObject r = PatrolHandlers.recipe(be, req.get("rc"));
            if (r == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            if ("pass".equals(r.getString("againReview"))) {
                return Backend.error("该处方已二次复核");
            }
            r.put("againReview", "pass");
            return saved(be, r, PatrolHandlers.scan(be, r, req.get("EI"), "二次复核"));
        });
        // a recipe's state change (st 15: rejected at the second review)
        b.on(26, (req, be) -> {
            if (req.getIntValue("st") != 15) {
                return null; // the review's reject (ReviewHandlers)
            }
            JSONObject r = PatrolHandlers.recipe(be, req.get("rc"));
            if (r == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            if (req.getString("st").equals(r.getString("state"))) {
                return Backend.error("处方已是该状态");
            }
            r.put("state", req.getIntValue("st"));
            if (req.getIntValue("st") == 15) {
                r.put("againReview", "reject");
            }
            JSONObject scan = PatrolHandlers.scan(be, r, req.get("EI"), "驳回");
            return Backend.ok().fluentPut("sid", scan.getIntValue("id")).fluentPut("operateTime", scan.getLongValue("operateTime"));
        });
        // paste yield: only paste recipes, once
        b.on(3011, (req, be) -> {
            JSONObject r = PatrolHandlers.recipe(be, req.get("rc"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("rc"));
            }
            if (!r.getBooleanValue("paste")) {
                return Backend.error("该处方不是膏方");
            }
            if (r.containsKey("pasteYield")) {
                return Backend.error("该处方已录入得膏量");
            }
            return Backend.ok().fluentPut("sysRecipeCode", r.getString("code"));
        });
        b.on(3022, (req, be) -> {
            JSONObject r = PatrolHandlers.recipe(be, req.get("rc"));
            if (r == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            double yield;
            try {
                yield = Double.parseDouble(req.getString("v"));
            } catch (NumberFormatException e) {
                yield = 0;
            }
            if (yield <= 0) {
                return Backend.error("得膏量不正确：" + req.getString("v"));
            }
            r.put("pasteYield", yield);
            return saved(be, r, PatrolHandlers.scan(be, r, req.get("EI"), "得膏"));
        });
        // a queued photo of a scan record (multipart "myfile", the record's id in "id")
        // bag review: today's count of the employee, and one review per recipe
        b.on(118, (req, be) -> {
            int count = 0;
            for (JSONObject s : be.rows("recipeScans", "employeeId", req.get("EI"))) {
                if ("复核".equals(s.getString("operateTypeName")) && OfficeHandlers.day(s).equals(LocalDate.now())) {
                    count++;
                }
            }
            return Backend.ok().fluentPut("count", count);
        });
        b.on(119, (req, be) -> {
            JSONObject r = PatrolHandlers.recipe(be, req.get("rc"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("rc"));
            }
            for (JSONObject s : be.rows("recipeScans", "recipeCode", r.getString("code"))) {
                if ("复核".equals(s.getString("operateTypeName"))) {
                    return Backend.error("该处方已复核");
                }
            }
            PatrolHandlers.scan(be, r, req.get("EI"), "复核");
            return Backend.ok();
        });
        // check orders: by code (CheckScan) or the user's list (CheckScanHistory)
        b.on(134, (req, be) -> {
            if (!req.containsKey("checkUser") && !req.containsKey("checkCode")) {
                return null;
            }
            if (req.containsKey("checkUser")) {
                JSONArray list = new JSONArray();
                for (JSONObject o : be.rows("checkOrders", "checkUser", req.get("checkUser"))) {
                    JSONObject order = order(o);
                    order.remove("subCheckDetailList");
                    list.add(order);
                }
                return Backend.ok().fluentPut("recipeSubCheckList", list);
            }
            JSONObject o = be.find("checkOrders", "checkCode", req.get("checkCode"));
            if (o == null) {
                return Backend.error("核对单不存在：" + req.getString("checkCode"));
            }
            JSONObject order = order(o);
            if (order.getIntValue("subNumUncheck") == 0) {
                return Backend.error("核对单已核对完成：" + o.getString("checkCode"));
            }
            return Backend.ok().fluentPut("recipeSubCheck", order);
        });
        b.on(135, (req, be) -> {
            if (!req.containsKey("checkId")) {
                return null; // AllocateMedicineActivity's specs (WarehouseHandlers)
            }
            JSONObject o = be.find("checkOrders", "id", req.get("checkId"));
            if (o == null) {
                return Backend.error("核对单不存在");
            }
            JSONArray ids = req.getJSONArray("recipeSubIds");
            for (Object id : ids) {
                if (sub(o, id) == null) {
                    return Backend.error("子单不属于该核对单：" + id);
                }
            }
            for (Object id : ids) {
                sub(o, id).put("subCheckState", 1);
            }
            return Backend.ok().fluentPut("msg", "提交成功，本次核对" + ids.size() + "张");
        });
    }

    /** The reply of a save that may queue photos (sid) and print (groupPrint). */
    private static JSONObject saved(Backend be, JSONObject recipe, JSONObject scan) {
        JSONObject reply = Backend.ok().fluentPut("sid", scan.getIntValue("id")).fluentPut("operateTime", scan.getLongValue("operateTime"));
        if (recipe.getString("groupPrint") != null) {
            reply.put("groupPrint", recipe.getString("groupPrint"));
        }
        return reply;
    }

    /** A check order as the app reads it, its counts worked out from its sub-orders. */
    private static JSONObject order(JSONObject o) {
        JSONArray subs = o.getJSONArray("subs");
        int checked = 0;
        for (Object s : subs) {
            checked += ((JSONObject) s).getIntValue("subCheckState");
        }
        return new JSONObject(true).fluentPut("id", o.getIntValue("id")).fluentPut("checkCode", o.getString("checkCode"))
                .fluentPut("checkStateStr", checked == subs.size() ? "已核对" : checked == 0 ? "未核对" : "部分核对")
                .fluentPut("workDayRange", o.getString("workDayRange")).fluentPut("containBatch", o.getString("containBatch"))
                .fluentPut("subNumber", subs.size()).fluentPut("subNumUncheck", subs.size() - checked).fluentPut("subNumCheck", checked)
                .fluentPut("subCheckDetailList", subs.clone());
    }

    private static JSONObject sub(JSONObject order, Object id) {
        for (Object s : order.getJSONArray("subs")) {
            if (String.valueOf(id).equals(((JSONObject) s).getString("id"))) {
                return (JSONObject) s;
            }
        }
        return null;
    }
}
