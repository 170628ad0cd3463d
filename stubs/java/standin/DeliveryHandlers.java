/*
 * Stand-in handlers of shelving and delivery (DeliverAndReceiveActivity), the delivery label scan,
 * express registration with its bill print, shipping orders (ShipManage), their sign-off (SignScan)
 * and the receiving of bills (ReceiveBillActivity).
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DeliveryHandlers {

    static void register(Backend b) {
        // TP 49-52 are shared with RcListActivity (recipeId / recipeCode / id keys): these serve
        // only the bodies of DeliverAndReceiveActivity ({rc} and {em, idArray}).
        b.on(51, (req, be) -> req.containsKey("rc") ? scanLookup(req, be, "shelved") : null);
        b.on(49, (req, be) -> req.containsKey("rc") ? scanLookup(req, be, "delivered") : null);
        b.on(52, (req, be) -> req.containsKey("idArray") ? scanSave(req, be, "shelved") : null);
        b.on(50, (req, be) -> req.containsKey("idArray") ? scanSave(req, be, "delivered") : null);

        // delivery label check: the label gives its recipe's recipient
        b.on(120, (req, be) -> {
            JSONObject r = be.find("recipes", "labelCode", req.getString("medicineLabelCode"));
            if (r == null) {
                return Backend.error("标签码不存在：" + req.getString("medicineLabelCode"));
            }
            if ("999".equals(r.getString("state"))) {
                return Backend.error("处方已作废");
            }
            return Backend.ok().fluentPut("recipientName", r.getString("name")).fluentPut("medicineLabelCode", r.getString("labelCode"));
        });

        // express: register the recipe once, then its bill is printed (TP 55)
        b.on(451, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("recipeId"));
            String error = r == null ? "处方不存在：" + req.getString("recipeId")
                    : "999".equals(r.getString("state")) ? "处方已作废"
                    : r.getBooleanValue("express") ? "该处方已登记快递" : null;
            if (error != null) {
                return Backend.error(error);
            }
            r.put("express", true);
            r.put("expressBy", req.getIntValue("EI"));
            return Backend.ok().fluentPut("msg", "快递登记成功").fluentPut("sysRecipeCode", r.getString("code")).fluentPut("groupPrint", "express");
        });
        // print data of a recipe (also PrintJob.workflowPrint's printTag); TP 214 confirms it

        // shipping order: its unshipped recipes
        b.on(122, (req, be) -> {
            JSONObject o = be.find("deliveryOrders", "orderCode", req.getString("orderCode"));
            if (o == null) {
                return Backend.error("发货单不存在：" + req.getString("orderCode"));
            }
            JSONObject order = order(be, o);
            if (order.getIntValue("unDeliveryNum") == 0) {
                return Backend.error("发货单已全部发货");
            }
            JSONArray detail = new JSONArray();
            for (JSONObject r : recipes(be, o)) {
                if (!r.getBooleanValue("shipped")) {
                    detail.add(detail(r));
                }
            }
            return Backend.ok().fluentPut("order", order.fluentPut("detailList", detail));
        });
        // ship the whole order (123) or the scanned recipes (1233)
        b.on(123, DeliveryHandlers::ship);
        b.on(1233, DeliveryHandlers::ship);
        b.on(124, (req, be) -> {
            JSONArray history = new JSONArray();
            for (Object o : be.table("deliveryOrders")) {
                List<JSONObject> recipes = recipes(be, (JSONObject) o);
                if (recipes.stream().anyMatch(r -> req.getString("EI").equals(r.getString("shippedBy")))) {
                    JSONArray detail = new JSONArray();
                    recipes.forEach(r -> detail.add(detail(r)));
                    history.add(order(be, (JSONObject) o).fluentPut("detailList", detail));
                }
            }
            return Backend.ok().fluentPut("history", history);
        });

        // sign-off: look-up (no OP), save (OP "S") and the employee's history (OP "R")
        b.on(125, (req, be) -> {
            String op = req.getString("OP");
            return "R".equals(op) ? signHistory(req, be) : "S".equals(op) ? sign(req, be) : signLookup(req, be);
        });

        // receiving a bill: its recipient and choices, then the chosen carry and processing
        b.on(92, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("rc"));
            }
            if ("999".equals(r.getString("state"))) {
                return Backend.error("处方已作废");
            }
            JSONObject reply = Backend.ok().fluentPut("rc", r.getString("code")).fluentPut("rt", r.getString("phone"))
                    .fluentPut("rn", r.getString("name")).fluentPut("q", r.getIntValue("quantity"))
                    .fluentPut("ifReceive", r.getBooleanValue("billReceived") ? 1 : 0);
            for (String key : new String[]{"carry", "boilType"}) {
                if (r.containsKey(key)) {
                    reply.put(key, r.getIntValue(key));
                }
            }
            return reply;
        });
        b.on(93, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("rc"));
            }
            int carry = req.getIntValue("carry"), boilType = req.getIntValue("boilType");
            if (carry != 1 && carry != 3) {
                return Backend.error("配送方式不正确");
            }
            if (boilType < 1 || boilType > 5) {
                return Backend.error("加工方式不正确");
            }
            r.put("carry", carry);
            r.put("boilType", boilType);
            r.put("billReceived", true);
            r.put("billReceivedBy", req.getIntValue("em"));
            return Backend.ok();
        });
    }

    /** Shelving (flag "shelved") or delivery (flag "delivered") look-up of a scanned recipe. */
    private static Object scanLookup(JSONObject req, Backend be, String flag) {
        JSONObject r = be.find("recipes", "code", req.getString("rc"));
        if (r == null) {
            return Backend.error("处方不存在：" + req.getString("rc"));
        }
        if ("999".equals(r.getString("state"))) {
            return new JSONObject().fluentPut("SF", "0").fluentPut("state", "999");
        }
        String error = scanError(r, flag);
        if (error != null) {
            return Backend.error(error);
        }
        return Backend.ok().fluentPut("rc", r.getString("code")).fluentPut("rId", r.getString("id"))
                .fluentPut("rn", r.getString("name")).fluentPut("q", r.getString("quantity"));
    }

    private static String scanError(JSONObject r, String flag) {
        if ("shelved".equals(flag)) {
            return r.getBooleanValue("shelved") ? "处方已上架：" + r.getString("code") : null;
        }
        return !r.getBooleanValue("shelved") ? "处方未上架：" + r.getString("code")
                : r.getBooleanValue("delivered") ? "处方已配送：" + r.getString("code") : null;
    }

    /** Saves every listed recipe, or none when one of them is unknown or in the wrong state. */
    private static Object scanSave(JSONObject req, Backend be, String flag) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : req.getJSONArray("idArray")) {
            JSONObject r = be.find("recipes", "id", ((JSONObject) o).getString("rId"));
            if (r == null) {
                return Backend.error("处方不存在：" + ((JSONObject) o).getString("rId"));
            }
            String error = scanError(r, flag);
            if (error != null) {
                return Backend.error(error);
            }
            list.add(r);
        }
        for (JSONObject r : list) {
            r.put(flag, true);
            r.put(flag + "By", req.getIntValue("em"));
        }
        return Backend.ok();
    }

    private static List<JSONObject> recipes(Backend be, JSONObject order) {
        List<JSONObject> list = new ArrayList<>();
        for (Object code : order.getJSONArray("recipes")) {
            list.add(be.find("recipes", "code", code));
        }
        return list;
    }

    private static JSONObject detail(JSONObject r) {
        return new JSONObject(true).fluentPut("sysRecipeCode", r.getString("code")).fluentPut("recipientName", r.getString("name"))
                .fluentPut("quantity", r.getIntValue("quantity")).fluentPut("state", r.getIntValue("state"));
    }

    /** The order's header with its counts and state, computed from its recipes. */
    private static JSONObject order(Backend be, JSONObject o) {
        List<JSONObject> recipes = recipes(be, o);
        int shipped = (int) recipes.stream().filter(r -> r.getBooleanValue("shipped")).count();
        int received = (int) recipes.stream().filter(r -> r.getBooleanValue("received")).count();
        String state = received == recipes.size() ? "已签收" : received > 0 ? "部分签收"
                : shipped == recipes.size() ? "已发货" : shipped > 0 ? "部分发货" : "待发货";
        JSONObject order = new JSONObject(true);
        for (String key : new String[]{"id", "orderCode", "hospitalNickname", "department", "transferType", "expressSite"}) {
            order.put(key, o.get(key));
        }
        return order.fluentPut("stateName", state).fluentPut("recipeNum", recipes.size())
                .fluentPut("deliveryNum", shipped).fluentPut("unDeliveryNum", recipes.size() - shipped)
                .fluentPut("receivedNum", received).fluentPut("unReceivedNum", shipped - received);
    }

    private static Object ship(JSONObject req, Backend be) {
        JSONObject o = be.find("deliveryOrders", "id", req.get("orderId"));
        if (o == null) {
            return Backend.error("发货单不存在");
        }
        List<JSONObject> list = new ArrayList<>();
        for (Object row : req.getJSONArray("deliveryingLsit")) {
            String code = ((JSONObject) row).getString("sysRecipeCode");
            JSONObject r = o.getJSONArray("recipes").contains(code) ? be.find("recipes", "code", code) : null;
            if (r == null) {
                return Backend.error("处方不在发货单中：" + code);
            }
            if (r.getBooleanValue("shipped")) {
                return Backend.error("处方已发货：" + code);
            }
            if (r.getIntValue("state") != 90 && r.getIntValue("state") != 20) {
                return Backend.error("处方状态不符合：" + code);
            }
            list.add(r);
        }
        for (JSONObject r : list) {
            r.put("shipped", true);
            r.put("shippedBy", req.getString("EI"));
        }
        return Backend.ok().fluentPut("msg", "发货成功，共" + list.size() + "张处方");
    }

    private static Object signLookup(JSONObject req, Backend be) {
        JSONObject o = be.find("deliveryOrders", "orderCode", req.getString("orderCode"));
        if (o == null) {
            return Backend.error("发货单不存在：" + req.getString("orderCode"));
        }
        JSONObject order = order(be, o);
        if (order.getIntValue("deliveryNum") == 0) {
            return Backend.error("发货单未发货");
        }
        if (order.getIntValue("unReceivedNum") == 0) {
            return Backend.error("发货单已签收");
        }
        JSONArray detail = new JSONArray();
        for (JSONObject r : recipes(be, o)) {
            if (r.getBooleanValue("shipped") && !r.getBooleanValue("received")) {
                detail.add(detail(r));
            }
        }
        return Backend.ok().fluentPut("order", order.fluentPut("detailList", detail));
    }

    private static Object sign(JSONObject req, Backend be) {
        JSONObject o = be.find("deliveryOrders", "orderCode", req.getString("orderCode"));
        if (o == null) {
            return Backend.error("发货单不存在：" + req.getString("orderCode"));
        }
        List<JSONObject> list = new ArrayList<>();
        for (Object row : req.getJSONArray("list")) {
            String code = ((JSONObject) row).getString("sysRecipeCode");
            JSONObject r = o.getJSONArray("recipes").contains(code) ? be.find("recipes", "code", code) : null;
            if (r == null || !r.getBooleanValue("shipped") || r.getBooleanValue("received")) {
                return Backend.error(r == null ? "处方不在发货单中：" + code : r.getBooleanValue("received") ? "处方已签收：" + code : "处方未发货：" + code);
            }
            list.add(r);
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (JSONObject r : list) {
            r.put("received", true);
            r.put("receivedBy", req.getString("EI"));
            r.put("receiveTime", now);
        }
        return Backend.ok().fluentPut("msg", "签收成功，共" + list.size() + "张处方");
    }

    private static Object signHistory(JSONObject req, Backend be) {
        JSONArray records = new JSONArray();
        for (Object o : be.table("deliveryOrders")) {
            String time = null;
            for (JSONObject r : recipes(be, (JSONObject) o)) {
                if (req.getString("EI").equals(r.getString("receivedBy")) && (time == null || r.getString("receiveTime").compareTo(time) > 0)) {
                    time = r.getString("receiveTime");
                }
            }
            if (time != null) {
                records.add(order(be, (JSONObject) o).fluentPut("receiveTimeStr", time));
            }
        }
        return Backend.ok().fluentPut("records", records);
    }
}
