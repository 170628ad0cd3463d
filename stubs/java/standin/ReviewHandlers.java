/*
 * Stand-in handlers of the review (复核), packing (包装, 浓缩) and paste (收膏) steps of the process
 * scan, the processing photos and the photo upload (TP 6). A recipe's "state" is the last step
 * done on it (4 reviewed, 27/28 condensing started/ended, 9 packed); every save adds a row to
 * "recipeScans" whose id (sid) the queued photos are uploaded against.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.math.BigDecimal;

class ReviewHandlers {

    static void register(Backend b) {
        // the look-up and the step save of the steps this area's screens take (4, 9, 7 for a
        // paste recipe, 6 while processing); ProcessHandlers answers the rest
        b.on(5, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            return r == null || r.getIntValue("state") == 999 ? null : lookUp(r, req.getIntValue("st"));
        });
        b.on(3, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null || req.getIntValue("st") != 4) {
                return null;
            }
            if (reviewed(r)) {
                return Backend.error("该处方已复核");
            }
            r.put("state", 4);
            return scan(be, r, 4, req);
        });
        // 复核: the label scan
        b.on(521, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null || reviewed(r)) {
                return Backend.error(r == null ? "处方号不存在" : "该处方已复核").fluentPut("SF", "0");
            }
            r.put("state", 4);
            return scan(be, r, 4, req);
        });
        // 复核 rejected: the recipe stays unreviewed
        b.on(26, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null) {
                return new JSONObject().fluentPut("SF", "0");
            }
            if (req.getIntValue("st") == 4 && reviewed(r)) {
                return Backend.error("该处方已复核");
            }
            r.put("rejected", r.getIntValue("rejected") + 1);
            return Backend.ok();
        });
        // 贵细药复核
        b.on(211, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("tm"));
            if (r == null || !r.containsKey("xhList")) {
                return Backend.error(r == null ? "处方号不存在" : "该处方没有贵细药");
            }
            return precious(r);
        });
        b.on(212, (req, be) -> {
            JSONArray medicines = new JSONArray();
            medicines.addAll(be.rows("medicineBarcodes", "code", req.getString("tm")));
            return new JSONObject().fluentPut("medicines", medicines);
        });
        b.on(213, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("recipeId"));
            if (r == null || r.getBooleanValue("xhChecked")) {
                return Backend.error(r == null ? "处方不存在" : "该处方已细货复核");
            }
            if (req.getIntValue("state") == 0) {
                for (Object o : r.getJSONArray("xhList")) {
                    JSONObject xh = (JSONObject) o;
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Object d : req.getJSONArray("detailList")) {
                        if (xh.getString("id").equals(((JSONObject) d).getString("recipeMedicineId"))) {
                            sum = sum.add(((JSONObject) d).getBigDecimal("weight"));
                        }
                    }
                    if (sum.compareTo(xh.getBigDecimal("totalWeight")) != 0) {
                        return Backend.error(xh.getString("medicineName") + "复核量与处方不符");
                    }
                }
            }
            r.put("xhChecked", true);
            r.put("xhCheck", new JSONObject().fluentPut("state", req.get("state"))
                    .fluentPut("abnormalMedicine", req.get("abnormalMedicine")).fluentPut("detailList", req.get("detailList")));
            r.put("state", 4);
            return Backend.ok();
        });
        // 特殊复核: a medicine package, then the checked lines
        b.on(251, (req, be) -> {
            JSONArray medicines = new JSONArray();
            medicines.addAll(be.rows("medicineBarcodes", "code", req.getString("code")));
            return new JSONObject().fluentPut("medicines", medicines);
        });
        b.on(252, (req, be) -> {
            JSONObject r = be.find("recipes", "id", req.get("recipeId"));
            if (r == null) {
                return Backend.error("处方不存在");
            }
            r.put("checkList", req.getJSONArray("scanList"));
            return Backend.ok();
        });
        // 包装: saved here, from the photo screen (url 9) or after the pack check (TP 82)
        b.on(9, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            String refused = packRefused(r);
            if (refused != null) {
                return Backend.error(refused).fluentPut("SF", "0");
            }
            r.put("state", 9);
            return scan(be, r, 9, req).fluentPut("groupPrint", r.get("groupPrint"));
        });
        b.on(82, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            String refused = packRefused(r);
            if (refused != null) {
                return Backend.error(refused).fluentPut("SF", "0");
            }
            r.put("state", 9);
            return Backend.ok();
        });
        // 浓缩: start with the volume before, end with a smaller volume after
        b.on(27, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null || r.getIntValue("state") == 27 || r.getIntValue("state") == 28) {
                return Backend.error(r == null ? "处方号不存在" : "该处方已浓缩");
            }
            if (req.getIntValue("volume") <= 0) {
                return Backend.error("浓缩前体积必须大于0");
            }
            r.put("state", 27);
            r.put("volume", req.getIntValue("volume"));
            return scan(be, r, 27, req);
        });
        b.on(28, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null || r.getIntValue("state") != 27) {
                return Backend.error(r == null ? "处方号不存在" : "该处方未开始浓缩");
            }
            if (req.containsKey("volume") && req.getIntValue("volume") >= r.getIntValue("volume")) {
                return Backend.error("浓缩后体积应小于浓缩前体积");
            }
            r.put("state", 28);
            r.put("volumeAfter", req.get("volume"));
            return scan(be, r, 28, req);
        });
        // 收膏: start with a free pot, then finish with the yield
        b.on(220, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null || !r.getBooleanValue("paste")) {
                return Backend.error(r == null ? "处方号不存在" : "该处方不是膏方");
            }
            String pot = req.getString("potNumber");
            for (JSONObject other : be.rows("recipes", "potNumber", pot)) {
                if (other != r && !other.getBooleanValue("gathered")) {
                    return Backend.error("锅号" + pot + "正在收膏：" + other.getString("code"));
                }
            }
            r.put("potNumber", pot);
            r.put("forced", req.containsKey("fs"));
            return Backend.ok();
        });
        b.on(210, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("rc"));
            if (r == null || r.get("potNumber") == null || r.getBooleanValue("gathered")) {
                return Backend.error(r == null ? "处方号不存在" : r.get("potNumber") == null ? "该处方未开始收膏" : "该处方已收膏");
            }
            r.put("gathered", true);
            r.put("weight", req.get("weight"));
            return scan(be, r, 7, req).fluentPut("msg", "收膏完成");
        });
        // 加工: 86 starts processing, any other type ends it
        b.on(137, (req, be) -> {
            JSONObject r = be.find("recipes", "code", req.getString("sysRecipeCode"));
            if (r == null || !req.getString("type").equals(r.getString("processType"))) {
                return Backend.error(r == null ? "处方号不存在" : "加工状态不符");
            }
            if (r.getIntValue("processType") == 86) {
                r.put("processType", 87);
            } else {
                r.remove("processType");
            }
            return scan(be, r, req.getIntValue("type"), req);
        });
        // the queued photos: field "id" is the sid of the save, file part "myfile" a JPEG
        b.on(6, (req, be) -> {
            JSONObject scan = be.find("recipeScans", "id", req.get("id"));
            if (scan == null) {
                return Backend.error("扫描记录不存在：" + req.get("id"));
            }
            byte[] jpeg;
            try {
                jpeg = req.containsKey("file:myfile") ? Files.readAllBytes(Paths.get(req.getString("file:myfile"))) : new byte[0];
            } catch (IOException e) {
                return Backend.error("照片读取失败");
            }
            if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
                return Backend.error("不是JPEG照片");
            }
            scan.put("photos", scan.getIntValue("photos") + 1);
            be.table("recipePhotos").add(new JSONObject().fluentPut("scanId", scan.get("id"))
                    .fluentPut("recipeCode", scan.get("recipeCode")).fluentPut("name", req.get("myfile")).fluentPut("size", jpeg.length));
            return Backend.ok();
        });
    }

    /**
     * The look-up reply (TP 5) of step 4, of step 9, of step 7 for a paste recipe and of step 6
     * for a recipe being processed: the keys MainActivity hands the step's screen. An error reply
     * when the step is done already; null for the cases this area does not answer.
     */
    static JSONObject lookUp(JSONObject r, int st) {
        JSONObject reply = new JSONObject().fluentPut("rn", r.get("rn")).fluentPut("state", r.get("state"));
        switch (st) {
            case 4:
                if (reviewed(r)) {
                    return Backend.error("该处方已复核");
                }
                if (r.containsKey("labelId")) {
                    return reply.fluentPut("id", r.get("labelId")).fluentPut("q", r.get("q")).fluentPut("p", r.get("p"));
                }
                if (r.containsKey("xhList")) {
                    return precious(r).fluentPut("rn", r.get("rn")).fluentPut("q", r.get("q"));
                }
                return reply.fluentPut("totalWeight", r.get("totalWeight")).fluentPut("scanList", r.get("scanList"))
                        .fluentPut("checkList", r.get("checkList"));
            case 9:
                if (r.getIntValue("state") == 9) {
                    return Backend.error("该处方已包装");
                }
                for (String key : new String[]{"q", "tpp", "hc", "oc", "cp", "packType", "concentrateType", "takephoto", "volume"}) {
                    reply.put(key, r.get(key));
                }
                return reply.fluentPut("infoText", "处方" + r.getString("code") + "包装完成");
            case 7:
                if (!r.getBooleanValue("paste")) {
                    return null;
                }
                if (r.getBooleanValue("gathered")) {
                    return Backend.error("该处方已收膏");
                }
                reply.put("potNumber", r.get("potNumber"));
                if (r.getBooleanValue("forceStart")) {
                    reply.put("fs", "1");
                }
                return reply;
            case 6:
                return r.containsKey("processType") ? reply.fluentPut("processType", r.get("processType")) : null;
            default:
                return null;
        }
    }

    private static boolean reviewed(JSONObject r) {
        return r.getIntValue("state") >= 4;
    }

    /** Why a recipe cannot be packed now, or null. */
    private static String packRefused(JSONObject r) {
        if (r == null) {
            return "处方号不存在";
        }
        if (r.getIntValue("state") == 9) {
            return "该处方已包装";
        }
        return r.getIntValue("state") == 27 ? "该处方浓缩未结束" : null;
    }

    /** The precious-medicine review data: the lines still to check (none once checked). */
    private static JSONObject precious(JSONObject r) {
        return new JSONObject().fluentPut("recipeId", r.get("id")).fluentPut("recipeCode", r.get("code"))
                .fluentPut("hospitalName", r.get("hn")).fluentPut("recipientName", r.get("rn")).fluentPut("quantity", r.get("q"))
                .fluentPut("xhList", r.getBooleanValue("xhChecked") ? new JSONArray() : r.getJSONArray("xhList"));
    }

    /** Records a saved step; the reply gives its sid and time for the photos. */
    static JSONObject scan(Backend be, JSONObject r, int st, JSONObject req) {
        long now = System.currentTimeMillis();
        int sid = be.nextId("recipeScans");
        be.table("recipeScans").add(new JSONObject().fluentPut("id", sid).fluentPut("recipeCode", r.get("code")).fluentPut("st", st)
                .fluentPut("employeeId", req.get("EI")).fluentPut("operateTime", now)
                .fluentPut("actualWeight", req.get("actualWeight")).fluentPut("errorRate", req.get("errorRate")));
        return Backend.ok().fluentPut("sid", sid).fluentPut("operateTime", now);
    }
}
