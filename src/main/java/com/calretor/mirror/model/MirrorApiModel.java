/*
 * Carries the data of one monitored request. The filters fill it through setters, and toString
 * turns the whole object into the single JSON line they log; setting a field twice keeps the later
 * value.
 */
package com.calretor.mirror.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * One monitored request, logged as a single JSON line by toString(). Datetimes are
 * yyyy-MM-dd HH:mm:ss, responseTime is in ms, error and isLogin are 0 or 1.
 */
public class MirrorApiModel {

    /**
     * Field-based fastjson config. The class has no getters, so a getter-based serializer would
     * find no properties; this config reads the fields directly instead. One instance is shared by
     * every model.
     */
    private static final SerializeConfig FIELDS = new SerializeConfig(true);

    private String fromSource;
    private String requestDatetime;
    private String responseDatetime;
    /**
     * HTTP status of the response, kept apart from respCode, which comes from the body, so a body
     * code of 500 can sit beside a status of 200.
     */
    private Integer responseStatusCode;
    private String apiName;
    private Long responseTime;
    private String respCode;
    private Integer error;
    private String userMark;
    private Integer isLogin;

    public void setFromSource(String fromSource) {
        this.fromSource = fromSource;
    }

    public void setRequestDatetime(String requestDatetime) {
        this.requestDatetime = requestDatetime;
    }

    public void setResponseDatetime(String responseDatetime) {
        this.responseDatetime = responseDatetime;
    }

    public void setResponseStatusCode(Integer responseStatusCode) {
        this.responseStatusCode = responseStatusCode;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setResponseTime(Long responseTime) {
        this.responseTime = responseTime;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setError(Integer error) {
        this.error = error;
    }

    public void setUserMark(String userMark) {
        this.userMark = userMark;
    }

    public void setIsLogin(Integer isLogin) {
        this.isLogin = isLogin;
    }

    /**
     * Every field, null ones included.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this, FIELDS, SerializerFeature.WriteMapNullValue);
    }
}
