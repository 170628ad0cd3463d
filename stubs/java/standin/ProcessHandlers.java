/*
 * Stand-in handlers of the process scan (TP 5 look-up, TP 3 step save), the soak bucket binds
 * (TP 3001, 64, 72, 87) and the boil starts and machine binds (TP 68, 88, 46). Tables: recipes,
 * processes, buckets, machines, areas.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessHandlers {

    /** Step names by st, as the error texts use them. */
    static final Map<Integer, String> STEPS = Map.of(1, "接方", 4, "复核", 5, "泡药", 6, "开始煎药", 7, "完成煎药", 9, "包装", 10, "发药");
    /** The TP 5 reply keys of a step: adds them to the reply from the recipe row, or gives an error reply. */
    public interface Lookup {
        JSONObject add(JSONObject recipe, JSONObject reply, Backend be);
    }
    /** Look-ups by st; another area may add the steps its screens read (4, 9 ...). */
    public static final Map<Integer, Lookup> LOOKUPS = new HashMap<>();

    static {
        LOOKUPS.put(5, ProcessHandlers::soakLookup);
        LOOKUPS.put(6, ProcessHandlers::boilLookup);
        // a paste recipe carries rn (and potNumber once gathered); a plain one carries neither
        LOOKUPS.put(7, (r, reply, be) -> {
            for (String key : new String[]{"rn", "potNumber"}) {
                if (r.get(key) != null) reply.put(key, r.get(key));
            }
            return reply;
        });
    }

    static void register(Backend b) {
        b.on(5, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("rc"));
            }
            if ("999".equals(r.getString("state"))) {
                return new JSONObject().fluentPut("SF", "0").fluentPut("state", "999");
            }
            JSONObject reply = Backend.ok().fluentPut("sysRecipeCode", r.getString("code"))
                    .fluentPut("recipeId", r.getString("id")).fluentPut("state", r.getString("state"));
            Lookup step = LOOKUPS.get(req.getIntValue("st"));
            return step == null ? reply : step.add(r, reply, be);
        });
        // the generic step save: one process row per recipe and step
        b.on(3, (req, be) -> {
            String rc = req.getString("rc");
            int st = req.getIntValue("st");
            JSONObject r = be.find("recipes", "code", rc);
            if (r == null) {
                return Backend.error("处方不存在：" + rc);
            }
            if ("999".equals(r.getString("state"))) {
                return Backend.error("处方已作废");
            }
            for (JSONObject p : be.rows("processes", "recipeCode", rc)) {
                if (p.getIntValue("st") == st) {
                    return Backend.error("处方" + rc + "已" + STEPS.get(st) + "，请勿重复扫描");
                }
            }
            be.table("processes").add(new JSONObject(true).fluentPut("recipeCode", rc).fluentPut("st", st)
                    .fluentPut("EI", req.getIntValue("EI")).fluentPut("time", System.currentTimeMillis()));
            r.put("step", st);
            if (st == 7) {
                for (Object o : be.table("employees")) {
                    JSONObject e = (JSONObject) o;
                    if ("1".equals(e.getJSONObject("flags").getString("PACK_SCAN"))) {
                        be.push("appTips_" + e.getIntValue("id"), "处方" + rc + "煎药已完成，请包装");
                    }
                }
            }
            return withPrint(Backend.ok(), r, st);
        });

        // ---- soak ----
        b.on(3001, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("rc"));
            }
            JSONArray list = req.getJSONArray("list");
            if (list == null || list.isEmpty()) {
                return Backend.error("请扫描桶号");
            }
            String refused = null;
            for (Object o : list) {
                refused = refused != null ? refused : freeBucket(be, ((JSONObject) o).getString("bucketCode"), r);
            }
            if (refused != null) {
                return Backend.error(refused);
            }
            for (Object o : list) {
                be.find("buckets", "code", ((JSONObject) o).getString("bucketCode")).put("recipeCode", r.getString("code"));
            }
            return Backend.ok().fluentPut("msg", "绑定成功，共" + list.size() + "个桶");
        });
        b.on(72, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("sysRecipeCode"));
            JSONObject bucket = be.find("buckets", "code", req.getString("bucketCode"));
            if (r == null || bucket == null) {
                return Backend.error(r == null ? "处方不存在" : "桶号不存在：" + req.getString("bucketCode"));
            }
            String bound = bucket.getString("recipeCode");
            if (bound != null && !bound.isEmpty() && !bound.equals(r.getString("code"))) {
                return new JSONObject().fluentPut("SF", "999").fluentPut("bucket",
                        new JSONObject().fluentPut("bucketCode", bucket.getString("code")).fluentPut("sysRecipeCode", bound));
            }
            return Backend.ok().fluentPut("bucketCode", bucket.getString("code"));
        });
        b.on(87, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("recipeId"));
            String water = r == null || r.getJSONObject("water") == null ? null : r.getJSONObject("water").getString(req.getString("machineAreaType"));
            if (water == null) {
                return Backend.error(r == null ? "处方不存在" : "该煎药区无参考加水量");
            }
            return Backend.ok().fluentPut("waterVolumn", water);
        });
        // bind buckets with their water (or mark the recipe manual); the errors carry SF for the manual path
        b.on(64, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("sysRecipeCode"));
            JSONObject wait = be.find("areas", "id", req.get("waitAreaId"));
            String refused = r == null ? "处方不存在" : "999".equals(r.getString("state")) ? "处方已作废"
                    : wait == null || !BucketHandlers.enabled(wait) ? "待煎区不存在或已停用" : null;
            JSONArray ja = req.getString("JA") == null ? new JSONArray() : JSON.parseArray(req.getString("JA"));
            if (refused == null && !"1".equals(req.getString("isManual"))) {
                refused = ja.isEmpty() ? "请扫描浸药桶" : null;
                for (Object o : ja) {
                    refused = refused != null ? refused : freeBucket(be, ((JSONObject) o).getString("bucketCode"), r);
                }
            }
            if (refused != null) {
                return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", refused);
            }
            r.put("waitAreaId", wait.getIntValue("id"));
            r.put("machineAreaId", req.getIntValue("machineAreaId"));
            if ("1".equals(req.getString("isManual"))) {
                r.put("manual", true);
                return Backend.ok();
            }
            for (Object o : ja) {
                JSONObject j = (JSONObject) o;
                be.find("buckets", "code", j.getString("bucketCode")).fluentPut("recipeCode", r.getString("code"))
                        .put("waterVolumn", j.getString("waterVolumn"));
            }
            JSONObject reply = Backend.ok();
            if (wait.getIntValue("lines") > 0) {
                int n = be.rows("recipes", "waitAreaId", wait.get("id")).size();
                reply.put("lineSet", "请放到" + wait.getString("name") + "第" + ((n - 1) % wait.getIntValue("lines") + 1) + "排");
            }
            return reply;
        });

        // ---- boil ----
        b.on(68, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("rid"));
            String refused = r == null ? "处方不存在" : notBlank(r.getString("machineCode")) ? "处方已开始煎药"
                    : req.getIntValue("boilTime") <= 0 ? "煎煮时间必须大于0" : usable(be, req.getString("machineCode"), r);
            if (refused != null) {
                return Backend.error(refused).fluentPut("SF", "-1");
            }
            bindMachine(be, r, req.getString("machineCode"));
            r.put("boilTime", req.getIntValue("boilTime"));
            return withPrint(Backend.ok().fluentPut("msg", "开始煎药：" + req.getString("machineCode")).fluentPut("sbt", r.getString("sbt")), r, 6);
        });
        b.on(88, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("rid"));
            boolean bound = r != null && notBlank(r.getString("machineCode"));
            String mc = req.getString("machineCode");
            String refused = r == null ? "处方不存在" : bound != (req.getIntValue("rebind") == 1) ? (bound ? "处方已绑定煎药机" : "处方未绑定煎药机")
                    : mc.equals(r.getString("machineCode")) ? null : usable(be, mc, r);
            if (refused != null) {
                return Backend.error(refused);
            }
            bindMachine(be, r, mc);
            return withPrint(Backend.ok().fluentPut("msg", "已绑定煎药机：" + mc).fluentPut("sbt", r.getString("sbt")), r, 6);
        });
        // the second boil runs on the recipe's own machine; SF tells what is wrong
        b.on(46, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            JSONObject m = be.find("machines", "code", req.getString("mc"));
            if (r == null || !r.getBooleanValue("firstBoilDone") || r.getBooleanValue("secondBoilStarted")) {
                return new JSONObject().fluentPut("SF", "0");
            }
            String sf = m == null ? "m0" : "broken".equals(m.getString("state")) ? "m9"
                    : "disabled".equals(m.getString("state")) ? "us0" : !m.getString("code").equals(r.getString("machineCode")) ? "m0" : "1";
            if (!"1".equals(sf)) {
                return new JSONObject().fluentPut("SF", sf);
            }
            r.put("secondBoilStarted", true);
            return withPrint(Backend.ok(), r, 46);
        });

        // ---- workflow print ----
    }

    private static JSONObject soakLookup(JSONObject r, JSONObject reply, Backend be) {
        JSONObject wait = be.find("areas", "id", r.get("waitAreaId"));
        JSONObject machine = be.find("areas", "id", r.get("machineAreaId"));
        JSONArray waits = new JSONArray();
        for (JSONObject a : BucketHandlers.waitAreas(be)) {
            waits.add(new JSONObject(true).fluentPut("waitAreaId", a.getIntValue("id")).fluentPut("waitAreaName", a.getString("name")));
        }
        JSONArray baskets = new JSONArray(), special = new JSONArray();
        for (Object o : list(r, "baskets")) {
            JSONObject k = (JSONObject) o;
            baskets.add(new JSONObject().fluentPut("bucketCode", k.getString("code")).fluentPut("stateName", k.getBooleanValue("checked") ? "已校方" : "未校方"));
        }
        for (Object o : list(r, "specialBoil")) {
            JSONObject k = (JSONObject) o;
            special.add(new JSONObject().fluentPut("medicineName", k.getString("medicine")).fluentPut("specialBoilType", k.getString("type")));
        }
        JSONObject water = r.getJSONObject("water");
        String type = machine == null ? "1" : machine.getString("areaType");
        return reply.fluentPut("waterVolumn", water == null ? "0" : water.getString(type))
                .fluentPut("waitAreaId", wait == null ? 0 : wait.getIntValue("id")).fluentPut("waitAreaName", wait == null ? "" : wait.getString("name"))
                .fluentPut("waitAreaList", waits)
                .fluentPut("isNeedMachineArea", r.getString("needMachineArea") == null ? "N" : r.getString("needMachineArea"))
                .fluentPut("machineAreaId", machine == null ? 0 : machine.getIntValue("id"))
                .fluentPut("machineAreaName", machine == null ? "" : machine.getString("name"))
                .fluentPut("machineAreaType", machine == null ? 1 : machine.getIntValue("areaType"))
                .fluentPut("machineAreaList", wait == null ? new JSONArray() : BucketHandlers.machineAreas(be, wait.get("id"), r))
                .fluentPut("isNoErr", r.getBooleanValue("manualOnly") ? "1" : "0")
                .fluentPut("basketList", baskets).fluentPut("specialBoilList", special);
    }

    private static JSONObject boilLookup(JSONObject r, JSONObject reply, Backend be) {
        if (r.getBooleanValue("firstBoilDone")) {
            return r.getBooleanValue("secondBoilStarted") ? Backend.error("处方已开始二煎") : reply.fluentPut("boilTime", r.getString("secondBoilTime"));
        }
        if (r.get("processType") != null) {
            return reply.fluentPut("processType", r.getIntValue("processType"));
        }
        JSONArray list = new JSONArray();
        for (JSONObject k : be.rows("buckets", "recipeCode", r.getString("code"))) {
            list.add(k.getString("code"));
        }
        if (list.isEmpty()) {
            return Backend.error("处方未绑桶，请先泡药");
        }
        return reply.fluentPut("list", list).fluentPut("soakTime", r.getIntValue("soakTime"))
                .fluentPut("rid", r.getIntValue("id")).fluentPut("machineCode", r.getString("machineCode"));
    }

    /** Null when the bucket may be bound to the recipe, else why not. */
    private static String freeBucket(Backend be, String code, JSONObject r) {
        JSONObject k = be.find("buckets", "code", code);
        if (k == null) {
            return "桶号不存在：" + code;
        }
        String bound = k.getString("recipeCode");
        return bound == null || bound.equals(r.getString("code")) ? null : "桶" + code + "已绑定处方" + bound;
    }

    /** Null when the machine can take the recipe, else why not. */
    private static String usable(Backend be, String code, JSONObject r) {
        JSONObject m = be.find("machines", "code", code);
        if (m == null) {
            return "煎药机不存在：" + code;
        }
        if ("broken".equals(m.getString("state"))) {
            return "该煎药机已损坏，请选择其他的煎药机";
        }
        if ("disabled".equals(m.getString("state"))) {
            return "煎药机已停用，需重新启用";
        }
        String other = m.getString("recipeCode");
        return other == null || other.equals(r.getString("code")) ? null : "煎药机" + code + "正在煎处方" + other;
    }

    private static void bindMachine(Backend be, JSONObject r, String code) {
        JSONObject old = be.find("machines", "code", r.getString("machineCode"));
        if (old != null) {
            old.remove("recipeCode");
        }
        be.find("machines", "code", code).put("recipeCode", r.getString("code"));
        r.put("machineCode", code);
    }

    /** Adds the recipe's print group of the step, when it has one. */
    private static JSONObject withPrint(JSONObject reply, JSONObject r, int st) {
        JSONObject print = r.getJSONObject("print");
        if (print != null && print.getString(String.valueOf(st)) != null) {
            reply.put("groupPrint", print.getString(String.valueOf(st)));
        }
        return reply;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static List<Object> list(JSONObject r, String key) {
        return r.getJSONArray(key) == null ? new JSONArray() : r.getJSONArray(key);
    }
}
