package com.calretor.mirror.util;

import com.calretor.mirror.model.MirrorApiModel;
import com.netflix.zuul.context.RequestContext;

import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the gateway's request-start data in the Zuul request context for EndMonitorFilter.
 */
public class RequestContextLogUtil {

    public static final String START_TIME = "mirrorStartTime";

    public static final String IS_UNCOVER = "isUncover";

    public static final String IS_MIRROR_CLIENT = "isMirrorClient";

    /**
     * The model is taken from the context, so a userMark or fromSource stored earlier stays.
     */
    public static void setMirrorApiRequestTime(RequestContext ctx, HttpServletRequest request,
                                               boolean isLogin, boolean isUncover, boolean isMirrorClient) {
        MirrorApiModel mirrorApiModel = StartDataUtil.getMirrorLogModel(ctx);
        long start = System.currentTimeMillis();
        mirrorApiModel.setRequestDatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start));
        mirrorApiModel.setApiName(StartDataUtil.getApiName(request.getRequestURL().toString()));
        mirrorApiModel.setIsLogin(isLogin ? 1 : 0);
        ctx.set("mirrorLogModel", mirrorApiModel);
        ctx.set(START_TIME, start);
        ctx.set(IS_UNCOVER, isUncover);
        ctx.set(IS_MIRROR_CLIENT, isMirrorClient);
    }
}
