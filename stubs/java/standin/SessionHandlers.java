/*
 * Stand-in handlers of the login, the mobile config, the password change and the print settings.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class SessionHandlers {

    static void register(Backend b) {
        // login: the code (and the password when the config asks for one) gives the employee
        b.on(1, (req, be) -> {
            JSONObject e = be.find("employees", "code", req.getString("UN"));
            if (e == null) {
                return Backend.error("员工编号不存在：" + req.getString("UN"));
            }
            boolean needPassword = "Y".equals(be.data.getJSONObject("mobileConfig").getString("MOBILE_PASSWORD_REQUIRED"));
            if (needPassword && !e.getString("password").equals(req.getString("password"))) {
                return Backend.error("密码错误");
            }
            JSONObject reply = Backend.ok();
            for (String key : new String[]{"id", "en", "ec", "WATER_MARK"}) {
                reply.put(key, e.get(key));
            }
            reply.putAll(e.getJSONObject("flags"));
            reply.put("PACK_MACHINE_UNBIND_URL", "http://" + be.address());
            return reply;
        });
        b.on(1001, (req, be) -> be.data.getJSONObject("mobileConfig"));
        b.on(1002, (req, be) -> {
            JSONObject e = be.find("employees", "id", req.get("EI"));
            if (e == null) {
                return Backend.error("员工不存在");
            }
            if (!e.getString("password").equals(req.getString("oldPassword"))) {
                return Backend.error("原密码错误");
            }
            e.put("password", req.getString("password"));
            return Backend.ok();
        });
        // printers: the print console of every printer is this server
        b.on(31, (req, be) -> {
            JSONObject reply = Backend.ok();
            reply.putAll(be.data.getJSONObject("printConfig"));
            JSONArray printer = new JSONArray(), array = new JSONArray();
            for (Object o : be.table("printers")) {
                JSONObject p = (JSONObject) o;
                printer.add(new JSONObject().fluentPut("printerName", p.getString("name")).fluentPut("printerIp", be.address()));
                array.add(new JSONObject().fluentPut("label", p.getString("name")).fluentPut("value", p.getIntValue("id")));
            }
            reply.put("printer", printer);
            reply.put("array", array);
            return reply;
        });
        b.on(80, (req, be) -> {
            JSONArray list = new JSONArray();
            for (JSONObject s : be.rows("printSettings", "employeeId", req.get("EI"))) {
                list.add(new JSONObject().fluentPut("ext1", s.getIntValue("printerType")).fluentPut("value", s.getIntValue("printerId")));
            }
            return Backend.ok().fluentPut("printerList", list);
        });
        b.on(79, (req, be) -> {
            JSONArray list = req.getJSONArray("printerList");
            for (Object o : list) {
                if (be.find("printers", "id", ((JSONObject) o).get("printerId")) == null) {
                    return Backend.error("打印机不存在");
                }
            }
            be.table("printSettings").removeAll(be.rows("printSettings", "employeeId", req.get("EI")));
            for (Object o : list) {
                JSONObject p = (JSONObject) o;
                be.table("printSettings").add(new JSONObject().fluentPut("employeeId", p.getIntValue("employeeId"))
                        .fluentPut("printerType", p.getIntValue("printerType")).fluentPut("printerId", p.getIntValue("printerId")));
            }
            return Backend.ok();
        });
    }
}
