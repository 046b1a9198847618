/*
 * Wraps each servlet request and response so that one API call can be timed and summarized in a
 * single log line without a gateway. The constructor copies a Param into the shared static
 * settings of StartDataUtil once. doFilter reads those settings to flag login and excluded paths,
 * then runs the downstream chain. After the chain returns, it copies the buffered response body to
 * the real response, pulls a status field out of JSON bodies and scores it against the success and
 * error code lists. The assembled MirrorApiModel is written through logger.info.
 */
package com.calretor.mirror.filter;

import com.alibaba.fastjson.JSONObject;
import com.calretor.mirror.model.MirrorApiModel;
import com.calretor.mirror.model.Param;
import com.calretor.mirror.util.BufferedServletRequestWrapper;
import com.calretor.mirror.util.ResponseWrapper;
import com.calretor.mirror.util.StartDataUtil;
import com.calretor.mirror.util.UserAgentUtils;

import cz.mallat.uasparser.UserAgentInfo;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 未使用网关的情况获取相应的行为信息
 */
public class MirrorBootBuriedPointFilter implements Filter {

    Logger logger = LoggerFactory.getLogger(MirrorBootBuriedPointFilter.class);

    /**
     * SimpleDateFormat is not thread-safe, so each request thread keeps its own instance, and both
     * timestamps are formatted with it.
     */
    private static ThreadLocal<DateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Only the first filter constructed fills the settings, whether it is this class or
     * StartMonitorFilter, because both check the same flag; a later Param is ignored. Login URLs
     * are copied only when present, while the other four values are copied even when null, which
     * switches their checks off.
     */
    public MirrorBootBuriedPointFilter(Param param) {
        if (!StartDataUtil.isInit()) {
            StartDataUtil.setInit(true);
            if (param.getLoginUrl() != null) {
                StartDataUtil.setLoginurl(param.getLoginUrl());
            }
            StartDataUtil.setStatusName(param.getStatusName());
            StartDataUtil.setSuccessCodeList(param.getSuccessCodeList());
            StartDataUtil.setErrorCodeList(param.getErrorCodeList());
            StartDataUtil.setUncoverUrl(param.getUncoverUrl());
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Matching is by substring on the full request URI, so a configured entry "/login" also
        // marks "/api/login/sms".
        String uri = request.getRequestURI();
        boolean isLogin = false;
        if (StartDataUtil.getLoginurl() != null) {
            for (String url : StartDataUtil.getLoginurl()) {
                if (uri.contains(url)) {
                    isLogin = true;
                    break;
                }
            }
        }
        boolean isUncover = false;
        if (StartDataUtil.getUncoverUrl() != null) {
            for (String url : StartDataUtil.getUncoverUrl()) {
                if (uri.contains(url)) {
                    isUncover = true;
                }
            }
        }
        //是否不采集
        if (isUncover) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        MirrorApiModel mirrorApiModel = new MirrorApiModel();
        // The start time is taken before wrapping, so body buffering counts toward responseTime.
        Long start = System.currentTimeMillis();
        //统计请求参数，直接从流中读出来就不能做后续的转发
        request = new BufferedServletRequestWrapper(request);
        String userAgent = request.getHeader("User-Agent");
        // Only the OS family of the user agent is kept; if parsing yields nothing, fromSource
        // stays unset.
        if (!StringUtils.isEmpty(userAgent)) {
            UserAgentInfo userAgentInfo = UserAgentUtils.getUserAgentInfo(userAgent);
            if (null != userAgentInfo) {
                mirrorApiModel.setFromSource(userAgentInfo.getOsFamily());
            }
        }

        // The chain writes into this wrapper, so the status, headers and body bytes can be read
        // from it after the chain returns.
        ResponseWrapper wrapperResponse = new ResponseWrapper(response);
        filterChain.doFilter(request, wrapperResponse);
        // Everything after the chain sits in this try, so a failure while building the log line is
        // printed and swallowed instead of reaching the caller.
        try {
            Long end = System.currentTimeMillis();
            Map<String, String> headerMap = new HashMap<>();
            Enumeration<String> headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                String header = request.getHeader(headerName);
                headerMap.put(headerName, header);
            }
            String outBody = "";
            int status = wrapperResponse.getStatus();
            boolean isJson = false;
            String code = null;
            Integer error = 0;
            // The user mark is read from the response header that StartDataUtil.setUserData(String)
            // sets during the downstream call, else from the request attribute that its request
            // forms set.
            String userMark = wrapperResponse.getHeader(StartDataUtil.USER_MARK);
            if (userMark == null) {
                userMark = (String) request.getAttribute(StartDataUtil.USER_MARK);
            }
            String contentType = wrapperResponse.getContentType();
            byte[] content = wrapperResponse.getContent();
            // The bytes held by the wrapper are copied to the original response before any
            // parsing, whether or not the body is JSON.
            response.getOutputStream().write(content);
            if (Objects.nonNull(contentType) && contentType.contains("json")) {
                isJson = true;
                if (content.length > 0) {
                    outBody = new String(content, "UTF-8");
                }
            }
            JSONObject resultMap = null;
            // Empty or non-JSON bodies may fail to parse; the exception is dropped and resultMap
            // stays null, which skips code scoring.
            try {
                resultMap = JSONObject.parseObject(outBody);
            } catch (Exception ignored) {
            }
            if (isJson && Objects.nonNull(resultMap)) {
                Map map = resultMap.toJavaObject(Map.class);
                // Example: with statusName "code" and body {"code":200}, the Number branch gives
                // code "200"; a boolean or nested object leaves code null and error 0.
                Object codeObj = map.get(StartDataUtil.getStatusName());
                if (codeObj != null) {
                    if (codeObj instanceof String) {
                        code = (String) codeObj;
                    } else if (codeObj instanceof Number) {
                        code = String.valueOf(codeObj);
                    }
                }
                if (code != null) {
                    // Net effect of the loop: error ends at 0 if code equals any success entry and
                    // at 1 otherwise, because a later match resets it to 0 before breaking; an
                    // empty list leaves it at 0. With successes ["0"] and code "200", error
                    // becomes 1.
                    if (StartDataUtil.getSuccessCodeList() != null) {
                        for (String succCode : StartDataUtil.getSuccessCodeList()) {
                            if (succCode != null && succCode.equals(code)) {
                                error = 0;
                                break;
                            }
                            error = 1;
                        }
                    }
                    // The error list is consulted only when the success check did not already mark
                    // an error; it yields 1 on a match and 0 otherwise.
                    if (error != 1) {
                        if (StartDataUtil.getErrorCodeList() != null) {
                            for (String errorCode : StartDataUtil.getErrorCodeList()) {
                                if (errorCode != null && errorCode.equals(code)) {
                                    error = 1;
                                    break;
                                }
                                error = 0;
                            }
                        }
                    }
                }
            }
            mirrorApiModel.setRequestDatetime(df.get().format(start));
            mirrorApiModel.setResponseDatetime(df.get().format(end));
            mirrorApiModel.setResponseStatusCode(status);
            mirrorApiModel.setApiName(uri);
            // responseTime is wall-clock milliseconds across request wrapping and the whole
            // downstream chain.
            mirrorApiModel.setResponseTime(end - start);
            mirrorApiModel.setRespCode(code);
            mirrorApiModel.setError(error);
            mirrorApiModel.setUserMark(userMark);
            mirrorApiModel.setIsLogin(isLogin ? 1 : 0);
            logger.info(mirrorApiModel.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
    }


}
