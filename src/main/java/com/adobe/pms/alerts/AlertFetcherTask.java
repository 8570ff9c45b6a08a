package com.adobe.pms.alerts;

import com.adobe.pms.bean.Notification;

import java.util.List;

/**
 * Abstract class to hold shared code for alert fetchers
 */
public abstract class AlertFetcherTask implements Runnable {
	
    /**
     * This method is meant to run as a background task that fetches alerts.
     */
    @Override
    public abstract void run();


    /**
     * Fetches all alerts that match service of current fetcher
     * @param fetchTime Time stamp alerts need to be greater than
     * @return List of notifications
     */
    public abstract List<Notification> getAlerts(long fetchTime);
    
    /**
     * Get configuration information for node or service that trigerred alert
     *
     * @param notf: Notification to fetch configuration data for
     *
     * @return object any type of pojo that is serializable
     */
    public abstract Object getConfig(Notification notf);
}
