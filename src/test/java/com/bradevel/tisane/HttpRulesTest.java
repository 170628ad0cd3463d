/*
 * Pins down two response-handling rules of the networking utilities. The first is the order in
 * which HttpCallback.end dispatches to success, returned and complete. The second is that
 * HttpResultCheck.hasErrorMsg finds an error text in fastjson, Gson and org.json objects under
 * either errorMsg or errMsg and shows it as the last message.
 */
package com.bradevel.tisane;

import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpResultCheck;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HttpRulesTest extends AppTestBase {

    /**
     * Logs each callback it receives in order, so a whole sequence can be compared as one string.
     * No error hook is overridden, so the failing case is checked through the message it shows.
     */
    private static class Recorder extends HttpCallback {
        final List<String> steps = new ArrayList<>();

        @Override
        public void success(String result) {
            steps.add("success " + result);
        }

        @Override
        public void returned() {
            steps.add("returned");
        }

        @Override
        public void complete() {
            steps.add("complete");
        }
    }

    /**
     * An exception stops success, while a null result without one still reaches success as null;
     * returned and complete follow in all three cases.
     */
    @Test
    public void endCallsSuccessOrErrorThenReturnedAndComplete() {
        Recorder reply = new Recorder();
        reply.end("{}", null, null);
        assertEquals("[success {}, returned, complete]", reply.steps.toString());

        Recorder offline = new Recorder();
        offline.end(null, null, "网络连接不可用");
        assertEquals("[success null, returned, complete]", offline.steps.toString());

        Recorder failed = new Recorder();
        failed.end(null, new IOException("refused"), "网络连接异常，请重试");
        assertEquals("[returned, complete]", failed.steps.toString());
        assertEquals("网络连接异常，请重试", lastMessage());
    }

    /**
     * Empty objects of each JSON library report no error, and an object carrying either key
     * returns true and shows its text. The flag is false in every call but the org.json one, and
     * the outcome is the same.
     */
    @Test
    public void errorTextIsFoundUnderEitherKey() throws Exception {
        assertFalse(HttpResultCheck.hasErrorMsg(new com.alibaba.fastjson.JSONObject(), false));
        assertFalse(HttpResultCheck.hasErrorMsg(new JsonObject(), false));
        assertFalse(HttpResultCheck.hasErrorMsg(new org.json.JSONObject(), false));

        assertTrue(HttpResultCheck.hasErrorMsg(com.alibaba.fastjson.JSON.parseObject("{\"errorMsg\":\"处方不存在\"}"), false));
        assertEquals("处方不存在", lastMessage());
        JsonObject gson = new JsonObject();
        gson.addProperty("errMsg", "桶已绑定");
        assertTrue(HttpResultCheck.hasErrorMsg(gson, false));
        assertEquals("桶已绑定", lastMessage());
        assertTrue(HttpResultCheck.hasErrorMsg(new org.json.JSONObject("{\"errMsg\":\"机器不存在\",\"SF\":\"0\"}"), true));
        assertEquals("机器不存在", lastMessage());
    }
}
