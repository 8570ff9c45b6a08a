package com.adobe.pms.alerts;

import com.adobe.pms.bean.Notification;
import com.adobe.pms.dao.AlertsDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.service.exception.Messages;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for PMT alert Notification related operations.
 * <ul>
 *   <li> Common static Methods among all the fetcher's are placed in this class. </li>
 * </ul>
 */

public class PMTAlertNotificationUtil {
	
	static Logger logger = LogManager.getLogger(PMTAlertNotificationUtil.class);
	
	/**
	 * The method fetches the notification and updates the doc with failure 
	 * @param notf instance of notification that needs to be updated
	 * @param message {@link String} The message of alerts.
	 * @param messageKey {@link String} with message 
	 * @param type type of notification method to be added to elasticsearch doc
	 */
    public static void updateNotificationWithFailure(Notification notf, String message, String messageKey, NotificationType type) {
        // A null notification or message makes this a no-op with no write. Action names match the
        // enum name ignoring case. If actions exist but none matches, the notification is still
        // written back unchanged. The stored message has the form "<text for messageKey>:<message>
        // <CHECK_LOGS text>".
        if (notf != null && message != null) {
            // Without actions the loop below would have nothing to mark, so an entry named after
            // the type is added first.
            if (notf.getActions() == null) {
                addAction(notf, type);
            }
            
            for (Map<String, String> temp : notf.getActions()) {
                String name = temp.get("name");
                if (name != null && name.equalsIgnoreCase(type.name())) {
             			temp.put("success", "false");
             			temp.put("message",Messages.getString(messageKey) + ":" + message + " " + Messages.getString("CHECK_LOGS.message"));  
                }
            }
            updateNotificationInDataSource(notf);
        }
    }
    
    /**
     * The method fetches the notification and updates the doc with failure 
     * @param flagNameToBeUpdated name of flag to be updated
     * @param notf List of {@link Notification} instances
     * @param message {@link String} The message of alerts.
     * @param messageKey {@link String} key values for notifications
     * @param type type of notification method to be added to elasticsearch doc
     */
    
    public static void updateNotificationWithFailure(String flagNameToBeUpdated, List<Notification> notf, String message, String messageKey, NotificationType type)
     {
        // Updates every listed alert in one DAO call: the named flag is set to "true" and the
        // type's value to "false". Each notification needs a non-null alert id. An empty list
        // still reaches the DAO, with no ids.
        if (notf != null && message != null) {
            List<String> listOfAlertIds = getAllAlertIds(notf);
     		updateNotificationInDataSource(flagNameToBeUpdated, "true", listOfAlertIds, type.name(), "false","message", Messages.getString(messageKey) + ":" + message + " " + Messages.getString("CHECK_LOGS.message"));
        }
    }
    
    /**
     * The method updates the notification with success in elasticsearch doc
     * @param notf instance of notification that needs to be updated
     * @param message {@link String} The message of alerts.
     * @param messageKey {@link String} the key value for message 
     * @param type type of notification method to be added to elasticsearch doc
     */
    
    public static void updateNotificationWithSuccess(Notification notf, String message, String messageKey, NotificationType type) {
        // Same rules as the failure variant, but the matched action is marked successful.
        if (notf != null && message != null) {
            if (notf.getActions() == null) {
                addAction(notf, type);
            }
            
            for (Map<String, String> temp : notf.getActions()) {
                String name = temp.get("name");
                if (name != null && name.equalsIgnoreCase(type.name())) {
             			temp.put("success", "true");
             			temp.put("message",Messages.getString(messageKey) + ":" + message + " " + Messages.getString("CHECK_LOGS.message"));  
                }
            }
            updateNotificationInDataSource(notf);
        }       
    }
    
    /**
     * The method fetches the notification and updates the doc with success
     * @param flagToBeUpdated name of flag to be updated
     * @param notf List of {@link Notification} instances
     * @param message {@link String} The message of alerts.
     * @param messageKey {@link String} with message
     * @param type type of notification method to be added to elasticsearch doc
     */
    public static void updateNotificationWithSuccess(String flagToBeUpdated,List<Notification> notf, String message, String messageKey, NotificationType type)
    {
        // Mirrors the bulk failure update with the values swapped: the flag becomes "false" and
        // the type's value "true".
        if (notf != null && message != null) {
            List<String> listOfAlertIds = getAllAlertIds(notf);
     		updateNotificationInDataSource(flagToBeUpdated, "false", listOfAlertIds, type.name(), "true","message", Messages.getString(messageKey) + ":" + message + " " + Messages.getString("CHECK_LOGS.message"));
        } 	        	
    }
    
    /**
     * The method returns list of alertIds
     * @param notifications {@link List<Notification>} The notifications to collect ids from.
     * @return List of alert id
     */
    
