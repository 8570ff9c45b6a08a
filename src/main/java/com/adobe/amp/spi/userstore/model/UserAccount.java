package com.adobe.amp.spi.userstore.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * User Model Will have user details with list of user roles
 *
 */
@XmlRootElement(name = "userInfo")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAccount {
    public UserAccount() {
        super();
    }

    /**
     * Left out of XML output by JAXB.
     */
    @XmlTransient
    private String uniqueId;

    /**
     * User name.
     */
    private String userName;
    /**
     * First name .
     */
    private String firstName;
    /**
     * Last name.
     */
    private String lastName;

    /**
     * User email id.
     */
    private String email;
    /**
     * Password.
     */
    private String password;
    /**
     * Telephone.
     */
    private String telephone;
    /**
     * Mobile.
     */
    private String mobile;

    /**
     * Account enabled.
     */
    private boolean accountEnabled;

    /**
     * Created at.
     */
    private String createdAt;

    /**
     * Last logged in at.
     */
    private String lastLoggedInAt;
    /**
     * AdditionalAttributes.
     */
    private Map<String, String> attributes = new HashMap<>();

    @XmlTransient
    @JsonIgnore
    private List<UserRole> userRoles;

    private List<String> roles;
    /**
     * organizationName.
     */
    private String organizationName = "default";

    /**
     * Gets the organization name.
     *
     * @return the organization name
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Sets the organization name.
     *
     * @param organigationName the new organization name
     */
    public void setOrganizationName(String organigationName) {
        // Accepts null, which replaces the "default" value; with NON_NULL the key is then left out
        // of JSON.
        this.organizationName = organigationName;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param firstName the firstName to set
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param lastName the lastName to set
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Gets the password.
     *
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password.
     *
     * @param password the new password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the telephone.
     *
     * @return the telephone
     */
    public String getTelephone() {
        return telephone;
    }

    /**
     * Sets the telephone.
     *
     * @param telephone the new telephone
     */
    public void setTelephone(String telephone) {
        // Null or blank input is ignored and the previous value is kept, so this setter can never
        // clear the field; for example, "  " leaves it unchanged.
        if (telephone != null && telephone.trim().length() > 0) {
            this.telephone = telephone;
        }
    }

    /**
     * Gets the mobile.
     *
     * @return the mobile
     */
    public String getMobile() {
        return mobile;
    }

    /**
     * Sets the mobile.
     *
     * @param mobile the new mobile
     */
    public void setMobile(String mobile) {
        // Same rule as setTelephone: null or blank input keeps the current mobile.
        if (mobile != null && mobile.trim().length() > 0) {
            this.mobile = mobile;
        }
    }

    /**
     * get rolesList.
     *
     * @return list of roles
     */
    @JsonIgnore
    public List<UserRole> getRolesList() {
        return this.userRoles;
    }

    /**
     * set rolesList.
     *
     * @param roles the list
     */
    public void setRolesList(List<UserRole> roles) {
        this.userRoles = roles;
    }

    /**
     * Fills roles lazily from the unique ids of userRoles on the first call and caches them, so a
     * later setRolesList is not reflected until setRoles(null) clears the cache. If userRoles is
     * null, roles stays null and is derived again on the next call. Example: userRoles with ids
     * "r1" and "r2" gives ["r1", "r2"].
     */
    public List<String> getRoles() {
        if (roles == null) {
            roles = _getRoles();
        }
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    private List<String> _getRoles() {
        if (this.userRoles != null) {
            return this.userRoles.stream().map(role -> role.getUniqueId()).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * A primitive, so it is always written to JSON even under NON_NULL, as false unless set.
     */
    public boolean getAccountEnabled() {
        return accountEnabled;
    }

    public void setAccountEnabled(boolean accountEnabled) {
        this.accountEnabled = accountEnabled;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * To get AdditionalAttributes.
     *
     * @return additionalAttributes
     */
    public Map<String, String> getAttribtues() {
        // Under Jackson's default accessor naming, the JSON key follows this getter as
        // "attribtues", while JAXB field access names the XML element "attributes".
        return attributes;
    }

    /**
     * To set AdditionalAttributes.
     *
     * @param attribtues - the additionalAttributes
     */
    public void setAttribtues(Map<String, String> attribtues) {
        // Accepts null, which replaces the initial empty map, so getAttribtues can then return
        // null.
        this.attributes = attribtues;
    }

    /**
     * @return the createdAt
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * @param createdAt the createdAt to set
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return the lastLoggedInAt
     */
    public String getLastLoggedInAt() {
        return lastLoggedInAt;
    }

    /**
     * @param lastLoggedInAt the lastLoggedInAt to set
     */
    public void setLastLoggedInAt(String lastLoggedInAt) {
        this.lastLoggedInAt = lastLoggedInAt;
    }

    /**
     * Clone.
     *
     * @return the user model
     */
    @Override
    public UserAccount clone() {
        // Shallow copy: userRoles, roles and attributes are shared with the original, so changing
        // them through either object affects both. password is not copied and stays null in the
        // clone.
        UserAccount clone = new UserAccount();
        clone.userName = userName;
        clone.uniqueId = uniqueId;
        clone.firstName = firstName;
        clone.lastName = lastName;
        clone.accountEnabled = accountEnabled;
        clone.email = email;
        clone.mobile = mobile;
        clone.telephone = telephone;
        clone.organizationName = organizationName;
        clone.createdAt = createdAt;
        clone.lastLoggedInAt = lastLoggedInAt;
        clone.userRoles = userRoles;
        clone.roles = roles;
        clone.attributes = attributes;
        return clone;
    }

    @Override
    public String toString() {
        return "UserAccount [uniqueId=" + uniqueId + ", userName=" + userName + ", firstName=" + firstName
                + ", lastName=" + lastName + ", email=" + email + ", password=" + (password != null ? "****" : null) + ", telephone=" + telephone
                + ", mobile=" + mobile + ", accountEnabled=" + accountEnabled + ", createdAt=" + createdAt
                + ", lastLoggedInAt=" + lastLoggedInAt + ", attributes=" + attributes + ", roles=" + roles
                + ", organizationName=" + organizationName + "]";
    }
}
