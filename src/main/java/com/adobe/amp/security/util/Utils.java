package com.adobe.amp.security.util;

import com.adobe.amp.oauth2.OAuth2Client;
import com.adobe.amp.oauth2.auth.OAuth2ScopeAuthorizer;
import com.adobe.amp.spi.userstore.model.UserRole;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.utils.ExceptionUtils;
import org.apache.cxf.jaxrs.utils.JAXRSUtils;
import org.apache.cxf.rs.security.oauth2.common.Client;
import org.apache.cxf.rs.security.oauth2.common.OAuthError;
import org.apache.cxf.rs.security.oauth2.common.OAuthPermission;
import org.identityconnectors.common.CollectionUtil;

/**
 * 
 * This class contains utility methods related to security related functionality.
 *
 */
public final class Utils {

    /** Userstore bundles directory name*/
    private static final String USERSTORE_BUNDLES = "userstorebundles";

    /** List of confidential grant types. */
    public static final List<String> confidetialGrantTypes = Collections.unmodifiableList(
            Arrays.asList("client_credentials",
                    "authorization_code",
                    "refresh_token"));

    /** List of refresh grant types. */
    public static final List<String> refreshTokenGrantTypes = Collections.unmodifiableList(
            Arrays.asList("authorization_code",
                    "password"));

    /**
     * Get the user store id for the given client.
     * 
     * @param client The OAuth2Client instance.
     * @return The client specific store name.
     */
    public static String getStoreId(Client client) {
        // Null when the client has no properties map or no "storename" entry.
        Map<String, String> properties = client.getProperties();
        if (properties != null) {
            return properties.get("storename");
        }
        return null;
    }

    /**
     * Convert scopes to permission list.
     * 
     * @param client The OAuth2Client instance.
     * @param requestedScopes The list of request scopes.
     * @return The permission list corresponding to given scopes.
     */
    public static List<OAuthPermission> convertScopesToPermissions(Client client, List<String> requestedScopes) {
        // The client must be an OAuth2Client, or this throws ClassCastException.
        OAuth2Client oAuthClient = (OAuth2Client) client;

        // Null or empty scopes yield the immutable empty list, so callers must not add to it.
        if (requestedScopes != null && !requestedScopes.isEmpty()) {
            List<OAuthPermission> permissions = new LinkedList<OAuthPermission>();
            OAuth2ScopeAuthorizer scopeAuthorizer = oAuthClient.getScopeAuthorizer();

            for (String scope : requestedScopes) {
                OAuthPermission perm = new OAuthPermission(scope, scopeAuthorizer.getScopeDescription(scope));
                permissions.add(perm);
            }
            return permissions;
        }

        return Collections.emptyList();
    }

    /**
     * Convert the given list of permissions to scopes. 
     * 
     * @param permissions The list of permissions.
     * @return The scopes related to given permissions.
     */
    public static List<String> convertPermissionsToScopes(List<OAuthPermission> permissions) {
        // Null maps to null and an empty list maps to a new empty list.
        if (permissions != null) {
            List<String> scopes = new LinkedList<String>();
            for (OAuthPermission permission : permissions) {
                scopes.add(permission.getPermission());
            }
            return scopes;
        }
        return null;
    }

    /**
     * Check whether object is blank or not.
     * @param input input string
     * @return true if string is null or blank else false.
     */
    public static boolean isBlank(String input) {
        // Whitespace-only input counts as blank.
        if (input == null || input.trim().equals("")) {
            return true;
        }

        return false;
    }

    /**
     *  
     * Method to join elements of a iterable into a single string by given separator.
     * 
     * @param iterator The iterable elements to be joined.
     * @param separator Separator..
     * @return The joined string from the all elements of the given iterable.
     */
    public static String join(Iterable<String> iterator, String separator) {
        if (iterator != null) {
            return join(iterator.iterator(), separator);
        }
        return null;
    }

    /**
     * Method to join elements of a iterator into a single string by given separator.
     * 
     * @param iterator The iterator elements to be joined.
     * @param separator Separator..
     * @return The joined string from the all elements of the given iterator.
     */
    public static String join(Iterator<String> iterator, String separator) {
        // handle null, zero and one elements before building a buffer
        if (iterator == null) {
            return null;
        }
        if (!iterator.hasNext()) {
            return "";
        }
        if (separator == null) {
            separator = "";
        }

        // With a single element it is returned as is, even if null. Null elements add nothing but
        // keep their separators: "a", null, "b" joined by "," gives "a,,b".
        String first = iterator.next();
        if (!iterator.hasNext()) {
            return first;
        }

        // two or more elements
        StringBuilder builder = new StringBuilder();
        if (first != null) {
            builder.append(first);
        }

        while (iterator.hasNext()) {
            builder.append(separator);
            String str = iterator.next();
            if (str != null) {
                builder.append(str);
            }
        }
        return builder.toString();
    }

    /**
     * Convert the set to list.
     * 
     * @param set The set instance to be converted.
     * @return The list instance.
     */
    public static List<String> convert(Set<String> set) {
        if (set != null) {
            return new ArrayList<String>(set);
        }
        return null;
    }

