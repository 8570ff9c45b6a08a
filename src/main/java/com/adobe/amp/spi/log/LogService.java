/*
 * Declares a log service that holds a LogConfig, is given a MetricService, reapplies its settings
 * through reconfigure, and reports whether dispatcher debugging is on.
 */
package com.adobe.amp.spi.log;

import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.metrics.MetricService;

public interface LogService extends Service {
	
	public void setConfig(LogConfig config);
	
	public LogConfig getConfig();
	
	public void setElasticSearchService(MetricService metricService);
	
	public void reconfigure(); 
	
	public boolean isDispatcherDebugEnabled();

}
