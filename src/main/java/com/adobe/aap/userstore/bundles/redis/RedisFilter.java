/*
 * Holds what a translated search asks for: an attribute name, an exact value, a prefix, or a value
 * to look up in relation sets. Setters ignore null, so and() keeps each of the left side's values
 * unless the right side supplies one.
 */
package com.adobe.aap.userstore.bundles.redis;

public class RedisFilter {

    /**
     * Set by the translator only for the two relation key attributes.
     */
    private String redisValueForScan;
    private String attrName;
    private String startsWith;
    private String equals;


    // Non-null values of the right expression take precedence over this one's.
    public RedisFilter and(RedisFilter rightExpression) {
        // Example: left {attrName=__NAME__, startsWith="a"} and right {equals="x"} give
        // {attrName=__NAME__, startsWith="a", equals="x"}.
        RedisFilter filter = new RedisFilter();
        filter.setRedisValueForScan(redisValueForScan);
        filter.setRedisValueForScan(rightExpression.getRedisValueForScan());

        filter.setAttrName(attrName);
        filter.setAttrName(rightExpression.getAttrName());

        filter.setStartsWith(startsWith);
        filter.setStartsWith(rightExpression.startsWith);

        filter.setEquals(equals);
        filter.setEquals(rightExpression.equals);
        return filter;
    }


    // OR is not supported; only the left expression is kept.
    public RedisFilter or(RedisFilter rightExpression) {
        return this;
    }

    public RedisFilter() {
    }

    public String getRedisValueForScan() {
        return redisValueForScan;
    }

    /**
     * Because null is ignored, a value once set can never be cleared again.
     */
    public void setRedisValueForScan(String redisValueForScan) {
        if (redisValueForScan != null) {
            this.redisValueForScan = redisValueForScan;
        }
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        if (attrName != null) {
            this.attrName = attrName;
        }
    }

    public String getStartsWith() {
        return startsWith;
    }

    public void setStartsWith(String startsWith) {
        if (startsWith != null) {
            this.startsWith = startsWith;
        }
    }

    public String getEquals() {
        return equals;
    }

    public void setEquals(String equals) {
        if (equals != null) {
            this.equals = equals;
        }
    }
}
