/*
 * REST endpoints under organization let administrators create, read, update and delete
 * organizations and list a subscriber's applications. Organization records go to the resource
 * configuration service, while each organization's admin user lives in that organization's own
 * portal user store. Creation writes the record first and the user second, and deletes the
 * organization again if the user cannot be added. Creation and update clone the incoming bean
 * before clearing its user account, so the record is stored without the account while the clone
 * still carries it. The class-level role is administrator, widened to orgadmin only for reading
 * one organization.
 */
package com.adobe.amp.services.admin;

import com.adobe.amp.AbstractRestService;
import com.adobe.amp.spi.MsgDTO;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.adobe.amp.spi.multitenancy.bean.Organization;
import com.adobe.amp.spi.multitenancy.exception.MultiTenancyException;
import com.adobe.amp.spi.portal.OrganizationService;
import com.adobe.amp.spi.security.RolesAllowed;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.adobe.amp.spi.userstore.model.UserAccount;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("organization")
@RolesAllowed("administrator")
public class OrganizationServiceImpl extends AbstractRestService implements OrganizationService {
    /**
     * Accepts names of one or more characters containing no backslash, slash, space or other
     * whitespace, asterisk, question mark, double quote, angle bracket, comma or pipe. For example
     * "acme-east" matches, while "acme east" and "a,b" are rejected with 400. matches() requires
     * the whole name to fit, not just a part of it.
     */
    Pattern pattern = Pattern.compile("[^\\\\ /*?\"<>,\\s|]+");

    @Override
    public Response addNewOrganization(Organization organization) throws UserAccountException {
        Organization clonedOrganization = null;
        String organizationName = organization.getOrganizationName();
        Matcher matcher = pattern.matcher(organizationName);
        if (!matcher.matches()){
            return Response.status(Response.Status.BAD_REQUEST).
                    entity(MsgDTO.getMsgDto(Messages.getString("PortalUserServiceImpl.31"))).build();
        }
        try {
            try {
                // The clone keeps the user account that is cleared below, so the account is still
                // available after the organization record has been stored.
                clonedOrganization = (Organization) organization.clone();
            } catch (CloneNotSupportedException ignoreOnClone){

            }
            // The record stores only the admin user's name; the account object is removed so it is
            // not persisted with the organization.
            organization.setUserName(organization.getUserAccount().getUserName());
            organization.setUserAccount(null);
            getResourceConfigService().addNewOrganization(organization);
        } catch (MultiTenancyException e) {
            // The HTTP status comes from the exception's own status mapping, so the client sees
            // whatever status the multitenancy layer assigned.
            return Response.status(MultiTenancyException.getStatusMapping().get(
                    e.getStatus())).entity(MsgDTO.getMsgDto(e.getMessage())).build();
        }

        // The admin account is tied to the new organization before it is created in that
        // organization's user store.
        UserAccount userAccount = clonedOrganization.getUserAccount();
        organization.setUserName(userAccount.getUserName());
        userAccount.setOrganizationName(organization.getOrganizationName());
        try {
            addOrganizationInternalUser(organization.getOrganizationName(), userAccount);
        } catch (UserAccountException e) {
            // Rolls back the organization created above when its admin user cannot be added, so no
            // organization is left without that user.
            deleteOrganization(organization.getOrganizationName());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(MsgDTO.getMsgDto(e.getMessage())).build();
        }

        return Response.ok().entity(MsgDTO.getMsgDto(Messages
                .getString("PortalUserServiceImpl.26"))).build();
    }

    @Override
    public Response getOrganizations() {
        try {
            return Response.ok().entity(getResourceConfigService().getOrganizations()).build();
        } catch (MultiTenancyException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(MsgDTO.getMsgDto(e.getMessage())).build();
        }
    }

    @Override
    @RolesAllowed({"orgadmin", "administrator"})
    public Response getOrganization(String organizationName) {
        // Callers from the default organization may read any organization. Others pass only when
        // isUserAllowed accepts the requested name; everyone else gets 403.
        if (!MultitenancyConstants.isDefaultOrganization(getUserOrganization()) && !isUserAllowed(organizationName)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            Organization organization = getResourceConfigService().getOrganization(organizationName);
            if (organization == null) {
                return Response.status(Response.Status.BAD_REQUEST).
                        entity(MsgDTO.getMsgDto(Messages.getString("PortalUserServiceImpl.30"))).build();
            }
            // The admin account is looked up by the stored user name in the organization's own
            // user store. If that lookup fails, the organization is still returned, just without a
            // user account.
            PortalUserStore portalUserStore = getSecurityService().getPortalUserStore(organization.getOrganizationName());

            try {
                PortalUserAccount user = (PortalUserAccount) portalUserStore.getUser(organization.getUserName());
                organization.setUserAccount(user);
            } catch (UserAccountException e) {

            }
            return Response.ok().entity(organization).build();
        } catch (MultiTenancyException e) {
            return Response.status(MultiTenancyException.getStatusMapping().get(e.getStatus()))
                    .entity(MsgDTO.getMsgDto(e.getMessage())).build();
        }
    }

