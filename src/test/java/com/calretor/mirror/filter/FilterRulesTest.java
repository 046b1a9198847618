/*
 * Drives the filters directly on mock requests, with no server. codes sets StartDataUtil's static
 * settings and marks them initialised, so filters built afterwards leave them as they are.
 * servletLine runs the servlet filter around a handler that writes a body, then returns the model
 * the filter logged. All tests share those static settings, so each one sets what it needs first.
 */
package com.calretor.mirror.filter;

import static com.calretor.mirror.example.ExampleApplicationTest.lastLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.calretor.mirror.model.Param;
import com.calretor.mirror.util.StartDataUtil;
import com.netflix.zuul.context.RequestContext;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@ExtendWith(OutputCaptureExtension.class)
class FilterRulesTest {

    private static Param param(String statusName) {
        Param param = new Param();
        param.setStatusName(statusName);
        return param;
    }

    /**
     * Sets the shared settings, so that the filters built below copy none of theirs.
     */
    private static void codes(List<String> success, List<String> error) {
        StartDataUtil.setInit(true);
        StartDataUtil.setStatusName("code");
        StartDataUtil.setSuccessCodeList(success);
        StartDataUtil.setErrorCodeList(error);
    }

    /**
     * Runs the servlet filter over a handler that calls before, then writes body through the
     * writer; returns the logged model.
     */
    private static JSONObject servletLine(CapturedOutput output, String contentType, String body, FilterChain before)
            throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new MirrorBootBuriedPointFilter(param("code")).doFilter(new MockHttpServletRequest("GET", "/api/x"), response,
                (req, res) -> {
                    before.doFilter(req, res);
                    res.setContentType(contentType);
                    res.getWriter().write(body);
                });
        // The client still receives the body exactly as written, even though the filter read it to
        // find the code.
        assertEquals(body, response.getContentAsString());
        return lastLine(output, "MirrorBootBuriedPointFilter");
    }

    private static JSONObject json(CapturedOutput output, String body) throws Exception {
        return servletLine(output, "application/json", body, (req, res) -> { });
    }

    @Test
    void servletFilterSuccessAndErrorLists(CapturedOutput output) throws Exception {
        // 500 sits in both lists and comes out as an error, so the error list wins. 404 is in
        // neither list and, with a non-empty success list, counts as an error too. The numeric 200
        // is logged as the string "200".
        codes(Arrays.asList("200", "500"), Collections.singletonList("500"));
        JSONObject ok = json(output, "{\"code\":200}");
        assertEquals("200", ok.getString("respCode"));
        assertEquals(0, ok.getIntValue("error"));
        assertEquals(1, json(output, "{\"code\":\"500\"}").getIntValue("error"));
        assertEquals(1, json(output, "{\"code\":\"404\"}").getIntValue("error"));

        // With an empty success list, a code outside the error list, here 404, is not an error.
        codes(Collections.emptyList(), Collections.singletonList("500"));
        assertEquals(0, json(output, "{\"code\":\"404\"}").getIntValue("error"));
    }

    @Test
    void servletFilterFindsNoCodeOutsideJson(CapturedOutput output) throws Exception {
        codes(Collections.singletonList("200"), null);
        // The body holds a code, but a text/plain response is not searched for one, so respCode
        // stays null and error is 0.
        JSONObject text = servletLine(output, "text/plain", "{\"code\":\"200\"}", (req, res) -> { });
        assertNull(text.getString("respCode"));
        assertEquals(0, text.getIntValue("error"));
        // An object under code is neither String nor Number, and a non-JSON body fails to parse;
        // both leave respCode null.
        assertNull(json(output, "{\"code\":{\"v\":1}}").getString("respCode"));
        assertNull(json(output, "not json").getString("respCode"));
    }

    @Test
    void userMarkFromEachSetter(CapturedOutput output) throws Exception {
        // Each of the three setUserData forms reaches the model: with an HttpServletRequest, with
        // a plain ServletRequest, and with no argument, where the request comes from
        // RequestContextHolder.
        assertEquals("ann", servletLine(output, "application/json", "{}",
                (req, res) -> StartDataUtil.setUserData("ann", (HttpServletRequest) req)).getString("userMark"));
        assertEquals("bea", servletLine(output, "application/json", "{}",
                (req, res) -> StartDataUtil.setUserData("bea", req)).getString("userMark"));
        assertEquals("cid", servletLine(output, "application/json", "{}", (req, res) -> {
            RequestContextHolder.setRequestAttributes(
                    new ServletRequestAttributes((HttpServletRequest) req, (HttpServletResponse) res));
            StartDataUtil.setUserData("cid");
        }).getString("userMark"));
        // Drops the bound request so it does not leak into later tests on this thread.
        RequestContextHolder.resetRequestAttributes();

        // Runs the Zuul path by hand. userMark and fromSource are stored before the pre filter
        // runs, and they survive because the model already in the context is reused.
        RequestContext ctx = RequestContext.getCurrentContext();
        ctx.setRequest(new MockHttpServletRequest("GET", "/gw/orders"));
        StartDataUtil.setUserZuulData("dan");
        StartDataUtil.setFromSource("app");
        new StartMonitorFilter().run();
        // With no response body set, EndMonitorFilter reads the body from this stream.
        ctx.setResponseDataStream(new ByteArrayInputStream("{}".getBytes()));
        new EndMonitorFilter().run();
        // Clears the thread-local Zuul context for later tests.
        ctx.unset();
        JSONObject line = lastLine(output, "EndMonitorFilter");
        assertEquals("dan", line.getString("userMark"));
        assertEquals("app", line.getString("fromSource"));
        assertEquals("/gw/orders", line.getString("apiName"));
    }

    @Test
    void firstFilterWithParamDecides() {
        // The first filter built with a Param after the flag is cleared sets statusName; the
        // second filter's status is ignored.
        StartDataUtil.setInit(false);
        new StartMonitorFilter(param("code"));
        new MirrorBootBuriedPointFilter(param("status"));
        assertEquals("code", StartDataUtil.getStatusName());
    }
}
