/*
 * Stand-in handlers of the workflow print that many screens share: TP 55 makes the pages of a
 * print job for one recipe or a list (sysRecipeCode / sysRecipeCodeList, groupPrint the
 * template, else the name of the area areaId, tagNum copies) and hands out this server as the
 * print console; TP 214 marks the job printed.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

class PrintHandlers {

    static void register(Backend b) {
        b.on(55, (req, be) -> {
            JSONArray codes = req.containsKey("sysRecipeCodeList") ? req.getJSONArray("sysRecipeCodeList")
                    : new JSONArray().fluentAdd(req.getString("sysRecipeCode"));
            JSONObject area = be.find("areas", "id", req.get("areaId"));
            String group = req.getString("groupPrint") != null || area == null ? req.getString("groupPrint") : area.getString("name");
            if (group == null || group.isEmpty()) {
                return Backend.error("没有打印模板");
            }
            JSONArray pages = new JSONArray();
            for (Object code : codes) {
                JSONObject r = be.find("recipes", "code", code);
                if (r == null) {
                    return Backend.error("处方不存在：" + code);
                }
                int tags = req.containsKey("tagNum") ? req.getIntValue("tagNum") : r.containsKey("tagNum") ? r.getIntValue("tagNum") : 1;
                for (int i = 1; i <= tags; i++) {
                    pages.add(Backend.copy(new JSONObject(true).fluentPut("template", group).fluentPut("sysRecipeCode", code).fluentPut("page", i),
                            r, "name", "recipientName", "quantity", "packagePaste"));
                }
            }
            String uuid = req.getString("uuid") != null ? req.getString("uuid") : UUID.randomUUID().toString();
            be.table("printJobs").add(new JSONObject(true).fluentPut("uuid", uuid).fluentPut("recipeCode", codes.get(0))
                    .fluentPut("codes", codes).fluentPut("groupPrint", group).fluentPut("employeeId", req.get("EI")).fluentPut("done", false));
            return Backend.ok().fluentPut("printerList", pages).fluentPut("uuid", uuid).fluentPut("printerIp", be.address());
        });
        b.on(214, (req, be) -> {
            JSONObject job = be.find("printJobs", "uuid", req.getString("uuid"));
            if (job == null) {
                return Backend.error("打印任务不存在");
            }
            job.put("done", true);
            return Backend.ok();
        });
    }
}
