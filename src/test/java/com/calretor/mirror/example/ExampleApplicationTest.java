/*
 * Starts the example app on a free port and sends real HTTP requests, both directly to /api and
 * through the /gw gateway. Each check reads the console captured by OutputCaptureExtension and
 * parses the last JSON line written by a given filter's logger, so the assertions see exactly what
 * was logged.
 */
package com.calretor.mirror.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.calretor.mirror.util.StartDataUtil;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.SocketUtils;

/**
 * The jobs, run through the example app as a user would.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ExtendWith(OutputCaptureExtension.class)
public class ExampleApplicationTest {

    /**
     * Chosen once when the class loads, before the context starts, and passed to server.port below
     * so the app listens on a known port under DEFINED_PORT.
     */
    static final int PORT = SocketUtils.findAvailableTcpPort();

    @Autowired
    TestRestTemplate rest;

    @DynamicPropertySource
    static void port(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> PORT);
    }

    @BeforeAll
    static void firstFilterInitialises() {
        // Clears the init flag before the context builds its filters. The first filter made with a
        // Param then sets the shared settings, even if an earlier test in the same JVM left them
        // set.
        StartDataUtil.setInit(false);
    }

    /**
     * The model that the named logger wrote last, or null.
     */
    public static JSONObject lastLine(CapturedOutput output, String logger) {
        // Keeps only the lines that name the logger, and reduce((a, b) -> b) leaves the last one;
        // no match gives null.
        String line = Arrays.stream(output.getOut().split("\n")).filter(l -> l.contains(logger))
                .reduce((a, b) -> b).orElse(null);
        // Cuts off the log prefix by starting at the first '{', which is where the model's JSON
        // begins.
        return line == null ? null : JSONObject.parseObject(line.substring(line.indexOf('{')));
    }

    private String get(String path, String header, String value) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(header, value);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    @Test
    void servletFilterLogsTheRequest(CapturedOutput output) {
        String body = get("/api/orders?code=200&user=alice", "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
        // The code parameter comes back as a JSON string, the kind the filter accepts as a
        // response code.
        assertEquals("{\"code\":\"200\",\"echo\":null}", body);
        JSONObject line = lastLine(output, "MirrorBootBuriedPointFilter");
        assertEquals("/api/orders", line.getString("apiName"));
        assertEquals("200", line.getString("respCode"));
        assertEquals(0, line.getIntValue("error"));
        assertEquals("alice", line.getString("userMark"));
        // The Windows User-Agent sent above is what yields fromSource Windows.
        assertEquals("Windows", line.getString("fromSource"));
        assertEquals(0, line.getIntValue("isLogin"));
        assertEquals(200, line.getIntValue("responseStatusCode"));
        assertNotNull(line.getString("requestDatetime"));
        assertNotNull(line.getString("responseDatetime"));
        assertNotNull(line.getLong("responseTime"));

        // The /login path matches the login URL, so isLogin becomes 1 for this request.
        rest.getForObject("/api/login?code=200", String.class);
        assertEquals(1, lastLine(output, "MirrorBootBuriedPointFilter").getIntValue("isLogin"));
    }

    @Test
    void uncoveredPathIsServedButNotLogged(CapturedOutput output) {
        assertEquals("{\"code\":\"200\",\"echo\":null}", rest.getForObject("/api/health?code=200", String.class));
        assertEquals("{\"code\":\"200\",\"echo\":null}", rest.getForObject("/gw/health?code=200", String.class));
        // Neither /api/health nor its gateway twin /gw/health is logged, yet both return the
        // endpoint's body.
        assertFalse(output.getOut().contains("MirrorBootBuriedPointFilter"));
        assertFalse(output.getOut().contains("EndMonitorFilter"));
    }

    @Test
    void postedBodyAndFormReachTheEndpoint() {
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        assertEquals("{\"code\":null,\"echo\":\"{\\\"a\\\":1}\"}",
                rest.postForObject("/api/echo", new HttpEntity<>("{\"a\":1}", json), String.class));
        HttpHeaders form = new HttpHeaders();
        form.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        assertEquals("{\"code\":null,\"echo\":\"hi there\"}",
                rest.postForObject("/api/echo", new HttpEntity<>("msg=hi+there", form), String.class));
    }

    @Test
    void gatewayLogsThroughPreAndPostFilters(CapturedOutput output) {
        assertEquals("{\"code\":\"500\",\"echo\":null}", rest.getForObject("/gw/orders?code=500", String.class));
        JSONObject line = lastLine(output, "EndMonitorFilter");
        assertEquals("/gw/orders", line.getString("apiName"));
        assertEquals("500", line.getString("respCode"));
        // Body code 500 is in the error list, so error is 1 while the HTTP status stays 200.
        assertEquals(1, line.getIntValue("error"));
        assertEquals(200, line.getIntValue("responseStatusCode"));
        // The gateway forwards to /api/orders, which the servlet filter logs under its own path.
        assertEquals("/api/orders", lastLine(output, "MirrorBootBuriedPointFilter").getString("apiName"));

        // Counts EndMonitorFilter mentions by splitting the output. The count is the same after a
        // request with the mirrorClient header, which shows that request was not logged.
        int lines = output.getOut().split("EndMonitorFilter").length;
        get("/gw/orders?code=200", "mirrorClient", "1");
        assertEquals(lines, output.getOut().split("EndMonitorFilter").length);
    }
}
