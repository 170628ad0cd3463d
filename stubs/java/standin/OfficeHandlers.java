/*
 * Stand-in handlers of the notice, workload and label screens: abnormal tips (TP 73), process
 * notices (TP 107/108), workload statistics (TP 65) and label printing (TP 78, and TP 55 for a
 * print on a chosen printer; PrintHandlers answers the other prints).
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class OfficeHandlers {

    private static final List<String> PRINT_TYPES = Arrays.asList("recipeTag", "bill", "recipeDetail");

    static void register(Backend b) {
        // abnormal tips: type 0 the count per type, 11..15 the details of one type
        b.on(73, (req, be) -> {
            int type = req.getIntValue("type");
            if (type == 0) {
                JSONArray list = new JSONArray();
                for (Object o : be.table("exceptionTypes")) {
                    JSONObject t = (JSONObject) o;
                    int num = be.rows("exceptions", "type", t.get("type")).size();
                    if (num > 0) {
                        list.add(new JSONObject(true).fluentPut("exceptionName", t.getString("name"))
                                .fluentPut("exceptionType", t.getIntValue("type")).fluentPut("num", num));
                    }
                }
                // the screen reads an empty string as "no exceptions"
                return Backend.ok().fluentPut("exceptionList", list.isEmpty() ? "" : list);
            }
            JSONObject t = be.find("exceptionTypes", "type", type);
            if (t == null) {
                return Backend.error("异常类型不存在：" + type);
            }
            JSONArray list = new JSONArray();
            Map<String, JSONObject> groups = new LinkedHashMap<>();
            for (JSONObject e : be.rows("exceptions", "type", type)) {
                if (type == 11) {
                    list.add(new JSONObject(true).fluentPut("bucketCode", e.getString("bucketCode")).fluentPut("exceptionTimeVo", e.getString("exceptionTimeVo")));
                } else if (type == 12) {
                    list.add(new JSONObject(true).fluentPut("areaName", e.getString("areaName")).fluentPut("exceptionTimeVo", e.getString("exceptionTimeVo")));
                } else {
                    JSONObject group = groups.computeIfAbsent(e.getString("group"), name -> {
                        JSONObject g = new JSONObject(true).fluentPut("name", name).fluentPut("exceptionName", t.getString("name"))
                                .fluentPut("exceptionCaseList", new JSONArray());
                        list.add(g);
                        return g;
                    });
                    String codeKey = type == 15 ? "machineCode" : "bucketCode";
                    group.getJSONArray("exceptionCaseList").add(new JSONObject(true).fluentPut(codeKey, e.getString(codeKey))
                            .fluentPut("finishTime", e.getIntValue("finishTime")).fluentPut("exceptionTimeVo", e.getString("exceptionTimeVo")));
                }
            }
            return Backend.ok().fluentPut("exceptionList", list.isEmpty() ? "" : list);
        });
        // process notices of the employee, and the removal of one (the row as TP 107 gave it)
        b.on(107, (req, be) -> {
            JSONArray data = new JSONArray();
            data.addAll(be.rows("processNotices", "employeeId", req.get("EI")));
            return Backend.ok().fluentPut("data", data);
        });
        b.on(108, (req, be) -> {
            JSONObject n = be.find("processNotices", "id", req.get("id"));
            if (n == null) {
                return Backend.error("提示不存在");
            }
            be.table("processNotices").remove(n);
            return Backend.ok();
        });
        // workload of the employee in a period, per operation type
        b.on(65, (req, be) -> {
            String period = req.getString("dateType");
            LocalDate today = LocalDate.now();
            Map<String, int[]> sums = new LinkedHashMap<>();
            for (JSONObject s : be.rows("recipeScans", "employeeId", req.get("EI"))) {
                LocalDate day = day(s);
                boolean in;
                if ("今天".equals(period)) {
                    in = day.equals(today);
                } else if ("近7天".equals(period)) {
                    in = !day.isBefore(today.minusDays(6));
                } else if ("本月".equals(period)) {
                    in = day.getYear() == today.getYear() && day.getMonth() == today.getMonth();
                } else {
                    return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", "统计周期不正确：" + period);
                }
                if (in) {
                    int[] sum = sums.computeIfAbsent(s.getString("operateTypeName"), k -> new int[2]);
                    sum[0]++;
                    sum[1] += s.getIntValue("quantity");
                }
            }
            if (sums.isEmpty()) {
                return Backend.ok().fluentPut("emptyTips", period + "暂无工作量");
            }
            JSONArray ja = new JSONArray();
            for (Map.Entry<String, int[]> e : sums.entrySet()) {
                ja.add(new JSONObject().fluentPut("recipeScan", new JSONObject(true).fluentPut("operateTypeName", e.getKey())
                        .fluentPut("countRecipe", e.getValue()[0]).fluentPut("sumquantity", e.getValue()[1])));
            }
            return Backend.ok().fluentPut("JA", ja);
        });
        // label print: the recipe and the printers it can go to
        b.on(78, (req, be) -> {
            JSONObject r = PatrolHandlers.recipe(be, req.get("sysRecipeCode"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("sysRecipeCode"));
            }
            if (!PRINT_TYPES.contains(req.getString("groupPrint"))) {
                return Backend.error("打印类型不正确");
            }
            JSONArray printers = new JSONArray();
            for (Object o : be.table("printers")) {
                JSONObject p = (JSONObject) o;
                printers.add(new JSONObject(true).fluentPut("id", p.getIntValue("id")).fluentPut("printerName", p.getString("name"))
                        .fluentPut("printerIp", be.address()).fluentPut("seq", printers.size() + 1));
            }
            JSONObject reply = Backend.ok().fluentPut("sysRecipeCode", r.getString("code")).fluentPut("name", r.getString("name"))
                    .fluentPut("quantity", r.getIntValue("quantity")).fluentPut("tagNum", tags(r, req.getString("groupPrint")))
                    .fluentPut("printList", printers);
            if (r.containsKey("takeType")) {
                reply.fluentPut("takeType", r.getIntValue("takeType")).fluentPut("takeTypeName", r.getString("takeTypeName"));
            }
            return reply;
        });
        // print data: one page per copy (groupPrint, when sent, names the kind); the job waits
        // for its confirmation (TP 214)
        b.on(55, (req, be) -> {
            if (!req.containsKey("printerId")) {
                return null; // the workflow print (PrintHandlers)
            }
            JSONObject r = PatrolHandlers.recipe(be, req.get("sysRecipeCode"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("sysRecipeCode"));
            }
            String type = req.getString("groupPrint");
            if (type != null && !PRINT_TYPES.contains(type)) {
                return Backend.error("打印类型不正确：" + type);
            }
            if (req.get("printerId") != null && be.find("printers", "id", req.get("printerId")) == null) {
                return Backend.error("打印机不存在");
            }
            int copies = req.get("tagNum") == null ? tags(r, type) : req.getIntValue("tagNum");
            if (copies < 1) {
                return Backend.error("打印数量必须大于0");
            }
            JSONArray pages = new JSONArray();
            for (int i = 1; i <= copies; i++) {
                pages.add(new JSONObject(true).fluentPut("type", type).fluentPut("sysRecipeCode", r.getString("code"))
                        .fluentPut("name", r.getString("name")).fluentPut("hospital", r.getString("hospital"))
                        .fluentPut("quantity", r.getIntValue("quantity")).fluentPut("page", i + "/" + copies));
            }
            be.table("printJobs").add(new JSONObject(true).fluentPut("uuid", req.getString("uuid")).fluentPut("sysRecipeCode", r.getString("code"))
                    .fluentPut("type", type).fluentPut("copies", copies));
            return Backend.ok().fluentPut("printerList", pages).fluentPut("uuid", req.getString("uuid")).fluentPut("printerIp", be.address());
        });
    }

    /** Labels print the recipe's tag count by default; the other types one copy. */
    private static int tags(JSONObject recipe, String type) {
        return "recipeTag".equals(type) ? recipe.getIntValue("tagNum") : 1;
    }

    /** The day of a scan record: its operateTime, or daysAgo for the seeded rows. */
    static LocalDate day(JSONObject scan) {
        if (scan.containsKey("operateTime")) {
            return Instant.ofEpochMilli(scan.getLongValue("operateTime")).atZone(ZoneId.systemDefault()).toLocalDate();
        }
        return LocalDate.now().minusDays(scan.getIntValue("daysAgo"));
    }
}
