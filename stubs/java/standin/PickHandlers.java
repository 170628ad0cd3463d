/*
 * Stand-in handlers of picking (TP 140-142), stock shortages (TP 1021, 1401-1403), medicine
 * pickup (TP 117), shelving (TP 57, 59, 571-573) and dispensing from the shelf (TP 58, 60).
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;


class PickHandlers {

    static void register(Backend b) {
        // picking: the recipes of an outpatient number still to pick
        b.on(140, (req, be) -> {
            String num = req.getString("outpatientNum");
            JSONArray list = new JSONArray();
            String name = null;
            for (JSONObject r : be.rows("recipes", "outpatientNum", num)) {
                if (!"999".equals(r.getString("state")) && !r.getBooleanValue("picked")) {
                    name = r.getString("recipientName");
                    list.add(Backend.copy(new JSONObject(), r, "shelvesCode", "otherPackage", "quantity", "packagePaste")
                            .fluentPut("sysRecipeCode", r.getString("code")).fluentPut("remark", r.getString("shelvesRemark")));
                }
            }
            if (list.isEmpty()) {
                return Backend.error("没有该门诊号待拣货的处方：" + num);
            }
            return Backend.ok().fluentPut("recipientName", name).fluentPut("outpatientNum", num).fluentPut("list", list);
        });
        b.on(141, (req, be) -> {
            JSONArray done = new JSONArray();
            List<String> errors = new ArrayList<>();
            for (Object code : req.getJSONArray("recipeCodes")) {
                JSONObject r = be.find("recipes", "code", code);
                if (r == null || r.getBooleanValue("picked")) {
                    errors.add(code + (r == null ? "不存在" : "已拣货"));
                } else {
                    r.put("picked", true);
                    r.put("pickedBy", req.get("EI"));
                    done.add(code);
                }
            }
            if (done.isEmpty()) {
                return new JSONObject().fluentPut("SF", "0").fluentPut("errorRecipeListStr", String.join("，", errors));
            }
            String msg = "拣货成功" + done.size() + "张" + (errors.isEmpty() ? "" : "；" + String.join("，", errors));
            return Backend.ok().fluentPut("successRecipeCodes", done).fluentPut("msg", msg);
        });
        b.on(142, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("recipeCode"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("recipeCode"));
            }
            if ("999".equals(r.getString("state"))) {
                return Backend.error("处方已作废");
            }
            return Backend.ok().fluentPut("sysRecipeCode", r.getString("code")).fluentPut("rn", r.getString("recipientName"))
                    .fluentPut("q", r.get("quantity")).fluentPut("pp", r.get("packagePaste")).fluentPut("op", r.get("otherPackage"));
        });
        // stock shortages
        b.on(1021, (req, be) -> new JSONObject().fluentPut("warehouseDropDown", be.table("warehouses")));
        b.on(1401, (req, be) -> {
            String code = req.getString("standardCode");
            JSONObject m = be.find("medicines", "standardCode", code);
            if (m == null) {
                return Backend.error("规格编码不存在：" + code);
            }
            if (!m.getString("warehouseId").equals(req.getString("warehouseId"))) {
                return Backend.error("该仓库没有此药品：" + m.getString("medicineName"));
            }
            return Backend.copy(Backend.ok(), m, "medicineName", "standardCode", "manufacturingEnterprise", "producingArea");
        });
        b.on(1402, (req, be) -> {
            if (be.find("warehouses", "id", req.get("warehouseId")) == null) {
                return Backend.error("请选择仓库");
            }
            JSONArray list = req.getJSONArray("list");
            if (list == null || list.isEmpty()) {
                return Backend.error("请扫描缺货药品");
            }
            for (Object o : list) {
                JSONObject row = (JSONObject) o;
                if (be.find("medicines", "standardCode", row.getString("standardCode")) == null) {
                    return Backend.error("规格编码不存在：" + row.getString("standardCode"));
                }
                if (!positive(row.getString("registerNumber"))) {
                    return Backend.error(row.getString("medicineName") + "的缺货数量必须大于0");
                }
            }
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            for (Object o : list) {
                JSONObject row = (JSONObject) o;
                JSONObject m = be.find("medicines", "standardCode", row.getString("standardCode"));
                be.table("stockShortages").add(Backend.copy(new JSONObject(), m, "medicineName", "standardCode", "manufacturingEnterprise", "producingArea")
                        .fluentPut("registerNumber", row.getString("registerNumber")).fluentPut("warehouseId", req.get("warehouseId"))
                        .fluentPut("employeeId", req.get("EI")).fluentPut("createTimeStr", now));
            }
            return Backend.ok().fluentPut("msg", "已登记缺货" + list.size() + "种");
        });
        b.on(1403, (req, be) -> {
            JSONArray list = new JSONArray();
            for (JSONObject row : be.rows("stockShortages", "employeeId", req.get("EI"))) {
                list.add(0, row);
            }
            return Backend.ok().fluentPut("stockShortageHistory", list);
        });
        // medicine pickup: the first pickup is recorded, a later one is flagged as a repeat
        b.on(117, (req, be) -> {
            String code = req.getString("sysRecipeCode");
            JSONObject r = be.find("recipes", "code", code);
            if (r == null) {
                return Backend.error("处方不存在：" + code);
            }
            if ("999".equals(r.getString("state"))) {
                return Backend.error("处方已作废");
            }
            JSONObject reply = Backend.copy(Backend.ok(), r, "boilTypeName", "recipientName", "quantity", "usage").fluentPut("sysRecipeCode", code);
            if (r.getBooleanValue("received")) {
                return reply.fluentPut("ifRePick", 1);
            }
            r.put("received", true);
            r.put("receivedBy", req.get("EI"));
            return reply;
        });
        // shelving one recipe: look-up (errors in errorMsg), then the save (errors in errMsg)
        b.on(59, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("recipeCode"));
            if (r == null) {
                return Backend.error("处方不存在：" + req.getString("recipeCode")).fluentPut("SF", "0");
            }
            if ("999".equals(r.getString("state"))) {
                return new JSONObject().fluentPut("state", "999");
            }
            if (r.getBooleanValue("taken")) {
                return Backend.error("处方已发药").fluentPut("SF", "0");
            }
            return Backend.copy(Backend.ok(), r, "shelvesRemark", "invoiceCode", "inpatientArea", "recipientName", "quantity", "carryId", "belong")
                    .fluentPut("totalPackagePaste", r.get("packagePaste")).fluentPut("recipeId", r.get("id"));
        });
        b.on(57, (req, be) -> {
            String shelf = req.getString("shelvesCode");
            JSONObject s = be.find("shelves", "shelvesCode", shelf);
            JSONObject r = be.find("recipes", "id", req.get("recipeId"));
            String fail = s == null ? "货架不存在：" + shelf : r == null || !r.getString("code").equals(req.getString("recipeCode")) ? "处方不存在"
                    : s.getIntValue("shelvesType") != r.getIntValue("belong") ? "处方与货架类型不符：" + s.getString("shelvesTypeName") : null;
            if (fail != null) {
                return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", fail);
            }
            r.put("shelvesCode", shelf);
            r.put("shelvedBy", req.get("employeeId"));
            return Backend.ok().fluentPut("feedbackMsg", "处方" + r.getString("code") + "已上架到" + shelf);
        });
        // dispensing from the shelf by pickup number
        b.on(60, (req, be) -> {
            JSONObject r = be.find("recipes", "recipeSerial", req.getString("recipeSerial"));
            if (r != null && "999".equals(r.getString("state"))) {
                return new JSONObject().fluentPut("state", "999");
            }
            String fail = r == null ? "取药号不存在：" + req.getString("recipeSerial") : r.getBooleanValue("taken") ? "处方已发药"
                    : r.getString("shelvesCode") == null ? "处方未上架" : null;
            if (fail != null) {
                return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", fail);
            }
            return Backend.copy(Backend.ok(), r, "shelvesRemark", "specialBoilMed", "shelvesCode", "recipientName", "quantity")
                    .fluentPut("sysRecipeCode", r.getString("code")).fluentPut("recipeId", r.get("id")).fluentPut("totalPackagePaste", r.get("packagePaste"));
        });
        b.on(58, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("recipeId"));
            String fail = r == null ? "处方不存在" : r.getBooleanValue("taken") ? "处方已发药" : r.getString("shelvesCode") == null ? "处方未上架" : null;
            if (fail != null) {
                return new JSONObject().fluentPut("SF", "0").fluentPut("errMsg", fail);
            }
            r.put("taken", true);
            r.put("takenBy", req.get("employeeId"));
            String shelf = (String) r.remove("shelvesCode");
            return Backend.ok().fluentPut("feedbackMsg", "处方" + r.getString("code") + "已从" + shelf + "发药");
        });
        // batch shelving: a shelf, then recipes of the shelf's type, saved together
        b.on(571, (req, be) -> {
            JSONObject s = be.find("shelves", "shelvesCode", req.getString("shelvesCode"));
            if (s == null) {
                return Backend.error("没有找到该货架：" + req.getString("shelvesCode"));
            }
            return Backend.copy(Backend.ok(), s, "shelvesCode", "shelvesTypeName", "shelvesType");
        });
        b.on(572, (req, be) -> {
            String fail = recipeForShelf(be, be.find("recipes", "code", req.getString("rc")), req.get("shelvesType"));
            if (fail != null) {
                return Backend.error(fail);
            }
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            return Backend.ok().fluentPut("rc", r.getString("code")).fluentPut("id", r.get("id"))
                    .fluentPut("name", r.getString("recipientName")).fluentPut("q", r.get("quantity"));
        });
        b.on(573, (req, be) -> {
            JSONObject s = be.find("shelves", "shelvesCode", req.getString("shelvesCode"));
            if (s == null) {
                return Backend.error("没有找到该货架：" + req.getString("shelvesCode"));
            }
            JSONArray ids = req.getJSONArray("idArray");
            for (Object o : ids) {
                String fail = recipeForShelf(be, be.find("recipes", "id", ((JSONObject) o).get("rId")), s.get("shelvesType"));
                if (fail != null) {
                    return Backend.error(((JSONObject) o).getString("rc") + "：" + fail);
                }
            }
            for (Object o : ids) {
                JSONObject r = be.find("recipes", "id", ((JSONObject) o).get("rId"));
                r.put("shelvesCode", s.getString("shelvesCode"));
                r.put("shelvedBy", req.get("em"));
            }
            return Backend.ok();
        });
    }

    /** Why the recipe cannot go on a shelf of the given type, or null. */
    private static String recipeForShelf(Backend be, JSONObject r, Object shelvesType) {
        if (r == null) {
            return "处方不存在";
        }
        if (shelvesType == null) {
            return "请先扫描货架";
        }
        if ("999".equals(r.getString("state"))) {
            return "处方已作废";
        }
        return r.getString("belong").equals(String.valueOf(shelvesType)) ? null : "处方与货架类型不符";
    }

    private static boolean positive(String number) {
        try {
            return number != null && new BigDecimal(number).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
