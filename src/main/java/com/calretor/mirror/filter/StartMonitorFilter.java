/*
 * Zuul pre-filter that runs for every request at order 99 and classifies it before routing. It
 * reads the mirrorClient header and checks the servlet path against the login and excluded URL
 * lists held in StartDataUtil. It then hands the three flags and the current RequestContext to
 * RequestContextLogUtil.setMirrorApiRequestTime. The Param constructor fills those shared lists
 * once, using the same flag as the servlet filter.
 */
package com.calretor.mirror.filter;

import com.calretor.mirror.model.Param;
import com.calretor.mirror.util.RequestContextLogUtil;
import com.calretor.mirror.util.StartDataUtil;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;

public class StartMonitorFilter extends ZuulFilter {

    private static Logger logger = LoggerFactory.getLogger(StartMonitorFilter.class);


    /**
     * Each call constructs a fresh EndMonitorFilter; nothing else in this class uses it.
     */
    @Bean
    public EndMonitorFilter endMonitorFilter() {
        return new EndMonitorFilter();
    }

    /**
     * Leaves StartDataUtil untouched, so path matching depends on settings loaded by some other
     * Param constructor; with none loaded, both path flags stay false.
     */
    public StartMonitorFilter() {
    }

    public StartMonitorFilter(Param param) {
        init(param);
    }

    private void init(Param param) {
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
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        return 99;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public Object run() {


        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        String mirrorClient = request.getHeader("mirrorClient");
        boolean isMirrorClient = false;
        // Only the exact header value "1" counts; a missing header or any other value leaves the
        // flag false.
        if ("1".equals(mirrorClient)) {
            isMirrorClient = true;
        }

        // This matches on the servlet path, while the servlet filter matches on the full URI; both
        // use substring containment.
        String servletPath = request.getServletPath();
        boolean isLogin = false;
        if (StartDataUtil.getLoginurl() != null) {
            for (String url : StartDataUtil.getLoginurl()) {
                if (servletPath.contains(url)) {
                    isLogin = true;
                    break;
                }
            }
        }
        boolean isUncover = false;
        if (StartDataUtil.getUncoverUrl() != null) {
            for (String url : StartDataUtil.getUncoverUrl()) {
                if (servletPath.contains(url)) {
                    isUncover = true;
                }
            }
        }

        // Excluded requests are not skipped here; the flag is only passed along with the others.
        RequestContextLogUtil.setMirrorApiRequestTime(ctx, request, isLogin, isUncover, isMirrorClient);
        return null;
    }
}