    private static List<String> getAllAlertIds(List<Notification> notifications) {
    	List<String> listOfAlertIds = new ArrayList<String>();
    	if (notifications != null && notifications.size() != 0) {
    		notifications.forEach(notification -> {
    			listOfAlertIds.add(notification.getAlertId().toString());
    		});
    		return listOfAlertIds;
    	}		
		return listOfAlertIds;
	}

    /**
     *  This method ads specific action to notification based on type
     * @param notf instance of notification that needs to be updated
     * @param type type of notification method to be added to elasticsearch doc
     */
    
    private static void addAction(Notification notf, NotificationType type) {
        // Replaces any existing actions with a single entry that holds only the name. The caller's
        // loop then adds success and message to it.
        Map action = new HashMap<String, String>();
        List<Map<String,String>> actions = new ArrayList<Map<String,String>>();
        action.put("name", type.name());          
        actions.add(action);
        notf.setActions(actions);
    }

    /**
     * This method updates the action list for  the  alerts which have been sent .
     * @param notification instance of notification that needs to be updated
     */
    
    private static void updateNotificationInDataSource(Notification notification) {
        AlertsDao dao = AlertsDao.getInstance();
        Response resp = dao.updateAlert(notification);
        logger.debug("status of alert updated after slack " + resp.getStatus());
    }
    
    /**
     * This method updates the action list for  the  alerts which have been sent .
     * @param flagToBeUpdated flag to be updated
     * @param flagValueToBeUpdated flag value to be updated
     * @param alertIds list of alertIds
     * @param type method to be updated
     * @param valueOfType value for type
     * @param messageKey key of the message field
     * @param messageValue message of alerts
     */
    
    private static void updateNotificationInDataSource(String flagToBeUpdated, String flagValueToBeUpdated, List<String> alertIds, String type, String valueOfType  ,String messageKey, String messageValue) {
        AlertsDao dao = AlertsDao.getInstance();
        Response resp = dao.updateAllAlertNotification(flagToBeUpdated, flagValueToBeUpdated, alertIds,	type, valueOfType,messageKey,messageValue);
        logger.debug("status of alert updated after slack " + resp.getStatus());
    }  
    
    /**
     * This method returns the identifier of the configuration the alert is associated with:
     * the cluster id if set, else the group id, else the instance id.
     * @param notf notification to read the identifier from
     * @return identifier of the configuration
     */
    public static String getConfigId(Notification notf)
    {
        if(notf.getClusterId() != null)
        {
            return notf.getClusterId();
        }
        else if(notf.getGroupId() != null)
        {
            return notf.getGroupId();
        }else
        {
            return notf.getInstanceId();
        }
    }
    
    /**
     * Get a {@link Notification} instance from an elasticsearch document
     *
     * @param node An Elasticsearch JsonNode
     *
     * @return List of notifications
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Notification> getNotifications(JsonNode node) {
        ArrayList<Notification> notfs = null;
        if (node != null) {
            notfs = new ArrayList();
            // Expects a search response with an array at hits.hits; a missing field or a non-array
            // fails here. Entries the converter returns as null are skipped. A null node returns
            // null, not an empty list.
            ArrayNode jsNodeList = (ArrayNode) node.get("hits").get("hits");
            if (jsNodeList.size() > 0) {
                for (int i = 0; i < jsNodeList.size(); ++i) {
                    Notification notf = JSONConverter.INSTANCE.toNotification(jsNodeList.get(i));
                    if (notf != null)
                        notfs.add(notf);
                }
            }
            logger.debug("Total alerts for which notification has to be sent " + notfs.size());
        }
        return notfs;
    }
    
    public static String getMessageFromNotification(Notification notification) {
        String body = notification.getMailBody();
        if(body == null) {//No Mail body in notification
            String alertName = notification.getName();
            // Derives the bundle key from the alert name. "Disk Usage-High" becomes "DISK
            // USAGE-HIGH", then "DISK USAGEHIGH" once hyphens are dropped, then "DISK_USAGEHIGH"
            // with whitespace runs replaced by underscores. The lookup then uses
            // "DISK_USAGEHIGH.message". The name must be non-null whenever there is no mail body.
            String key = alertName.toUpperCase().replaceAll("-", "").replaceAll("\\s+", "_");  //NO I18N
            // This uses com.adobe.pms.Messages, not the imported
            // com.adobe.pms.service.exception.Messages that the status updates above use.
            body = com.adobe.pms.Messages.getString(key + ".message", notification.getP());
        }
        return body;
    }
    
    public static String getSubjectFromNotification(Notification notf) {
        // Falls back to the alert name when no mail subject is set.
        return Optional.ofNullable(notf.getMailSubject()).orElse(notf.getName());
    }
    
    public static String getDisplayNameFromNotification(Notification notf) {
        return Optional.ofNullable(notf.getDisplayName()).orElse(notf.getName());
    }
}