    /**
     * Move elements from set to list.
     * 
     * @param set The source set.
     * @return List instance containing elements from set.
     */
    public static List<String> move(Set<String> set) {
        // Empties the source set, which must support removal through its iterator. List order
        // follows the set's iteration order.
        Iterator<String> itr = set.iterator();
        List<String> list = new LinkedList<String>();
        while (itr.hasNext()) {
            list.add(itr.next());
            itr.remove();
        }

        return list;
    }

    /**
     * Report the given error as web application exception. 
     * 
     * @param error The error instance.
     */
    public static void reportError(OAuthError error) {
        // Always throws, answering with 401 and the error as the entity.
        Response.ResponseBuilder rb = JAXRSUtils.toResponseBuilder(401);
        throw ExceptionUtils.toNotAuthorizedException(null, rb.entity(error).build());
    }

    /**
     * Validate whether refresh token supported for the given grant type. 
     * 
     * @param grantType The grant type.
     * @return Return true if refresh token supported for the given grant type (otherwise false).
     */
    public static boolean isRefreshSupportedGrantType(String grantType) {
        return refreshTokenGrantTypes.contains(grantType);
    }

    /**
     * Build a case insensitive treemap out of the passed in properties.
     * 
     * @param props the properties to build the treemap with
     */
    public static Map<String, String> newCaseInsensitveMap(Properties props) {
        // Keys that differ only in case collapse to one entry, and which value survives depends on
        // the Properties iteration order. Non-String keys or values throw ClassCastException.
        Map<String, String> rv = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            rv.put((String) entry.getKey(), (String) entry.getValue());
        }
        return rv;
    }

    /**
     * Returns a {@link Map} from the passed in properties file.
     * 
     * @param propsFile the properties file
     * 
     * @return a Map instance built up of the properties
     */
    public static Map<String, String> toMap(File propsFile) {
        Properties props = loadProperties(propsFile);
        if (props != null) {
            // An unreadable or missing file yields an empty map, not null.
            return CollectionUtil.newMap(props);
        }
        return Collections.emptyMap();
    }

    /**
     * Loads properties from a file.
     * 
     * @param propsFile the file to load the props from
     * 
     * @return a {@link Properties} instance or null if there is a problem loading the file
     */
    public static Properties loadProperties(File propsFile) {
        Properties props = new Properties();
        // The stream is closed on both paths. Any IOException yields null.
        try (FileInputStream in = new FileInputStream(propsFile)) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        return props;
    }

    /**
     * Extract list of role ids from the list of roles.
     * 
     * @param roles The roles.
     * @return The id of roles.
     */
    public static List<String> getRoleIds(List<UserRole> roles) {
        // roles must be non-null.
        return roles.stream().map(role -> role.getUniqueId()).collect(Collectors.toList());
    }

    /**
     * Find disjoint elements between two lists.
     * 
     * @param list1 List 1.
     * @param list2 List 2.
     * @return List of elements which are exist in only one of the list.
     */
    public static List<String> disjoint(List<String> list1, List<String> list2) {
        // Symmetric difference, with elements only in list2 first and then those only in list1.
        // Duplicates are kept. list1 [a, b] and list2 [b, c] give [c, a].
        List<String> disjoint = new LinkedList<String>();
        for (String s : list2) {
            if (!(list1.contains(s))) {
                disjoint.add(s);
            }
        }
        for (String s : list1) {
            if (!(list2.contains(s))) {
                disjoint.add(s);
            }
        }
        return disjoint;
    }

    /**
     * Verify whether given time is expired or not.
     * @param issuedAt The time of issue.
     * @param milliseconds The time duration in milliseconds.
     * @return If expired returns true (otherwise false).
     */
    public static boolean isExpired(long issuedAt, long milliseconds) {
        // Reaching expireAt exactly counts as expired: issuedAt 1000 plus 500 ms is expired at
        // 1500.
        long expireAt = issuedAt + milliseconds;
        long now = System.currentTimeMillis();
        if (expireAt > now) {
            // Not expired
            return false;
        }

        // Expired
        return true;
    }

    /**
     * Gets amp home directory.
     * 
     * @return the amp home directory
     */
    public static String getAMPHomeDirectory() {
        // Throws when apim.home is unset or blank. A trailing separator is added so derived paths
        // can be appended directly: "/opt/amp" gives bundles at "/opt/amp/lib/userstorebundles/".
        String ampHome = System.getProperty("apim.home");
        if (ampHome == null || ampHome.trim().equals("")) {
            throw new RuntimeException("AMP home was not set");
        }
        if (!ampHome.endsWith(File.separator)) {
            ampHome = ampHome + File.separator;
        }

        return ampHome;
    }

    /**
     * Gets the directory containing the user store bundles.
     * 
     * @return the bundles directory
     */
    public static String getBundlesDirectory() {
        return getAMPHomeDirectory() + "lib" + File.separator + USERSTORE_BUNDLES + File.separator;
    }

    /**
     * Gets the configuration directory.
     * 
     * @return the configuration directory
     */
    public static String getConfDirectory() {
        return getAMPHomeDirectory() + "conf" + File.separator;
    }

    /**
     * Gets the metadata backup directory.
     * 
     * @return the metadata backup directory
     */
    public static String getMetadataBackupDirectory() {
        return getAMPHomeDirectory() + "conf" + File.separator + "metadata" + File.separator;
    }
}
