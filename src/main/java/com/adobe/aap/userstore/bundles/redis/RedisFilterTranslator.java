/*
 * Maps framework filters onto RedisFilter. Equality becomes attribute name plus exact value.
 * Starts-with and contains-all on the two relation key attributes become a value to scan in
 * relation sets. Starts-with on any other attribute becomes a prefix on Name. Negated filters, and
 * anything else it cannot express, return null, meaning that expression has no native form.
 */
package com.adobe.aap.userstore.bundles.redis;

import java.util.List;

import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.ContainsAllValuesFilter;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.StartsWithFilter;
import org.identityconnectors.framework.common.objects.filter.StringFilter;

public class RedisFilterTranslator extends AbstractFilterTranslator<RedisFilter> {

    private RedisConfiguration config;

    public RedisFilterTranslator(RedisConfiguration config) {
        this.config = config;
    }


    @Override
    public RedisFilter createContainsAllValuesExpression(ContainsAllValuesFilter filter, boolean not) {
        // Negation is not supported.
        if (not) {
            return null;
        }
        return createContainsAllValuesFilter(filter, not);
    }

    private RedisFilter createContainsAllValuesFilter(ContainsAllValuesFilter filter, boolean not) {
        String searchAttrName = filter.getAttribute().getName();
        // Only the two relation key attributes are handled: the first value is cast to String and
        // used as the scan value; any other attribute gives null.
        if (searchAttrName.equals(config.getAccountRoleKeyAttribute()) || searchAttrName.equals(config.getRoleAccountKeyAttribute())) {
            RedisFilter redisFilter = new RedisFilter();
            redisFilter.setRedisValueForScan((String) filter.getAttribute().getValue().get(0));
            redisFilter.setAttrName(searchAttrName);
            return redisFilter;
        }
        return null;
    }

    @Override
    public RedisFilter createAndExpression(RedisFilter leftExpression, RedisFilter rightExpression) {
        // Values from the right side override the left through RedisFilter.and.
        return leftExpression.and(rightExpression);
    }

    @Override
    public RedisFilter createOrExpression(RedisFilter leftExpression, RedisFilter rightExpression) {
        // Returning null lets the base class run each side as its own query.
        return null;
    }

    @Override
    protected RedisFilter createStartsWithExpression(StartsWithFilter filter, boolean not) {
        if (not) {
            return null;
        }
        return getFilter(filter.getAttribute().getName(), filter.getValue(), filter);
    }

    @Override
    protected RedisFilter createEqualsExpression(EqualsFilter filter, boolean not) {
        // Negated filters or empty value lists give null; only the first value is kept and cast to
        // String.
        List<Object> value = filter.getAttribute().getValue();
        if (!not && value != null && value.size() > 0) {
            RedisFilter redisFilter = new RedisFilter();
            redisFilter.setAttrName(filter.getAttribute().getName());
            redisFilter.setEquals((String) value.get(0));
            return redisFilter;
        }
        return null;
    }


    /**
     * Any attribute other than the relation keys is searched on Name. Example: startsWith email
     * "jo" becomes attrName=__NAME__, startsWith="jo".
     */
    private RedisFilter getFilter(String attrName, String value, StringFilter filter) {
        if (attrName.equals(config.getAccountRoleKeyAttribute()) || attrName.equals(config.getRoleAccountKeyAttribute())) {
            RedisFilter redisFilter = new RedisFilter();
            redisFilter.setRedisValueForScan(value);
            redisFilter.setAttrName(attrName);
            return redisFilter;
        }
        RedisFilter redisFilter = new RedisFilter();
        redisFilter.setAttrName(Name.NAME);
        fillRedisFilter(value, filter, redisFilter);
        return redisFilter;
    }

    private void fillRedisFilter(String value, StringFilter filter, RedisFilter redisFilter) {

        // A blank or whitespace-only prefix leaves startsWith null, so the filter carries only the
        // Name attribute.
        if (value != null && !value.trim().isEmpty()) {
            if (filter instanceof StartsWithFilter) {
                redisFilter.setStartsWith(value);
            }
        }
    }
}
