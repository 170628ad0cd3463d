/*
 * Stand-in handlers of boiling: 先煎/后下, the decoction areas an employee binds (绑定炖药区, 盲煎区域),
 * the machines' gates through the AMC (发药记录), the boiling orders (煎药统计) and the dispatch (派工).
 * Data: "recipes" (medicines [{name, special 先煎|后下, minutes}], needPot, machineCode, boilTime,
 * sbt, boilType, dispatched, print {"10": group}), "machines" (code, kind pot, machineAreaId,
 * recipeCode, bucketCode, cmd 1 gate open / 2 closed / 3 done, boilAgo → boilStart),
 * "areaBindings" (employeeId, areaId, kind boil|blind), and the areas and buckets of BucketHandlers.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

class BoilHandlers {

    static void register(Backend b) {
        long now = System.currentTimeMillis();
        for (Object o : b.table("machines")) {
            JSONObject m = (JSONObject) o;
            if (m.containsKey("boilAgo")) {
                m.put("boilStart", now - m.getLongValue("boilAgo") * 60000);
            }
        }

        // ---- 先煎/后下: SF 5 not soaked, 2/22 medicines to start, 1/11 started, -1 all done, 3 none ----
        b.on(33, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("rc"));
            }
            if ("999".equals(r.getString("state"))) {
                return new JSONObject().fluentPut("state", "999");
            }
            if (BucketHandlers.soakStart(be, r) == 0) {
                return new JSONObject().fluentPut("SF", 5);
            }
            if (r.getBooleanValue("needPot") && req.getString("machineCode") == null && r.get("preBoil") == null && !medicines(r, "先煎").isEmpty()) {
                return Backend.ok().fluentPut("scanMachine", "1").fluentPut("recipeCode", r.getString("code")).fluentPut("recipientName", r.getString("name"));
            }
            if (req.getString("machineCode") != null) {
                String refused = potRefused(be, req.getString("machineCode"), r);
                if (refused != null) {
                    return Backend.error(refused);
                }
            }
            JSONArray xj = medicines(r, "先煎"), hx = medicines(r, "后下");
            int sf = !xj.isEmpty() && r.get("preBoil") == null ? 2 : !hx.isEmpty() && r.get("afterAdd") == null ? 22
                    : r.get("afterAdd") != null ? -1 : r.get("preBoil") != null ? 1 : 3;
            return new JSONObject().fluentPut("SF", sf).fluentPut("xjMedicine", sf == 22 ? hx : xj);
        });
        b.on(34, (req, be) -> startSpecial(req, be, "先煎", "preBoil"));
        b.on(44, (req, be) -> startSpecial(req, be, "后下", "afterAdd"));

        // ---- 绑定炖药区 ----
        b.on(61, (req, be) -> {
            JSONArray bound = new JSONArray(), all = new JSONArray();
            for (JSONObject a : BucketHandlers.boundAreas(be, req.get("EI"))) {
                bound.add(new JSONObject().fluentPut("areaId", a.getIntValue("id")));
            }
            for (JSONObject a : be.rows("areas", "type", "machine")) {
                all.add(new JSONObject(true).fluentPut("areaId", a.getIntValue("id")).fluentPut("areaName", a.getString("name")));
            }
            return Backend.ok().fluentPut("JA", bound.isEmpty() ? "" : bound).fluentPut("machineAreas", all);
        });
        b.on(62, (req, be) -> {
            JSONArray ja = BucketHandlers.array(req.get("JA"));
            for (Object o : ja) {
                JSONObject a = be.find("areas", "id", ((JSONObject) o).get("areaId"));
                if (a == null || !"machine".equals(a.getString("type"))) {
                    return Backend.error("煎药区不存在：" + ((JSONObject) o).get("areaId"));
                }
            }
            be.table("areaBindings").removeAll(bindings(be, req.get("EI"), "boil"));
            for (Object o : ja) {
                be.table("areaBindings").add(new JSONObject(true).fluentPut("employeeId", req.getIntValue("EI"))
                        .fluentPut("areaId", ((JSONObject) o).getIntValue("areaId")).fluentPut("kind", "boil"));
            }
            return Backend.ok();
        });

        // ---- 盲煎区域: an area is blind-bound to one employee at a time; errors in errMsg with SF 0 ----
        b.on(111, (req, be) -> {
            JSONArray data = new JSONArray();
            for (JSONObject bind : bindings(be, req.get("EI"), "blind")) {
                JSONObject a = be.find("areas", "id", bind.get("areaId"));
                data.add(new JSONObject(true).fluentPut("areaName", a.getString("name")).fluentPut("id", a.getIntValue("id")));
            }
            return Backend.ok().fluentPut("data", data);
        });
        b.on(112, (req, be) -> {
            JSONObject a = be.find("areas", "code", req.getString("areaCode"));
            JSONObject owner = null;
            for (JSONObject bind : be.rows("areaBindings", "kind", "blind")) {
                owner = a != null && bind.getIntValue("areaId") == a.getIntValue("id") ? bind : owner;
            }
            String refused = a == null || !"machine".equals(a.getString("type")) ? "煎药区不存在：" + req.getString("areaCode")
                    : owner == null ? null : owner.getString("employeeId").equals(req.getString("EI")) ? "该煎药区已绑定" : "该煎药区已被其他员工绑定";
            if (refused != null) {
                return refusal(refused);
            }
            be.table("areaBindings").add(new JSONObject(true).fluentPut("employeeId", req.getIntValue("EI")).fluentPut("areaId", a.getIntValue("id")).fluentPut("kind", "blind"));
            return Backend.ok().fluentPut("data", new JSONObject(true).fluentPut("areaName", a.getString("name")).fluentPut("id", a.getIntValue("id")));
        });
        // unbinds the area AI, or all of the employee's areas without AI
        b.on(113, (req, be) -> {
            List<JSONObject> list = bindings(be, req.get("EI"), "blind");
            if (req.get("AI") != null) {
                list.removeIf(bind -> !bind.getString("areaId").equals(req.getString("AI")));
            }
            if (list.isEmpty()) {
                return refusal("没有可解绑的煎药区");
            }
            be.table("areaBindings").removeAll(list);
            return Backend.ok();
        });

        // ---- 发药记录, through the AMC: SF 0 with errorMsg for a refusal, nulls kept in data ----
        b.on("/tcmtsamc/redisData/mobileScanBucketAndBoilMachine", (req, be) -> {
            JSONObject m = be.find("machines", "code", req.getString("devoMachineCode"));
            if (req.containsKey("bucketCode") && !req.containsKey("devoMachineCode")) {
                JSONObject k = be.find("buckets", "code", req.getString("bucketCode"));
                JSONObject r = k == null ? null : be.find("recipes", "code", k.getString("recipeCode"));
                if (r == null) {
                    return amcRefusal(k == null ? "浸药桶不存在：" + req.getString("bucketCode") : "该桶未绑定处方");
                }
                return amcOrder(be, r, k, be.find("machines", "code", r.getString("machineCode")));
            }
            if (m == null || "pot".equals(m.getString("kind"))) {
                return amcRefusal("煎药机不存在：" + req.getString("devoMachineCode"));
            }
            if (req.containsKey("recipeCode")) {
                // pairs the machine with the order on screen
                JSONObject r = be.find("recipes", "code", req.getString("recipeCode"));
                String other = m.getString("recipeCode");
                if (r == null || other != null && !other.equals(r.getString("code")) || r.getString("machineCode") != null && !m.getString("code").equals(r.getString("machineCode"))) {
                    return amcRefusal(r == null ? "处方不存在" : other != null ? "煎药机" + m.getString("code") + "正在煎处方" + other : "处方已在煎药机" + r.getString("machineCode") + "上");
                }
                m.fluentPut("recipeCode", r.getString("code")).fluentPut("bucketCode", req.getString("bucketCode")).fluentPut("cmd", 2)
                        .put("boilStart", System.currentTimeMillis());
                r.put("machineCode", m.getString("code"));
            }
            JSONObject r = be.find("recipes", "code", m.getString("recipeCode"));
            if (r == null) {
                return amcRefusal("该煎药机没有煎药处方");
            }
            return amcOrder(be, r, be.find("buckets", "code", m.getString("bucketCode")), m);
        });
        // cmd 1 opens the gate of a boiling machine (the recipe's dispensing label prints), cmd 2 closes it and ends the order
        b.on("/tcmtsamc/redisData/mobileGateCommond", (req, be) -> {
            JSONObject m = be.find("machines", "code", req.getString("devoMachineCode"));
            JSONObject r = m == null ? null : be.find("recipes", "code", m.getString("recipeCode"));
            int cmd = req.getIntValue("cmd");
            String refused = r == null ? "煎药机不存在或没有煎药处方" : m.getIntValue("cmd") == 3 ? "该煎药机已完成发药"
                    : cmd == 2 && m.getIntValue("cmd") != 1 ? "闸门未打开" : cmd != 1 && cmd != 2 ? "指令错误" : null;
            if (refused != null) {
                return amcRefusal(refused);
            }
            m.put("cmd", cmd == 1 ? 1 : 3);
            JSONObject reply = Backend.ok();
            JSONObject print = r.getJSONObject("print");
            if (cmd == 1 && print != null && print.getString("10") != null) {
                reply.put("groupPrint", print.getString("10"));
            }
            return reply;
        });

        // ---- 煎药统计: the boiling orders of the employee's decoction areas ----
        b.on(101, (req, be) -> {
            if (req.get("decoctScanField") == null) {
                JSONArray list = new JSONArray();
                for (JSONObject a : BucketHandlers.boundAreas(be, req.get("EI"))) {
                    for (JSONObject m : be.rows("machines", "machineAreaId", a.get("id"))) {
                        if (boiling(m)) {
                            list.add(boilItem(be, m));
                        }
                    }
                }
                return Backend.ok().fluentPut("count", list.size()).fluentPut("resultList", list);
            }
            String code = req.getString("decoctScanStr");
            boolean byRecipe = "处方号".equals(req.getString("decoctScanField"));
            JSONObject r = byRecipe ? be.find("recipes", "code", code) : null;
            JSONObject m = be.find("machines", "code", byRecipe ? r == null ? null : r.getString("machineCode") : code);
            if (m == null || !boiling(m)) {
                return Backend.error(byRecipe ? r == null ? "处方不存在：" + code : "该处方未在煎煮" : m == null ? "煎药机不存在：" + code : "该煎药机没有煎煮中的处方");
            }
            return Backend.ok().fluentPut("result", boilItem(be, m));
        });

        // ---- 派工 ----
        b.on(114, (req, be) -> {
            JSONArray list = new JSONArray();
            for (JSONObject r : be.rows("recipes", "dispatched", false)) {
                JSONObject area = be.find("areas", "id", r.get("machineAreaId"));
                if (!"999".equals(r.getString("state"))) {
                    for (JSONObject k : be.rows("buckets", "recipeCode", r.getString("code"))) {
                        list.add(new JSONObject(true).fluentPut("sysRecipeCode", r.getString("code")).fluentPut("bucketCode", k.getString("code"))
                                .fluentPut("machineAreaName", area == null ? "" : area.getString("name")));
                    }
                }
            }
            return new JSONObject().fluentPut("SF", list.isEmpty() ? "0" : "1").fluentPut("bucketList", list);
        });
        // several buckets need force 1; SF 0 with errMsg refuses
        b.on(115, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("sysRecipeCode"));
            if (r != null && "999".equals(r.getString("state"))) {
                return new JSONObject().fluentPut("state", "999");
            }
            if (r == null || !Boolean.FALSE.equals(r.getBoolean("dispatched"))) {
                return refusal(r == null ? "处方不存在：" + req.getString("sysRecipeCode") : r.containsKey("dispatched") ? "该处方已派工" : "该处方不在派工清单中");
            }
            List<JSONObject> buckets = be.rows("buckets", "recipeCode", r.getString("code"));
            if (buckets.size() > 1 && req.getIntValue("force") != 1) {
                JSONArray list = new JSONArray();
                for (JSONObject k : buckets) {
                    list.add(new JSONObject().fluentPut("bucketCode", k.getString("code")));
                }
                return new JSONObject().fluentPut("SF", "0").fluentPut("bucketList", list);
            }
            r.put("dispatched", true);
            return Backend.ok().fluentPut("areaId", r.getString("machineAreaId"));
        });
    }

    static JSONObject refusal(String msg) {
        return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", msg);
    }

    static List<JSONObject> bindings(Backend be, Object employeeId, String kind) {
        List<JSONObject> list = be.rows("areaBindings", "employeeId", employeeId);
        list.removeIf(bind -> !kind.equals(bind.getString("kind")));
        return list;
    }

    // ---- 先煎/后下 ----

    static JSONArray medicines(JSONObject r, String special) {
        JSONArray list = new JSONArray();
        JSONArray all = r.getJSONArray("medicines");
        for (Object o : all == null ? new JSONArray() : all) {
            JSONObject med = (JSONObject) o;
            if (special.equals(med.getString("special"))) {
                list.add(new JSONObject(true).fluentPut("medicineName", med.getString("name")).fluentPut("fristBoilTime", med.get("minutes")));
            }
        }
        return list;
    }

    static String potRefused(Backend be, String code, JSONObject r) {
        JSONObject pot = be.find("machines", "code", code);
        if (pot == null || !"pot".equals(pot.getString("kind"))) {
            return "先煎锅不存在：" + code;
        }
        String other = pot.getString("recipeCode");
        return other == null || other.equals(r.getString("code")) ? null : "先煎锅" + code + "正在使用";
    }

    /** Starts the recipe's 先煎 or 后下 with the medicines ticked: SF 1, s 16 when already started. */
    static Object startSpecial(JSONObject req, Backend be, String special, String key) {
        JSONObject r = be.find("recipes", "code", req.getString("rc"));
        if (r == null || BucketHandlers.soakStart(be, r) == 0) {
            return new JSONObject().fluentPut("SF", "0");
        }
        if (r.get(key) != null) {
            return Backend.ok().fluentPut("s", 16);
        }
        JSONArray all = medicines(r, special), chosen = BucketHandlers.array(req.get("selectedArray"));
        String pot = req.getString("machineCode");
        boolean potNeeded = "先煎".equals(special) && r.getBooleanValue("needPot");
        if (chosen.isEmpty() || !all.containsAll(chosen) || potNeeded && (pot == null || potRefused(be, pot, r) != null)) {
            return new JSONObject().fluentPut("SF", "0");
        }
        JSONArray names = new JSONArray();
        for (Object o : chosen) {
            names.add(((JSONObject) o).getString("medicineName"));
        }
        r.put(key, names);
        if (potNeeded) {
            be.find("machines", "code", pot).put("recipeCode", r.getString("code"));
        }
        return Backend.ok().fluentPut("s", 0);
    }

    // ---- 发药记录 ----

    static String amcRefusal(String msg) {
        return new JSONObject().fluentPut("SF", "0").fluentPut("errorMsg", msg).toJSONString();
    }

    /** The order of the AMC: cmd 0 while the recipe has no machine, else the machine's. */
    static String amcOrder(Backend be, JSONObject r, JSONObject k, JSONObject m) {
        JSONObject data = new JSONObject(true).fluentPut("recipeCode", r.getString("code")).fluentPut("bucketCode", k == null ? null : k.getString("code"))
                .fluentPut("name", r.getString("name")).fluentPut("devoMachineCode", m == null ? null : m.getString("code"))
                .fluentPut("boilType", r.getString("boilType")).fluentPut("cmd", m == null ? 0 : m.getIntValue("cmd"));
        return JSON.toJSONString(Backend.ok().fluentPut("data", data), SerializerFeature.WriteMapNullValue);
    }

    // ---- 煎药统计 ----

    static boolean boiling(JSONObject m) {
        return m.getString("recipeCode") != null && m.containsKey("boilStart") && m.getIntValue("cmd") != 3;
    }

    /** state 1 done (up to 10 minutes past the boil time), 2 overdue, 3 boiling; timeFromDeadLine the minutes to or past it. */
    static JSONObject boilItem(Backend be, JSONObject m) {
        JSONObject r = be.find("recipes", "code", m.getString("recipeCode"));
        long elapsed = BucketHandlers.minutes(m.getLongValue("boilStart"));
        int boilTime = r.getIntValue("boilTime");
        int state = elapsed < boilTime ? 3 : elapsed <= boilTime + 10 ? 1 : 2;
        return new JSONObject(true).fluentPut("machineCode", m.getString("code")).fluentPut("sysRecipeCode", r.getString("code"))
                .fluentPut("recipientName", r.getString("name")).fluentPut("specialBoilSign", r.getString("sbt"))
                .fluentPut("time", elapsed).fluentPut("state", state)
                .fluentPut("timeFromDeadLine", state == 3 ? boilTime - elapsed : state == 2 ? elapsed - boilTime - 10 : 0);
    }
}
