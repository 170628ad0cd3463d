/*
 * Stand-in handlers of the soak buckets: binding them to a recipe (绑浸药桶, 故障桶配方调整), claiming
 * them per wait area (领桶), moving them between areas (移交工序), the wait areas (待煎区管理), the soak
 * times (泡药统计, 浸泡查询) and the label print of a recipe.
 * Data: "recipes" (code, id, name, state "999" = voided, waitAreaId, machineAreaId, manual,
 * needMachineArea, doyPack, water {areaType: volume}, soakTime), "buckets" (code, recipeCode,
 * waterVolumn, waitAreaId, soakAgo → soakStart), "areas" (type wait: useState, lines; type machine:
 * areaType, waitAreaId, ifDoyPack), "bucketTransfers", "printJobs". TP 55, 72, 83, 86, 87 and 214
 * are shared with the process scan and registered only when no other area did.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class BucketHandlers {

    static void register(Backend b) {
        // times in the data are given as minutes before the server starts
        long now = System.currentTimeMillis();
        for (Object o : b.table("buckets")) {
            JSONObject k = (JSONObject) o;
            if (k.containsKey("soakAgo")) {
                k.put("soakStart", now - k.getLongValue("soakAgo") * 60000);
            }
        }

        // ---- 绑浸药桶 ----
        b.on(640, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("sysRecipeCode"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("sysRecipeCode"));
            }
            if ("999".equals(r.getString("state"))) {
                return new JSONObject().fluentPut("state", "999");
            }
            return Backend.ok().fluentPut("waterVolumn", water(r, "1"));
        });
        b.on(641, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("sysRecipeCode"));
            String refused = r == null ? "处方不存在" : "999".equals(r.getString("state")) ? "处方已作废" : null;
            JSONArray ja = array(req.get("JA"));
            refused = refused != null ? refused : ja.isEmpty() ? "请扫描浸药桶" : checkBuckets(be, ja, r);
            if (refused != null) {
                return Backend.error(refused);
            }
            bindBuckets(be, ja, r);
            return Backend.ok();
        });
        b.on(83, (req, be) -> {
            JSONObject bucket = be.find("buckets", "code", req.getString("bucketCode"));
            if (bucket == null || bucket.getString("recipeCode") == null) {
                return Backend.error(bucket == null ? "桶号不存在：" + req.getString("bucketCode") : "该桶未绑定处方");
            }
            unbind(bucket);
            return Backend.ok();
        });

        // ---- 故障桶配方调整 ----
        b.on(128, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("sysRecipeCode"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("sysRecipeCode"));
            }
            if ("999".equals(r.getString("state"))) {
                return Backend.error("处方已作废");
            }
            JSONObject wait = be.find("areas", "id", r.get("waitAreaId"));
            JSONObject machine = be.find("areas", "id", r.get("machineAreaId"));
            JSONArray waits = new JSONArray(), buckets = new JSONArray();
            for (JSONObject a : waitAreas(be)) {
                waits.add(new JSONObject(true).fluentPut("waitAreaId", a.getIntValue("id")).fluentPut("waitAreaName", a.getString("name")));
            }
            for (JSONObject k : be.rows("buckets", "recipeCode", r.getString("code"))) {
                buckets.add(new JSONObject(true).fluentPut("bucketCode", k.getString("code")).fluentPut("waterVolumn", k.getString("waterVolumn")));
            }
            String type = machine == null ? "1" : machine.getString("areaType");
            return Backend.ok().fluentPut("sysRecipeCode", r.getString("code")).fluentPut("recipeId", r.getIntValue("id"))
                    .fluentPut("JA", waits.toJSONString())
                    .fluentPut("machineAreaJA", (wait == null ? new JSONArray() : machineAreas(be, wait.get("id"), r)).toJSONString())
                    .fluentPut("waitAreaId", wait == null ? 0 : wait.getIntValue("id")).fluentPut("waitAreaName", wait == null ? "" : wait.getString("name"))
                    .fluentPut("machineAreaId", machine == null ? 0 : machine.getIntValue("id"))
                    .fluentPut("machineAreaName", machine == null ? "" : machine.getString("name"))
                    .fluentPut("machineAreaType", machine == null ? 1 : machine.getIntValue("areaType"))
                    .fluentPut("isNeedMachineArea", "Y".equals(r.getString("needMachineArea")))
                    .fluentPut("waterVolumn", water(r, type)).fluentPut("isNoErr", "0")
                    .fluentPut("isManual", r.getBooleanValue("manual") ? 1 : 0).fluentPut("buckets", buckets.toJSONString());
        });
        // isManual is the mode asked for: 0 puts the recipe on the conveyor of the wait area, 1 takes it off
        b.on(129, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("recipeId"));
            boolean manual = "1".equals(req.getString("isManual"));
            JSONObject wait = manual ? null : be.find("areas", "id", req.get("waitAreaId"));
            JSONArray ja = array(req.get("JA"));
            String refused = r == null ? "处方不存在" : !manual && (wait == null || !enabled(wait)) ? "待行区不存在或已停用"
                    : ja.isEmpty() ? "请扫描浸药桶" : checkBuckets(be, ja, r);
            if (refused != null) {
                return Backend.error(refused);
            }
            List<String> kept = new ArrayList<>();
            for (Object o : ja) {
                kept.add(((JSONObject) o).getString("bucketCode"));
            }
            for (JSONObject k : be.rows("buckets", "recipeCode", r.getString("code"))) {
                if (!kept.contains(k.getString("code"))) {
                    unbind(k);
                }
            }
            bindBuckets(be, ja, r);
            r.put("manual", manual);
            if (manual) {
                r.remove("waitAreaId");
            } else {
                r.put("waitAreaId", wait.getIntValue("id"));
            }
            if (req.getIntValue("machineAreaId") != 0) {
                r.put("machineAreaId", req.getIntValue("machineAreaId"));
            }
            JSONObject reply = Backend.ok();
            if (wait != null && wait.getIntValue("lines") > 0) {
                int n = be.rows("recipes", "waitAreaId", wait.get("id")).size();
                reply.put("lineSet", "请放到" + wait.getString("name") + "第" + ((n - 1) % wait.getIntValue("lines") + 1) + "排");
            }
            return reply;
        });
        // the machine areas of a wait area that can boil the recipe (a reference water of their type, the same bag kind)
        b.on(86, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("sysRecipeCode"));
            if (be.find("areas", "id", req.get("waitAreaId")) == null || r == null) {
                return Backend.error(r == null ? "处方不存在" : "待煎区不存在");
            }
            return Backend.ok().fluentPut("machineAreaJA", machineAreas(be, req.get("waitAreaId"), r));
        });

        // ---- 领桶: the employee's decoction areas take the soaked recipes of their wait areas ----
        b.on(1151, (req, be) -> {
            JSONArray areas = new JSONArray(), counts = new JSONArray();
            List<Object> waits = new ArrayList<>();
            for (JSONObject a : boundAreas(be, req.get("EI"))) {
                areas.add(new JSONObject(true).fluentPut("areaName", a.getString("name")).fluentPut("ifDoyPack", a.getIntValue("ifDoyPack")));
                if (!waits.contains(a.get("waitAreaId"))) {
                    waits.add(a.get("waitAreaId"));
                }
            }
            for (Object w : waits) {
                JSONObject wait = be.find("areas", "id", w);
                int n = 0;
                for (JSONObject r : claimable(be, req.get("EI"))) {
                    n += String.valueOf(w).equals(r.getString("waitAreaId")) ? 1 : 0;
                }
                counts.add(new JSONObject(true).fluentPut("areaWaitName", wait == null ? "" : wait.getString("name")).fluentPut("countRecipe", n));
            }
            return Backend.ok().fluentPut("machineAreaList", areas).fluentPut("recipeBucketList", counts);
        });
        // claims the recipe soaked longest of the bag kind asked for
        b.on(1152, (req, be) -> {
            JSONObject first = null;
            for (JSONObject r : claimable(be, req.get("EI"))) {
                boolean kind = r.getBooleanValue("doyPack") == (req.getIntValue("isDoyPack") == 1);
                if (kind && (first == null || soakStart(be, r) < soakStart(be, first))) {
                    first = r;
                }
            }
            if (first == null) {
                return Backend.error("暂无可领取的处方");
            }
            JSONObject area = claimArea(be, req.get("EI"), first);
            first.put("claimedBy", req.getIntValue("EI"));
            first.put("machineAreaId", area.getIntValue("id"));
            return Backend.ok().fluentPut("msg", "领取处方" + first.getString("code")).fluentPut("isPrint", "1")
                    .fluentPut("sysRecipeCode", first.getString("code")).fluentPut("areaId", area.getString("id"))
                    .fluentPut("recipeBucketMap", claimed(be, req.get("EI")));
        });
        b.on(1153, (req, be) -> {
            JSONArray list = claimed(be, req.get("EI"));
            return list.isEmpty() ? Backend.error("暂无已领取的处方") : Backend.ok().fluentPut("recipeBucketMap", list);
        });
        b.on(1154, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("recipeId"));
            if (r == null || !req.getString("EI").equals(r.getString("claimedBy")) || r.getBooleanValue("claimConfirmed")) {
                return Backend.error(r == null ? "处方不存在" : "该处方不在您的领桶清单中");
            }
            r.put("claimConfirmed", true);
            return Backend.ok();
        });

        // ---- 移交工序 ----
        b.on(66, (req, be) -> {
            JSONObject k = be.find("buckets", "code", req.getString("bucketCode"));
            JSONObject r = k == null ? null : be.find("recipes", "code", k.getString("recipeCode"));
            if (r == null) {
                return Backend.error(k == null ? "桶号不存在：" + req.getString("bucketCode") : "该桶未绑定处方");
            }
            JSONObject wait = be.find("areas", "id", waitAreaId(be, k));
            JSONObject machine = be.find("areas", "id", k.containsKey("machineAreaId") ? k.get("machineAreaId") : r.get("machineAreaId"));
            JSONArray ja = new JSONArray();
            for (JSONObject a : waitAreas(be)) {
                ja.add(new JSONObject(true).fluentPut("newWaitAreaName", a.getString("name")).fluentPut("newWaitAreaId", a.getIntValue("id")));
            }
            return Backend.ok().fluentPut("sysRecipeCode", r.getString("code")).fluentPut("bucketCode", k.getString("code"))
                    .fluentPut("oldWaitAreaName", wait == null ? "" : wait.getString("name"))
                    .fluentPut("oldMachineAreaName", machine == null ? "" : machine.getString("name")).fluentPut("JA", ja);
        });
        b.on(76, (req, be) -> {
            JSONObject wait = waitArea(be, req.getString("newWaitAreaName"));
            if (wait == null) {
                return Backend.error("待行区不存在");
            }
            return Backend.ok().fluentPut("bucketCount", bucketsIn(be, wait).size());
        });
        b.on(69, (req, be) -> {
            JSONObject k = be.find("buckets", "code", req.getString("bucketCode"));
            JSONObject r = k == null ? null : be.find("recipes", "code", k.getString("recipeCode"));
            JSONObject old = k == null ? null : be.find("areas", "id", waitAreaId(be, k));
            JSONObject wait = waitArea(be, req.getString("newWaitAreaName"));
            JSONObject e = be.find("employees", "id", req.get("EI"));
            JSONObject machine = be.find("areas", "id", req.get("newMachineAreaId"));
            boolean needMachine = e != null && "1".equals(e.getJSONObject("flags").getString("IS_BUCKET_BIND_NEED_MACHINE_AREA"));
            String refused = r == null ? "浸药桶不存在或未绑定处方" : old == null || !old.getString("name").equals(req.getString("oldWaitAreaName")) ? "浸药桶已不在原待行区"
                    : wait == null || !enabled(wait) ? "待行区不存在或已停用" : wait == old ? "新旧待行区不能一致"
                    : machine == null ? (needMachine ? "请选择煎药区" : null)
                    : !machineAreas(be, wait.get("id"), r).contains(areaItem(machine)) ? machine.getString("name") + "不能煎该处方" : null;
            if (refused != null) {
                return Backend.error(refused);
            }
            k.put("waitAreaId", wait.getIntValue("id"));
            if (machine != null) {
                k.put("machineAreaId", machine.getIntValue("id"));
            }
            be.table("bucketTransfers").add(new JSONObject(true).fluentPut("employeeId", req.getIntValue("EI")).fluentPut("bucketCode", k.getString("code"))
                    .fluentPut("oldWaitAreaName", old.getString("name")).fluentPut("newWaitAreaName", wait.getString("name"))
                    .fluentPut("creatorName", e == null ? "" : e.getString("en")).fluentPut("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
            return Backend.ok();
        });
        b.on(75, (req, be) -> {
            JSONArray ja = new JSONArray();
            for (JSONObject t : be.rows("bucketTransfers", "employeeId", req.get("EI"))) {
                ja.add(t);
            }
            return Backend.ok().fluentPut("JA", ja.isEmpty() ? "" : ja);
        });

        // ---- 待煎区管理 ----
        b.on(77, (req, be) -> {
            JSONArray array = new JSONArray();
            for (JSONObject a : be.rows("areas", "type", "wait")) {
                array.add(new JSONObject(true).fluentPut("areaWaitName", a.getString("name")).fluentPut("areaWaitId", a.getIntValue("id"))
                        .fluentPut("areaUseState", enabled(a)));
            }
            return Backend.ok().fluentPut("array", array.isEmpty() ? "" : array);
        });
        b.on(74, (req, be) -> {
            JSONObject wait = be.find("areas", "id", req.get("areaWaitId"));
            if (wait == null || !"wait".equals(wait.getString("type"))) {
                return Backend.error("待行区不存在");
            }
            int n = bucketsIn(be, wait).size();
            if (!req.getBooleanValue("areaUseState") && n > 0) {
                return Backend.error(wait.getString("name") + "还有" + n + "个浸药桶，不能停用");
            }
            wait.put("useState", req.getBooleanValue("areaUseState"));
            return Backend.ok();
        });

        // ---- 泡药统计 ----
        b.on(100, (req, be) -> {
            if (req.getString("rc") == null) {
                JSONArray list = new JSONArray();
                for (Object o : be.table("recipes")) {
                    JSONObject r = (JSONObject) o;
                    if (soaking(be, r)) {
                        list.add(soakRow(be, r));
                    }
                }
                return Backend.ok().fluentPut("resultList", list);
            }
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null || !soaking(be, r)) {
                return Backend.error(r == null ? "处方不存在：" + req.getString("rc") : "该处方不在浸泡中");
            }
            return Backend.ok().fluentPut("result", soakRow(be, r));
        });

        // ---- 浸泡查询 ----
        b.on(71, (req, be) -> {
            JSONArray array = new JSONArray();
            for (JSONObject a : waitAreas(be)) {
                array.add(new JSONObject(true).fluentPut("areaWaitId", a.getIntValue("id")).fluentPut("areaWaitName", a.getString("name")));
            }
            return array.isEmpty() ? new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", "没有启用的待行区") : Backend.ok().fluentPut("array", array);
        });
        // one wait area's soaking buckets, or one bucket's soak
        b.on(67, (req, be) -> {
            if (req.containsKey("areaWaitId")) {
                JSONObject wait = be.find("areas", "id", req.get("areaWaitId"));
                if (wait == null || !enabled(wait)) {
                    return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", "待行区不存在或已停用");
                }
                JSONArray array = new JSONArray();
                for (JSONObject k : bucketsIn(be, wait)) {
                    if (k.containsKey("soakStart")) {
                        JSONObject d = soakDetail(be, k);
                        array.add(new JSONObject(true).fluentPut("bucketCode", d.get("bucketCode")).fluentPut("soakState", d.get("soakState"))
                                .fluentPut("time", d.get("time")).fluentPut("sysRecipeCode", d.get("sysRecipeCode")));
                    }
                }
                return Backend.ok().fluentPut("array", array.isEmpty() ? "" : array);
            }
            JSONObject k = soakingBucket(be, req.getString("bucketCode"));
            return k == null ? Backend.error("浸药桶不存在或未在浸泡：" + req.getString("bucketCode")) : Backend.ok().fluentPutAll(soakDetail(be, k));
        });
        b.on(81, (req, be) -> {
            JSONObject k = soakingBucket(be, req.getString("bucketCode"));
            return k == null ? Backend.error("浸药桶不存在或未在浸泡：" + req.getString("bucketCode")) : Backend.ok().fluentPut("data", soakDetail(be, k));
        });

        // ---- label print of a recipe (领桶, 派工, 发药记录) ----
    }

    // ---- helpers ----

    /** A JSON array sent as an array or as its text. */
    static JSONArray array(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : value == null || String.valueOf(value).isEmpty() ? new JSONArray() : JSON.parseArray(String.valueOf(value));
    }

    static String water(JSONObject r, String areaType) {
        JSONObject water = r.getJSONObject("water");
        return water == null ? null : water.getString(areaType);
    }

    static boolean enabled(JSONObject area) {
        return !Boolean.FALSE.equals(area.getBoolean("useState"));
    }

    static List<JSONObject> waitAreas(Backend be) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : be.rows("areas", "type", "wait")) {
            if (enabled(a)) {
                list.add(a);
            }
        }
        return list;
    }

    static JSONObject waitArea(Backend be, String name) {
        for (JSONObject a : be.rows("areas", "type", "wait")) {
            if (a.getString("name").equals(name)) {
                return a;
            }
        }
        return null;
    }

    static JSONObject areaItem(JSONObject a) {
        return new JSONObject(true).fluentPut("machineAreaId", a.getIntValue("id")).fluentPut("machineAreaName", a.getString("name"))
                .fluentPut("machineAreaType", a.get("areaType"));
    }

    /** The machine areas of the wait area that can boil the recipe. */
    static JSONArray machineAreas(Backend be, Object waitAreaId, JSONObject r) {
        JSONArray list = new JSONArray();
        for (JSONObject a : be.rows("areas", "waitAreaId", waitAreaId)) {
            boolean bag = a.getIntValue("ifDoyPack") == 1;
            if ("machine".equals(a.getString("type")) && water(r, a.getString("areaType")) != null && bag == r.getBooleanValue("doyPack")) {
                list.add(areaItem(a));
            }
        }
        return list;
    }

    /** The wait area a bucket stands in: its own after a transfer, else its recipe's. */
    static Object waitAreaId(Backend be, JSONObject k) {
        if (k.containsKey("waitAreaId")) {
            return k.get("waitAreaId");
        }
        JSONObject r = be.find("recipes", "code", k.getString("recipeCode"));
        return r == null ? null : r.get("waitAreaId");
    }

    static List<JSONObject> bucketsIn(Backend be, JSONObject wait) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : be.table("buckets")) {
            JSONObject k = (JSONObject) o;
            if (k.getString("recipeCode") != null && wait.getString("id").equals(String.valueOf(waitAreaId(be, k)))) {
                list.add(k);
            }
        }
        return list;
    }

    /** Null when every bucket of the list may be bound to the recipe, else why not. */
    static String checkBuckets(Backend be, JSONArray ja, JSONObject r) {
        for (Object o : ja) {
            JSONObject j = (JSONObject) o;
            JSONObject k = be.find("buckets", "code", j.getString("bucketCode"));
            String bound = k == null ? null : k.getString("recipeCode");
            if (k == null || bound != null && !bound.equals(r.getString("code"))) {
                return k == null ? "桶号不存在：" + j.getString("bucketCode") : "桶" + k.getString("code") + "已绑定处方" + bound;
            }
            try {
                Double.parseDouble(j.getString("waterVolumn"));
            } catch (RuntimeException e) {
                return k.getString("code") + "号桶加水量不正确";
            }
        }
        return null;
    }

    /** Binds the buckets with their water; a bucket newly bound starts soaking now. */
    static void bindBuckets(Backend be, JSONArray ja, JSONObject r) {
        for (Object o : ja) {
            JSONObject j = (JSONObject) o;
            JSONObject k = be.find("buckets", "code", j.getString("bucketCode"));
            k.put("recipeCode", r.getString("code"));
            k.put("waterVolumn", j.getString("waterVolumn"));
            k.putIfAbsent("soakStart", System.currentTimeMillis());
        }
    }

    static void unbind(JSONObject k) {
        for (String key : new String[]{"recipeCode", "waterVolumn", "soakStart", "waitAreaId", "machineAreaId"}) {
            k.remove(key);
        }
    }

    /** The decoction areas the employee bound (绑定炖药区). */
    static List<JSONObject> boundAreas(Backend be, Object employeeId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject bind : be.rows("areaBindings", "employeeId", employeeId)) {
            JSONObject a = be.find("areas", "id", bind.get("areaId"));
            if ("boil".equals(bind.getString("kind")) && a != null) {
                list.add(a);
            }
        }
        return list;
    }

    /** The bound area that takes the recipe: in its wait area, for its bag kind. */
    static JSONObject claimArea(Backend be, Object employeeId, JSONObject r) {
        for (JSONObject a : boundAreas(be, employeeId)) {
            if (a.getString("waitAreaId").equals(r.getString("waitAreaId")) && (a.getIntValue("ifDoyPack") == 1) == r.getBooleanValue("doyPack")) {
                return a;
            }
        }
        return null;
    }

    /** The recipes soaked long enough, unclaimed, that one of the employee's areas takes. */
    static List<JSONObject> claimable(Backend be, Object employeeId) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : be.table("recipes")) {
            JSONObject r = (JSONObject) o;
            if (soaking(be, r) && r.get("claimedBy") == null && minutes(soakStart(be, r)) >= r.getIntValue("soakTime") && claimArea(be, employeeId, r) != null) {
                list.add(r);
            }
        }
        return list;
    }

    /** The employee's claimed recipes not yet confirmed, with their buckets. */
    static JSONArray claimed(Backend be, Object employeeId) {
        JSONArray list = new JSONArray();
        for (JSONObject r : be.rows("recipes", "claimedBy", employeeId)) {
            if (!r.getBooleanValue("claimConfirmed")) {
                JSONArray buckets = new JSONArray();
                for (JSONObject k : be.rows("buckets", "recipeCode", r.getString("code"))) {
                    buckets.add(new JSONObject().fluentPut("bucketCode", k.getString("code")));
                }
                JSONObject wait = be.find("areas", "id", r.get("waitAreaId"));
                list.add(new JSONObject(true).fluentPut("sysRecipeCode", r.getString("code")).fluentPut("recipeId", r.getIntValue("id"))
                        .fluentPut("areaWaitName", wait == null ? "" : wait.getString("name")).fluentPut("bucketList", buckets));
            }
        }
        return list;
    }

    // ---- soak times ----

    static long minutes(long since) {
        return (System.currentTimeMillis() - since) / 60000;
    }

    /** When the recipe's first bucket started soaking, or 0. */
    static long soakStart(Backend be, JSONObject r) {
        long start = 0;
        for (JSONObject k : be.rows("buckets", "recipeCode", r.getString("code"))) {
            if (k.containsKey("soakStart") && (start == 0 || k.getLongValue("soakStart") < start)) {
                start = k.getLongValue("soakStart");
            }
        }
        return start;
    }

    /** Soaking: a bucket soaks and the recipe is not on a machine yet. */
    static boolean soaking(Backend be, JSONObject r) {
        return soakStart(be, r) != 0 && r.getString("machineCode") == null && !"999".equals(r.getString("state"));
    }

    /** 1 soaked, 2 over the soak time by more than 30 minutes, 3 still soaking; with the minutes to or past the limit. */
    static int[] soakState(long elapsed, int soakTime) {
        return elapsed < soakTime ? new int[]{3, (int) (soakTime - elapsed)}
                : elapsed <= soakTime + 30 ? new int[]{1, 0} : new int[]{2, (int) (elapsed - soakTime - 30)};
    }

    static JSONObject soakRow(Backend be, JSONObject r) {
        long elapsed = minutes(soakStart(be, r));
        int[] state = soakState(elapsed, r.getIntValue("soakTime"));
        List<JSONObject> buckets = be.rows("buckets", "recipeCode", r.getString("code"));
        return new JSONObject(true).fluentPut("sysRecipeCode", r.getString("code")).fluentPut("recipientName", r.getString("name"))
                .fluentPut("bucketCode", buckets.get(0).getString("code")).fluentPut("time", elapsed)
                .fluentPut("state", state[0]).fluentPut("timeFromDeadLine", state[1]);
    }

    static JSONObject soakingBucket(Backend be, String code) {
        JSONObject k = be.find("buckets", "code", code);
        JSONObject r = k == null ? null : be.find("recipes", "code", k.getString("recipeCode"));
        return r != null && k.containsKey("soakStart") && soaking(be, r) ? k : null;
    }

    /** soakState -1 soaking, 0 soaked, 1 overdue; time the minutes left, since soaked, or overdue. */
    static JSONObject soakDetail(Backend be, JSONObject k) {
        JSONObject r = be.find("recipes", "code", k.getString("recipeCode"));
        JSONObject wait = be.find("areas", "id", waitAreaId(be, k));
        long elapsed = minutes(k.getLongValue("soakStart"));
        int soakTime = r.getIntValue("soakTime");
        int[] state = soakState(elapsed, soakTime);
        String soakState = state[0] == 3 ? "-1" : state[0] == 1 ? "0" : "1";
        return new JSONObject(true).fluentPut("bucketCode", k.getString("code")).fluentPut("sysRecipeCode", r.getString("code"))
                .fluentPut("areaWaitName", wait == null ? "" : wait.getString("name").replaceAll("区$", ""))
                .fluentPut("startSoakTime", new SimpleDateFormat("HH:mm").format(new Date(k.getLongValue("soakStart"))))
                .fluentPut("soakTime", String.valueOf(soakTime)).fluentPut("soakState", soakState)
                .fluentPut("time", state[0] == 1 ? (int) (elapsed - soakTime) : state[1]);
    }
}
