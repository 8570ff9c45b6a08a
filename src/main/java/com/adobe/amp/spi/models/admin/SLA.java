package com.adobe.amp.spi.models.admin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A service-level plan the admin offers, which a publisher copies into an API's tiers: a rate
 * limit per minute, a throttle limit per month, and the percentages at which subscribers are
 * notified and stopped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SLA {

    private String name;
    private boolean approvalRequired;
    private long rateLimit;
    private long throttleLimit;
    private int notifyLimit;
    private int exceedLimit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isApprovalRequired() {
        return approvalRequired;
    }

    public void setApprovalRequired(boolean approvalRequired) {
        this.approvalRequired = approvalRequired;
    }

    public long getRateLimit() {
        return rateLimit;
    }

    public void setRateLimit(long rateLimit) {
        this.rateLimit = rateLimit;
    }

    public long getThrottleLimit() {
        return throttleLimit;
    }

    public void setThrottleLimit(long throttleLimit) {
        this.throttleLimit = throttleLimit;
    }

    public int getNotifyLimit() {
        return notifyLimit;
    }

    public void setNotifyLimit(int notifyLimit) {
        this.notifyLimit = notifyLimit;
    }

    public int getExceedLimit() {
        return exceedLimit;
    }

    public void setExceedLimit(int exceedLimit) {
        this.exceedLimit = exceedLimit;
    }
}