    @Override
    public Response updateOrganization(Organization organization) {
        Organization clonedOrganization = null;
        try {
            try {
                clonedOrganization = (Organization) organization.clone();
            } catch (CloneNotSupportedException ignoreOnClone) {

            }
            // Same pattern as creation: the record is saved without the account, and the account
            // held by the clone is updated separately in the user store, but only when one was
            // sent.
            organization.setUserAccount(null);
            getResourceConfigService().updateOrganization(organization);
            PortalUserStore portalUserStore = getSecurityService().getPortalUserStore(organization.getOrganizationName());
            PortalUserAccount userAccount = clonedOrganization.getUserAccount();
            if (userAccount != null) {
                try {
                    portalUserStore.updateUser(userAccount);
                } catch (UserAccountException e) {
                    // The organization record has already been updated at this point, so a 500
                    // here means only the user change failed.
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(MsgDTO.getMsgDto(e.getMessage())).build();
                }
            }
            return Response.ok().entity(MsgDTO.getMsgDto(Messages.getString("PortalUserServiceImpl.27"))).build();
        } catch (MultiTenancyException e) {
            return Response.status(MultiTenancyException.getStatusMapping().get(e.getStatus())).entity(MsgDTO.getMsgDto(e.getMessage())).build();
        }
    }

    @Override
    public Response deleteOrganization(String organizationName) throws UserAccountException {
        try {
            // Hard delete is the default. Any property value other than true (case ignored), for
            // example false, switches to disabling the organization instead.
            boolean isDeleteOrganization = Boolean.parseBoolean(System.getProperty("deleteOrganization","true"));
            if(isDeleteOrganization){
                // After the organization record is removed, each user in its store is removed both
                // from the resource configuration and from the store itself.
                getResourceConfigService().deleteOrganization(organizationName);
                PortalUserStore portalUserStore = getSecurityService().getPortalUserStore(organizationName);
                List<PortalUserAccount> allUsers = portalUserStore.getAllUsers();
                for (PortalUserAccount userAccount : allUsers) {
                    getResourceConfigService().deleteUser(organizationName, userAccount.getUserName());
                    portalUserStore.deleteUser(userAccount.getUserName());
                }
            }else {
                Organization organization = getResourceConfigService().getOrganization(organizationName);
                if (organization != null){
                    // Soft delete keeps the record, marks it disabled and writes it back; an
                    // unknown name yields 400.
                    organization.setDisabled(true);
                }else {
                    return Response.status(Response.Status.BAD_REQUEST).
                            entity(MsgDTO.getMsgDto(Messages.getString("PortalUserServiceImpl.30"))).build();
                }
                getResourceConfigService().updateOrganization(organization);
            }

            return Response.ok().entity(MsgDTO.getMsgDto(Messages.getString("PortalUserServiceImpl.28"))).build();
        } catch (MultiTenancyException e) {
            return Response.status(MultiTenancyException.getStatusMapping().get(e.getStatus()))
                    .entity(MsgDTO.getMsgDto(e.getMessage())).build();
        }
    }


    @Override
    public Response getApplications(String organization,String username) {
        // Only callers allowed for the named organization get the subscriber's application list;
        // others get 403.
        if (isUserAllowed(organization)) {
            List<ApiUserApplication> apps = getResourceConfigService().getAllApplicationsForSubscriber(organization,username);
            return Response.ok(apps).build();
        }else {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

    /**
     * Enables the account, adds it to the organization's user store, then registers the user name
     * with the resource configuration under the account's organization name, which the caller has
     * set to the same organization. Returns the user name reported by the store.
     */
    private String addOrganizationInternalUser(String organization , UserAccount account) throws UserAccountException {
        account.setAccountEnabled(true);
        String userName = getSecurityService().getPortalUserStore(organization).addUser(account);
        getResourceConfigService().addUser(account.getOrganizationName(), account.getUserName());
        return userName;
    }
}
