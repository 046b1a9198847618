/*
 * Checks StartDataUtil's static rules directly: how isErrorCode weighs the two code lists, and how
 * getApiName takes the path from a URL.
 */
package com.calretor.mirror.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class StartDataUtilTest {

    @Test
    void isErrorCode() {
        StartDataUtil.setSuccessCodeList(Arrays.asList("200", "500"));
        StartDataUtil.setErrorCodeList(Collections.singletonList("500"));
        assertEquals(0, StartDataUtil.isErrorCode("200"));
        assertEquals(1, StartDataUtil.isErrorCode("500"));
        assertEquals(1, StartDataUtil.isErrorCode("404"));

        // With no success list, 500 is still an error through the error list; once the error list
        // is also null, 500 gives 0.
        StartDataUtil.setSuccessCodeList(null);
        assertEquals(1, StartDataUtil.isErrorCode("500"));
        StartDataUtil.setErrorCodeList(null);
        assertEquals(0, StartDataUtil.isErrorCode("500"));
    }

    @Test
    void getApiName() {
        assertEquals("/gw/orders", StartDataUtil.getApiName("http://localhost:8080/gw/orders"));
        // A URL with no path and a null URL both give an empty name.
        assertEquals("", StartDataUtil.getApiName("http://localhost:8080"));
        assertEquals("", StartDataUtil.getApiName(null));
    }
}
