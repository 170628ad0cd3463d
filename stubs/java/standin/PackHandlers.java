/*
 * Stand-in handlers of packing (TP 138/139 and the pack-machine service's paths), the
 * empty-bottle count (TP 132/133) and the sub-order steps (TP 130/131).
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

class PackHandlers {

    static void register(Backend b) {
        // packing: look up a recipe and the pack machine it is bound to
        b.on(138, (req, be) -> {
            String code = req.getString("sysRecipeCode");
            JSONObject r = be.find("recipes", "code", code);
            if (r == null) {
                return Backend.error("处方不存在：" + code);
            }
            if ("999".equals(r.getString("state"))) {
                return Backend.error("处方已作废");
            }
            JSONObject reply = Backend.copy(Backend.ok(), r, "hospitalName", "hospitalCode", "recipientName", "quantity", "packagePaste", "ifPack");
            reply.put("sysRecipeCode", code);
            JSONObject m = be.find("packMachines", "recipeCode", code);
            if (m != null) {
                reply.put("packMachineCode", m.getString("code"));
            }
            return reply;
        });
        // packing: operateType 1 packs, 2 packs only, 3 prints only; packing binds the machine
        b.on(139, (req, be) -> {
            String code = req.getString("sysRecipeCode");
            JSONObject r = be.find("recipes", "code", code);
            if (r == null) {
                return Backend.error("处方不存在：" + code);
            }
            int op = req.getIntValue("operateType");
            if (r.getIntValue("ifPack") == 1 ? op != 2 && op != 3 : op != 1) {
                return Backend.error("操作类型错误");
            }
            JSONObject reply = Backend.ok().fluentPut("groupPrint", "packLabel");
            if (op == 3) {
                r.put("packState", "仅打印");
                return reply.fluentPut("msg", "请打印包装标签");
            }
            String mc = req.getString("packMachineCode");
            if (mc == null || mc.isEmpty()) {
                return Backend.error("请扫描包装机");
            }
            JSONObject m = be.find("packMachines", "code", mc);
            if (m == null) {
                return Backend.error("包装机不存在：" + mc);
            }
            String bound = m.getString("recipeCode");
            if (bound != null && !bound.equals(code)) {
                return Backend.error("包装机" + mc + "正在包装处方" + bound);
            }
            for (JSONObject other : be.rows("packMachines", "recipeCode", code)) {
                other.remove("recipeCode");
            }
            m.put("recipeCode", code);
            m.put("sent", false);
            r.put("packState", op == 2 ? "仅包装" : "包装");
            return reply.fluentPut("msg", "处方" + code + "已绑定包装机" + mc);
        });
        b.on("/packMachine/sendDev", (req, be) -> {
            JSONObject m = boundMachine(be, req.getString("packMachineCode"));
            if (m.containsKey("errorMsg")) {
                return m;
            }
            JSONObject data = Backend.copy(new JSONObject(), be.find("recipes", "code", m.getString("recipeCode")), "recipientName", "quantity", "packagePaste");
            data.put("sysRecipeCode", m.getString("recipeCode"));
            return new JSONObject().fluentPut("flag", 1).fluentPut("data", data);
        });
        b.on("/packMachine/confirmSend", (req, be) -> {
            JSONObject m = boundMachine(be, req.getString("packMachineCode"));
            if (m.containsKey("errorMsg")) {
                return m;
            }
            m.put("sent", true);
            return new JSONObject().fluentPut("flag", 1);
        });
        b.on("/packMachine/unbind", (req, be) -> {
            String mc = req.getString("packMachineCode");
            JSONObject m = be.find("packMachines", "code", mc);
            if (m == null) {
                return Backend.error("包装机不存在：" + mc);
            }
            return new JSONObject().fluentPut("flag", m.remove("recipeCode") == null ? 0 : 1);
        });
        // the print data of one recipe (sysRecipeCode) or several (sysRecipeCodeList): one page per
        // tag (tagNum, else one); the console is this server
        // a print job was printed
        // empty bottles of a sub-recipe
        b.on(132, (req, be) -> {
            JSONObject s = be.find("subRecipes", "subRecipeCode", req.getString("recipeCode"));
            if (s == null) {
                return Backend.error("子处方不存在：" + req.getString("recipeCode"));
            }
            JSONObject sub = Backend.copy(new JSONObject(), s, "subRecipeCode", "isCutOut", "recipientName", "packagePaste", "needBottleNum", "bottleNum", "id");
            sub.put("workDayStrFull", workDay(s) + " " + s.getString("recipeBatchName"));
            return Backend.ok().fluentPut("recipeSub", sub);
        });
        b.on(133, (req, be) -> {
            JSONObject s = be.find("subRecipes", "id", req.get("id"));
            if (s == null) {
                return Backend.error("子处方不存在");
            }
            s.put("bottleNum", 0);
            return Backend.ok();
        });
        // sub-orders: 10 领药, 30 浸泡, 40 开始煎煮 (with a machine), 46 开始二煎, 50 结束煎煮, 90 打包
        b.on(130, (req, be) -> {
            JSONObject s = be.find("subRecipes", "subRecipeCode", req.getString("subRecipeCode"));
            if (s == null) {
                return Backend.error("子单不存在：" + req.getString("subRecipeCode"));
            }
            JSONObject recipe = Backend.copy(new JSONObject(), s, "subRecipeCode", "recipeBatchName", "recipientName", "department", "subShippingState", "secondBoilTime");
            recipe.put("workTime", workDay(s));
            return Backend.ok().fluentPut("recipe", recipe);
        });
        b.on(131, (req, be) -> {
            JSONObject s = be.find("subRecipes", "subRecipeCode", req.getString("subRecipeCode"));
            if (s == null) {
                return Backend.error("子单不存在：" + req.getString("subRecipeCode"));
            }
            JSONObject e = be.find("employees", "id", req.get("EI"));
            String limit = e == null ? null : e.getJSONObject("flags").getString("SUB_START_SECOND_TIME_LIMIT");
            boolean second = s.getIntValue("secondBoilTime") > 0 && (limit == null || "Y".equalsIgnoreCase(limit));
            int from = s.getIntValue("subShippingState"), to = req.getIntValue("subState");
            boolean allowed = to == 10 ? from < 10 : to == 30 ? from == 10 : to == 40 ? from == 30
                    : to == 46 ? second && from == 40 : to == 50 ? from == (second ? 46 : 40) : to == 90 && from == 50;
            if (!allowed) {
                return Backend.error("子单当前状态不能" + req.getString("subStateName"));
            }
            if (to == 40) {
                String mc = req.getString("machineCode");
                if (be.find("machines", "code", mc) == null) {
                    return Backend.error("煎药机不存在：" + mc);
                }
                s.put("machineCode", mc);
            }
            s.put("subShippingState", to);
            s.put("subStateName", req.getString("subStateName"));
            return Backend.ok();
        });
    }

    /** The machine named by code with a recipe bound to it, or the error reply. */
    private static JSONObject boundMachine(Backend be, String code) {
        JSONObject m = be.find("packMachines", "code", code);
        if (m == null) {
            return Backend.error("包装机不存在：" + code);
        }
        if (m.getString("recipeCode") == null) {
            return Backend.error("包装机" + code + "没有待推送的处方");
        }
        return m;
    }

    /** The medication date of a sub-recipe: today plus its workDay offset. */
    private static String workDay(JSONObject sub) {
        return LocalDate.now().plusDays(sub.getIntValue("workDay")).toString();
    }
}
