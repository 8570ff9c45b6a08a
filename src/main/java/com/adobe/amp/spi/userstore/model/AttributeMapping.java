package com.adobe.amp.spi.userstore.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Maps the account and role fields the gateway knows, such as "username" or "rolename", to the
 * attribute names of a connector. Names are matched ignoring case. A connector's mapping file may
 * add further account attributes, which are fetched with the account.
 */
public class AttributeMapping {

    private static final String USER_NAME = "userName";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String EMAIL = "email";
    private static final String TELEPHONE = "telephone";
    private static final String MOBILE = "mobile";
    private static final String USER_ROLE = "userrole";
    private static final String ACCOUNT_ENABLED = "accountEnabled";
    private static final String LAST_LOGGED_IN_AT = "lastLoggedInAt";
    private static final String ROLE_NAME = "roleName";
    private static final String ROLE_DESCRIPTION = "roleDescription";
    private static final String ROLE_MEMBER = "roleMember";

    private static final List<String> GROUP_FIELDS = Arrays.asList(ROLE_NAME, ROLE_DESCRIPTION, ROLE_MEMBER);

    private final Map<String, String> mappings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public AttributeMapping() {
    }

    @JsonCreator
    public AttributeMapping(Map<String, String> mappings) {
        this.mappings.putAll(mappings);
    }

    public AttributeMapping(AttributeMapping mapping) {
        this(mapping.mappings);
    }

    @JsonValue
    Map<String, String> asMap() {
        return mappings;
    }

    /**
     * The connector attribute for a field; a field with no mapping is its own attribute name.
     */
    public String getMapping(String field) {
        String attribute = mappings.get(field);
        return attribute != null ? attribute : field;
    }

    /**
     * The connector attributes to fetch for an account.
     */
    @JsonIgnore
    public Set<String> getAccountMappings() {
        Set<String> attributes = new LinkedHashSet<>();
        mappings.forEach((field, attribute) -> {
            if (attribute != null && GROUP_FIELDS.stream().noneMatch(field::equalsIgnoreCase)) {
                attributes.add(attribute);
            }
        });
        return attributes;
    }

    /**
     * The connector attributes to fetch for a role, its members included.
     */
    @JsonIgnore
    public Set<String> getGroupMappings() {
        return getGroupMappings(false);
    }

    /**
     * With namesOnly, just the name and description, without the member list.
     */
    public Set<String> getGroupMappings(boolean namesOnly) {
        Set<String> attributes = new LinkedHashSet<>();
        for (String field : GROUP_FIELDS) {
            String attribute = mappings.get(field);
            if (attribute != null && !(namesOnly && ROLE_MEMBER.equals(field))) {
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    public String getUserName() {
        return mappings.get(USER_NAME);
    }

    public void setUserName(String attribute) {
        mappings.put(USER_NAME, attribute);
    }

    public String getFirstName() {
        return mappings.get(FIRST_NAME);
    }

    public void setFirstName(String attribute) {
        mappings.put(FIRST_NAME, attribute);
    }

    public String getLastName() {
        return mappings.get(LAST_NAME);
    }

    public void setLastName(String attribute) {
        mappings.put(LAST_NAME, attribute);
    }

    public String getEmail() {
        return mappings.get(EMAIL);
    }

    public void setEmail(String attribute) {
        mappings.put(EMAIL, attribute);
    }

    public String getTelephone() {
        return mappings.get(TELEPHONE);
    }

    public void setTelephone(String attribute) {
        mappings.put(TELEPHONE, attribute);
    }

    public String getMobile() {
        return mappings.get(MOBILE);
    }

    public void setMobile(String attribute) {
        mappings.put(MOBILE, attribute);
    }

    /**
     * The account attribute that lists the account's roles.
     */
    public String getUserrole() {
        return mappings.get(USER_ROLE);
    }

    public void setUserrole(String attribute) {
        mappings.put(USER_ROLE, attribute);
    }

    public String getAccountEnabled() {
        return mappings.get(ACCOUNT_ENABLED);
    }

    public void setAccountEnabled(String attribute) {
        mappings.put(ACCOUNT_ENABLED, attribute);
    }

    public String getLastLoggedInAt() {
        return mappings.get(LAST_LOGGED_IN_AT);
    }

    public void setLastLoggedInAt(String attribute) {
        mappings.put(LAST_LOGGED_IN_AT, attribute);
    }

    public String getRoleName() {
        return mappings.get(ROLE_NAME);
    }

    public void setRoleName(String attribute) {
        mappings.put(ROLE_NAME, attribute);
    }

    public String getRoleDescription() {
        return mappings.get(ROLE_DESCRIPTION);
    }

    public void setRoleDescription(String attribute) {
        mappings.put(ROLE_DESCRIPTION, attribute);
    }

    /**
     * The role attribute that lists the role's members.
     */
    public String getRoleMember() {
        return mappings.get(ROLE_MEMBER);
    }

    public void setRoleMember(String attribute) {
        mappings.put(ROLE_MEMBER, attribute);
    }
}
