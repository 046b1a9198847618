/*
 * Mutable holder of monitoring settings that the filter constructors copy into StartDataUtil. It
 * holds the JSON field that names the business status, the success and error code lists, and the
 * login and excluded URL fragments. Lists can be built entry by entry with the add methods or
 * replaced whole with the setters.
 */
package com.calretor.mirror.model;

import java.util.ArrayList;
import java.util.List;

public class Param {
    String statusName;
    List<String> successCodeList;
    List<String> errorCodeList;
    List<String> loginUrl;
    List<String> uncoverUrl;

    /**
     * Creates the list on the first call even when the argument is null or empty and is then
     * skipped. An empty success list makes StartDataUtil.isErrorCode report every code as an
     * error, whereas a null list does not.
     */
    public void addSuccessCode(String successCode) {
        if (successCodeList == null) {
            successCodeList = new ArrayList<>();
        }
        if (successCode != null && !"".equals(successCode)) {
            successCodeList.add(successCode);
        }
    }

    public void addErrorCode(String errorCode) {
        if (errorCodeList == null) {
            errorCodeList = new ArrayList<>();
        }
        if (errorCode != null && !"".equals(errorCode)) {
            errorCodeList.add(errorCode);
        }
    }

    public void addLoginUrl(String loginUrlStr) {
        if (loginUrl == null) {
            loginUrl = new ArrayList<>();
        }
        if (loginUrlStr != null && !"".equals(loginUrlStr)) {
            loginUrl.add(loginUrlStr);
        }
    }

    public void addUncoverUrl(String uncoverUrlStr) {
        if (uncoverUrl == null) {
            uncoverUrl = new ArrayList<>();
        }
        if (uncoverUrlStr != null && !"".equals(uncoverUrlStr)) {
            uncoverUrl.add(uncoverUrlStr);
        }
    }


    /**
     * Getters hand out the stored list itself, and StartDataUtil keeps that reference. Add calls
     * made after a filter is built therefore change what it matches, provided the list already
     * existed.
     */
    public List<String> getUncoverUrl() {
        return uncoverUrl;
    }

    public void setUncoverUrl(List<String> uncoverUrl) {
        this.uncoverUrl = uncoverUrl;
    }

    public List<String> getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(List<String> loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public List<String> getSuccessCodeList() {
        return successCodeList;
    }

    public void setSuccessCodeList(List<String> successCodeList) {
        this.successCodeList = successCodeList;
    }

    public List<String> getErrorCodeList() {
        return errorCodeList;
    }

    public void setErrorCodeList(List<String> errorCodeList) {
        this.errorCodeList = errorCodeList;
    }
}
