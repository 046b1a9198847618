package com.calretor.mirror.filter;

import com.alibaba.fastjson.JSON;
import com.calretor.mirror.model.MirrorApiModel;
import com.calretor.mirror.util.RequestContextLogUtil;
import com.calretor.mirror.util.StartDataUtil;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

/**
 * Zuul post filter that completes the model StartMonitorFilter began and logs it, just before
 * Zuul's own response filter (order 1000) sends the proxied body on.
 */
public class EndMonitorFilter extends ZuulFilter {

    private static Logger logger = LoggerFactory.getLogger(EndMonitorFilter.class);

    @Override
    public String filterType() {
        return "post";
    }

    @Override
    public int filterOrder() {
        return 999;
    }

    /**
     * Uncovered requests and those from a mirror client are not logged.
     */
    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        return !ctx.getBoolean(RequestContextLogUtil.IS_UNCOVER) && !ctx.getBoolean(RequestContextLogUtil.IS_MIRROR_CLIENT);
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        try {
            long end = System.currentTimeMillis();
            long start = (Long) ctx.get(RequestContextLogUtil.START_TIME);
            String body = ctx.getResponseBody();
            if (body == null && ctx.getResponseDataStream() != null) {
                // The stream is read once, so the client gets the same bytes from a new one.
                byte[] content = StreamUtils.copyToByteArray(ctx.getResponseDataStream());
                ctx.setResponseDataStream(new ByteArrayInputStream(content));
                body = new String(content, StandardCharsets.UTF_8);
            }
            // As in the servlet filter, a top-level String or Number under statusName is the code.
            String code = null;
            try {
                Object codeObj = JSON.parseObject(body).get(StartDataUtil.getStatusName());
                if (codeObj instanceof String || codeObj instanceof Number) {
                    code = String.valueOf(codeObj);
                }
            } catch (Exception ignored) {
            }
            MirrorApiModel mirrorApiModel = StartDataUtil.getMirrorLogModel(ctx);
            mirrorApiModel.setResponseDatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end));
            mirrorApiModel.setResponseTime(end - start);
            mirrorApiModel.setResponseStatusCode(ctx.getResponseStatusCode());
            mirrorApiModel.setRespCode(code);
            mirrorApiModel.setError(StartDataUtil.isErrorCode(code));
            logger.info(mirrorApiModel.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
