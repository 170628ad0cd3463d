/*
 * Stand-in handlers of the patrol screens: dispensing and decoction patrols (TP 14/15, 47/48),
 * the machine patrol (TP 4), the herb spot check (TP 126/127) and the device check (TP 219/218).
 * Also the helpers that the office and recheck handlers share: recipe look-up and the scan
 * records that the workload statistics count.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

class PatrolHandlers {

    static void register(Backend b) {
        // patrol look-up: SF "0" for an unknown recipe, else the recipe's plan (both patrols)
        b.on(14, PatrolHandlers::patrolRecipe);
        b.on(47, PatrolHandlers::patrolRecipe);
        // patrol save: t "1" dispensing, "2" decoction
        b.on(15, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("rId"));
            if (r == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            JSONObject rec = record(be, r, req, "1".equals(req.getString("t")) ? "配药巡查" : "煎药巡方", req.get("e"));
            if (rec == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            rec.put("drugCount", req.get("ak"));
            return Backend.ok();
        });
        b.on(48, (req, be) -> {
            if (!req.containsKey("rId")) {
                return null; // DispenseScanActivity's save (DispenseHandlers)
            }
            JSONObject r = be.find("recipes", "id", req.get("rId"));
            if (r == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            JSONObject rec = record(be, r, req, "配药巡检", req.get("em"));
            if (rec == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            double tare = number(req.get("PackedA"));
            rec.put("tare", tare);
            rec.put("net", rec.getDoubleValue("actual") - tare);
            return Backend.ok();
        });
        // machine patrol: the machine's state becomes s ("0" normal, "9" fault)
        b.on(4, (req, be) -> {
            JSONObject m = be.find("machines", "code", req.get("mc"));
            if (m == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            m.put("state", req.getString("s"));
            be.table("machinePatrols").add(new JSONObject(true).fluentPut("machineCode", m.getString("code"))
                    .fluentPut("state", req.getString("s")).fluentPut("hygiene", req.getString("ws"))
                    .fluentPut("disinfected", req.getString("xd")).fluentPut("employeeId", req.get("EI")));
            return Backend.ok();
        });
        // herb spot check: the recipe and the items ticked at its last check
        b.on(126, (req, be) -> {
            JSONObject r = recipe(be, req.get("rc"));
            if (r == null) {
                return Backend.error("煎药单不存在：" + req.getString("rc"));
            }
            JSONObject reply = Backend.ok().fluentPut("sysRecipeCode", r.getString("code"))
                    .fluentPut("boilTypeName", r.getString("boilTypeName")).fluentPut("hospitalNickname", r.getString("hospital"))
                    .fluentPut("recipeId", r.getIntValue("id"));
            JSONObject check = be.find("spotChecks", "recipeId", r.get("id"));
            if (check != null) {
                JSONArray result = new JSONArray();
                for (Object name : check.getJSONArray("items")) {
                    result.add(new JSONObject().fluentPut("name", name));
                }
                reply.fluentPut("patrolId", check.getIntValue("id")).fluentPut("operateComment", check.getString("operateComment"))
                        .fluentPut("patrolResult", result);
            }
            return reply;
        });
        b.on(127, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("recipeId"));
            if (r == null) {
                return Backend.error("请先扫描煎药单");
            }
            List<String> items = Arrays.asList(be.data.getJSONObject("mobileConfig").getString("DREGS_PATROL_ITEMS").split(","));
            JSONArray names = new JSONArray();
            for (Object o : req.getJSONArray("patrolResult")) {
                String name = ((JSONObject) o).getString("name");
                if (!items.contains(name)) {
                    return Backend.error("点验项目不存在：" + name);
                }
                names.add(name);
            }
            JSONObject check = req.get("patrolId") == null ? null : be.find("spotChecks", "id", req.get("patrolId"));
            if (check == null) {
                check = new JSONObject(true).fluentPut("id", be.nextId("spotChecks")).fluentPut("recipeId", r.getIntValue("id"));
                be.table("spotChecks").add(check);
            } else if (check.getIntValue("recipeId") != r.getIntValue("id")) {
                return Backend.error("点验记录与处方不符");
            }
            check.fluentPut("employeeId", req.get("EI")).fluentPut("items", names).fluentPut("operateComment", req.getString("operateComment"));
            return Backend.ok().fluentPut("msg", "点验成功");
        });
        // device check: GET ...TP=219&deviceCode=
        b.on(219, (req, be) -> {
            JSONObject d = be.find("devices", "deviceCode", req.get("deviceCode"));
            if (d == null) {
                return Backend.error("设备不存在：" + req.getString("deviceCode"));
            }
            return Backend.ok().fluentPut("data", d.clone());
        });
        // device check save: the states in the query, the photos as multipart "myfile" parts
        b.on(218, (req, be) -> {
            JSONObject d = be.find("devices", "deviceId", req.get("id"));
            if (d == null) {
                return Backend.error("设备不存在");
            }
            int photos = 0;
            for (String key : req.keySet()) {
                if (key.startsWith("file:myfile")) {
                    photos++;
                }
            }
            JSONObject check = new JSONObject(true).fluentPut("deviceId", d.getIntValue("deviceId")).fluentPut("userId", req.getIntValue("userId"))
                    .fluentPut("photos", photos);
            for (String key : new String[]{"runState", "hygieneState", "sterilizeState"}) {
                d.put(key, req.getIntValue(key));
                check.put(key, req.getIntValue(key));
            }
            be.table("deviceChecks").add(check);
            return Backend.ok();
        });
    }

    /** TP 14/47: the recipe's plan for a patrol, SF "0" when the code is unknown. */
    private static Object patrolRecipe(JSONObject req, Backend be) {
        if (!req.containsKey("rc")) {
            return null; // DispenseScanActivity's look-up (DispenseHandlers)
        }
        JSONObject r = recipe(be, req.get("rc"));
        if (r == null) {
            return new JSONObject().fluentPut("SF", "0");
        }
        JSONObject reply = Backend.ok().fluentPut("rId", r.getIntValue("id")).fluentPut("h", r.getString("hospital"))
                .fluentPut("rn", r.getString("name")).fluentPut("q", r.getIntValue("quantity")).fluentPut("w", r.getDoubleValue("weight"))
                .fluentPut("ev", r.getIntValue("tolerance"));
        putIf(reply, "pf", r.get("dispenser"));
        putIf(reply, "ck", r.get("checker"));
        putIf(reply, "m", r.get("machineCode"));
        putIf(reply, "ml", r.get("volume"));
        return reply;
    }

    /** Stores a patrol record of the recipe; null when a failed patrol names no reason. */
    private static JSONObject record(Backend be, JSONObject r, JSONObject req, String type, Object employeeId) {
        String reason;
        try {
            reason = URLDecoder.decode(req.getString("pr") == null ? "" : req.getString("pr"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        boolean passed = "1".equals(req.getString("ps"));
        if (!passed && reason.isEmpty()) {
            return null;
        }
        JSONObject rec = new JSONObject(true).fluentPut("type", type).fluentPut("recipeCode", r.getString("code"))
                .fluentPut("employeeId", employeeId).fluentPut("planned", number(req.get("PA"))).fluentPut("actual", number(req.get("AA")))
                .fluentPut("passed", passed).fluentPut("reason", reason);
        be.table("patrolRecords").add(rec);
        scan(be, r, employeeId, type);
        return rec;
    }

    private static double number(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty() ? 0 : Double.parseDouble(String.valueOf(value).trim());
    }

    private static void putIf(JSONObject reply, String key, Object value) {
        if (value != null && !"".equals(value)) {
            reply.put(key, value);
        }
    }

    // ---- shared with the office and recheck handlers ----

    static JSONObject recipe(Backend be, Object code) {
        return code == null ? null : be.find("recipes", "code", String.valueOf(code).trim());
    }

    /** Records an operation on a recipe for the workload statistics; returns the new scan row. */
    static JSONObject scan(Backend be, JSONObject recipe, Object employeeId, String type) {
        JSONObject row = new JSONObject(true).fluentPut("id", be.nextId("recipeScans")).fluentPut("employeeId", employeeId)
                .fluentPut("recipeCode", recipe.getString("code")).fluentPut("operateTypeName", type)
                .fluentPut("quantity", recipe.getIntValue("quantity")).fluentPut("operateTime", System.currentTimeMillis());
        be.table("recipeScans").add(row);
        return row;
    }
}
