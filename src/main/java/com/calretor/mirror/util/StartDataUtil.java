/*
 * Process-wide static settings and helpers shared by the servlet filter and the Zuul filters. The
 * isInit flag lets only the first filter constructor load a Param, and every reader sees the same
 * lists afterwards. The setUserData overloads store a user mark where each stack can later read
 * it: an exchange or request attribute, or a response header. setUserZuulData and setFromSource
 * instead update the MirrorApiModel kept in the Zuul RequestContext under "mirrorLogModel". The
 * remaining helpers match paths, score response codes and cut the path out of a full URL.
 */
package com.calretor.mirror.util;

import com.calretor.mirror.model.MirrorApiModel;
import com.netflix.zuul.context.RequestContext;

import java.util.List;
import java.util.Objects;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.server.ServerWebExchange;

public class StartDataUtil {

    /**
     * Set to true before the lists are copied; isInit/setInit and isIsInit/setIsInit are two
     * accessor pairs for this one flag.
     */
    private static boolean isInit = false;

    private static List<String> loginUrl;

    private static String statusName;

    private static List<String> successCodeList;

    private static List<String> errorCodeList;

    private static List<String> uncoverUrl;

    /**
     * The same key is used for request attributes, exchange attributes and the response header.
     */
    public final static String USER_MARK = "userMark";

    /**
     * 非zuul使用此方法保存业务信息
     *
     * @param userMark
     */
    public static void setUserData(String userMark, ServerWebExchange exchange) {
        exchange.getAttributes().put(USER_MARK, userMark);
    }

    public static void setUserData(String userMark, HttpServletRequest request) {
        request.setAttribute(USER_MARK, userMark);
    }

    public static void setUserData(String userMark, ServletRequest request) {
        request.setAttribute(USER_MARK, userMark);
    }

    /**
     * Reads the response that Spring's RequestContextHolder has bound to the current thread, so it
     * works only inside such a bound request. The servlet filter reads this header before falling
     * back to the request attribute.
     */
    public static void setUserData(String userMark) {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletResponse response = servletRequestAttributes.getResponse();
        response.setHeader(USER_MARK, userMark);
    }

    /**
     * zuul使用此方法保存业务信息
     *
     * @param userMark
     */
    public static void setUserZuulData(String userMark) {
        RequestContext context = RequestContext.getCurrentContext();
        // The model fetched may be a fresh one when the context has none, so it is stored back to
        // make the change persist.
        MirrorApiModel mirrorApiModel = getMirrorLogModel(context);
        mirrorApiModel.setUserMark(userMark);
        context.set("mirrorLogModel", mirrorApiModel);
    }

    /**
     * 设置来源
     *
     * @param fromSource
     */
    public static void setFromSource(String fromSource) {
        RequestContext context = RequestContext.getCurrentContext();
        MirrorApiModel mirrorApiModel = getMirrorLogModel(context);
        mirrorApiModel.setFromSource(fromSource);
        context.set("mirrorLogModel", mirrorApiModel);
    }

    public static MirrorApiModel getMirrorLogModel(RequestContext context) {
        MirrorApiModel mirrorApiModel =
                (MirrorApiModel) context.get("mirrorLogModel");
        // Returns a new model that is not stored when none exists, so callers must put it into the
        // context themselves.
        if (mirrorApiModel == null) {
            return new MirrorApiModel();
        } else {
            return mirrorApiModel;
        }
    }


    public static List<String> getLoginurl() {
        return loginUrl;
    }

    public static void setLoginurl(List<String> loginUrl) {
        StartDataUtil.loginUrl = loginUrl;
    }

    public static boolean isInit() {
        return isInit;
    }

    public static void setInit(boolean init) {
        isInit = init;
    }

    public static boolean isIsInit() {
        return isInit;
    }

    public static void setIsInit(boolean isInit) {
        StartDataUtil.isInit = isInit;
    }

    public static String getStatusName() {
        return statusName;
    }

    public static void setStatusName(String statusName) {
        StartDataUtil.statusName = statusName;
    }

    public static List<String> getSuccessCodeList() {
        return successCodeList;
    }

    public static void setSuccessCodeList(List<String> successCodeList) {
        StartDataUtil.successCodeList = successCodeList;
    }

    public static List<String> getErrorCodeList() {
        return errorCodeList;
    }

    public static void setErrorCodeList(List<String> errorCodeList) {
        StartDataUtil.errorCodeList = errorCodeList;
    }

    public static List<String> getUncoverUrl() {
        return uncoverUrl;
    }

    public static void setUncoverUrl(List<String> uncoverUrl) {
        StartDataUtil.uncoverUrl = uncoverUrl;
    }

    /**
     * Returns 1 at the first configured fragment contained in the path, and 0 when none matches or
     * no list is loaded. Example: with list ["/login"], path "/user/login" gives 1.
     */
    public static int isLogin(String servletPath) {
        if (StartDataUtil.getLoginurl() != null) {
            for (String url : StartDataUtil.getLoginurl()) {
                if (servletPath.contains(url)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * True when any excluded fragment is a substring of the path; false when no list is loaded.
     */
    public static boolean isUncoverUrl(String servletPath) {
        if (StartDataUtil.getUncoverUrl() != null) {
            for (String url : StartDataUtil.getUncoverUrl()) {
                if (servletPath.contains(url)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When a success list exists, any code not in it is an error, even if the error list does not
     * contain it. An empty success list marks every code as an error, unlike the servlet filter,
     * which leaves error at 0 then. A null respCode never matches and so is an error whenever a
     * success list exists. The error list decides only for codes the success list accepts, or when
     * there is no success list.
     */
    public static int isErrorCode(String respCode) {
        //判断success
        if (null != StartDataUtil.getSuccessCodeList()) {
            long count = StartDataUtil.getSuccessCodeList().stream().filter(s -> s.equals(respCode)).count();
            if (count == 0) {
                return 1;
            }
        }

        //判断error
        if (null != StartDataUtil.getErrorCodeList()) {
            // Example: with the success list null and the error list ["500"], respCode "500" gives
            // 1 and "200" gives 0.
            long count = StartDataUtil.getErrorCodeList().stream().filter(s -> s.equals(respCode)).count();
            if (count > 0) {
                return 1;
            }
        }
        return 0;
    }

    public static String getApiName(String requestUrl) {
        if(Objects.isNull(requestUrl)){
            return "";
        }
        try {
            return requestUrl.substring(requestUrl.indexOf("/", requestUrl.indexOf("://") + 3));
        }catch (Exception e){
            return "";
        }
    }
}
