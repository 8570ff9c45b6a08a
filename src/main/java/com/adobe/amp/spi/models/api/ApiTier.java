/*
 * Extends the per-resource rate tier with a throttle quota, its unit and soft-limit percentages,
 * and compares two tiers to tell whether their limits differ. The throttle unit string is mapped
 * to a numeric code when it is set, and the exceed and notify thresholds are derived from
 * throttleLimit as percentages and cached on first read. The name is held in a field of its own,
 * so ApiResourceTier's name field stays unset and its getName is replaced, which is what
 * ApiOperation.setTiers indexes by.
 */
package com.adobe.amp.spi.models.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiTier extends ApiResourceTier {

    /**
     * Shadows the private name in ApiResourceTier; the overriding getName and setName use only
     * this field.
     */
    private String name;
    private boolean approvalRequired;

    private long throttleLimit;
    private String throttleLimitUnit = "DAY";

    /**
     * Defaults to HARD; the limit calculations below compute their values whatever this holds.
     */
    private String limitType = "HARD";
    private int exceedLimit;
    private int notifyLimit;

    /**
     * 1 until setThrottleLimitUnit sees week (2) or month (3); any other unit leaves the previous
     * code in place, and the default DAY keeps 1.
     */
    @JsonIgnore
    protected int THROTTLE_TIME_UNIT = 1;
    /**
     * -1 marks the value as not yet computed; getThrottleExceedFinalLimit fills it on its first
     * call and nothing resets it.
     */
    @JsonIgnore
    private long softFinalExceedLimit = -1;
    @JsonIgnore
    private long softFinalNotifyLimit = -1;

    /**
     * @return the throttleLimit
     */
    public long getThrottleLimit() {
        return throttleLimit;
    }

    /**
     * @param throttleLimit the throttleLimit to set
     */
    public void setThrottleLimit(long throttleLimit) {
        this.throttleLimit = throttleLimit;
    }

    /**
     * @return the throttleLimitUnit
     */
    public String getThrottleLimitUnit() {
        return throttleLimitUnit;
    }

    /**
     * @param throttleLimitUnit the throttleLimitUnit to set
     */
    public void setThrottleLimitUnit(String throttleLimitUnit) {
        // A null unit falls back to MONTH, so the stored unit is never null after this call and
        // the code becomes 3.
        if( null == throttleLimitUnit ){
            throttleLimitUnit = "MONTH";
        }

        this.throttleLimitUnit = throttleLimitUnit;
        // 1 = default unit, 2 = week, 3 = month
        if(throttleLimitUnit.toLowerCase().equals("week")) {
            THROTTLE_TIME_UNIT = 2;
        } else if(throttleLimitUnit.toLowerCase().equals("month")) {
            THROTTLE_TIME_UNIT = 3;
        }
        this.throttleLimitUnit = throttleLimitUnit;
    }

    @JsonIgnore
    public int getThrottleLimitTimeUnit() {
        return THROTTLE_TIME_UNIT;
    }

    @JsonIgnore
    public long getThrottleExceedFinalLimit(){
        if( softFinalExceedLimit < 0 ){
            // Adds exceedLimit percent to the quota using long arithmetic that truncates:
            // throttleLimit 1000 and exceedLimit 20 give 1000*120/100 = 1200. Set throttleLimit
            // and exceedLimit before the first call, since later changes do not recompute the
            // cached value.
            softFinalExceedLimit = throttleLimit*(100+exceedLimit)/((long)100);
        }
        return softFinalExceedLimit;
    }

    @JsonIgnore
    public long getThrottleExceedNotifyLimit(){
        if( softFinalNotifyLimit < 0 ){

            // Takes notifyLimit percent of the quota, rounding down: 1000 at 80 gives 800, and 15
            // at 50 gives 750/100 = 7; it is cached the same way as the exceed limit.
            softFinalNotifyLimit = (throttleLimit*notifyLimit)/((long)100);
        }
        return softFinalNotifyLimit;
    }

    public String getLimitType() {
        return limitType;
    }

    public void setLimitType(final String limitType) {
        this.limitType = limitType;
    }

    public int getExceedLimit() {
        return exceedLimit;
    }

    public void setExceedLimit(final int exceedLimit) {
        this.exceedLimit = exceedLimit;
    }

    public int getNotifyLimit() {
        return notifyLimit;
    }

    public void setNotifyLimit(final int notifyLimit) {
        this.notifyLimit = notifyLimit;
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the approvalRequired
     */
    public boolean isApprovalRequired() {
        return approvalRequired;
    }

    /**
     * @param approvalRequired the approvalRequired to set
     */
    public void setApprovalRequired(boolean approvalRequired) {
        this.approvalRequired = approvalRequired;
    }

    @Override
    public String toString() {
        return "ApiTier [name=" + name + ", approvalRequired=" + approvalRequired
                + ", throttleLimit=" + throttleLimit + ", throttleLimitUnit=" + throttleLimitUnit
                + ", limitType=" + limitType + ", exceedLimit=" + exceedLimit + ", notifyLimit="
                + notifyLimit + ", THROTTLE_TIME_UNIT=" + THROTTLE_TIME_UNIT
                + ", softFinalExceedLimit=" + softFinalExceedLimit + ", softFinalNotifyLimit="
                + softFinalNotifyLimit + "]";
    }
    
    public boolean hasRateLimitOrThrottleLimitChanged(final ApiTier newApiTier){
        // Short-circuits, so the rate check runs only when the throttle values match.
        return hasThrottleLimitChanged(newApiTier)||hasRateLimitChanged(newApiTier);
    }

    public boolean hasThrottleLimitChanged(final ApiTier newApiTier) {
        // A missing new tier counts as a change.
        if(newApiTier == null){
            return true;
        }
        if(newApiTier.getThrottleLimit() != getThrottleLimit()){
            return true;
        }
        // Units are compared with case-sensitive equals, so MONTH and month count as different
        // even though both map to code 3.
        if(!newApiTier.getThrottleLimitUnit().equals(getThrottleLimitUnit())){
            return true;
        }
        return false;
    }

    public boolean hasRateLimitChanged(final ApiTier newApiTier) {
        if(newApiTier == null){
            return true;
        }
        if(newApiTier.getRateLimit() != getRateLimit()){
            return true;
        }
        // Compares the unit strings exactly; the TIME_UNIT codes are not compared.
        if(!newApiTier.getRateLimitUnit().equals(getRateLimitUnit())){
            return true;
        }
        return false;
    }
}
