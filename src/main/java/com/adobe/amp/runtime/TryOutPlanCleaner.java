/*
 * Calls the resource configuration service's try-out cleanup on a schedule. start creates a single
 * daemon thread that runs this object one minute later, and then sixty minutes after each run
 * ends. stop shuts that executor down.
 */
package com.adobe.amp.runtime;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Expires the try-out subscriptions of the runtime once an hour, on a daemon thread.
 */
public class TryOutPlanCleaner implements Runnable {

	private static final Logger log = LogManager.getLogger(TryOutPlanCleaner.class.getName());
	private final ResourceConfigServiceImpl resourceConfigService;
	private ScheduledExecutorService executor;

	public TryOutPlanCleaner(ResourceConfigServiceImpl resourceConfigService) {
		this.resourceConfigService = resourceConfigService;
	}

	public void start() {
		executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "TryOutPlanCleaner");
			thread.setDaemon(true);
			return thread;
		});
		executor.scheduleWithFixedDelay(this, 1, 60, TimeUnit.MINUTES);
	}

	public void stop() {
		executor.shutdown();
	}

	@Override
	public void run() {
		// Catching the failure keeps later runs scheduled, since an exception escaping run would
		// cancel the fixed-delay task.
		try {
			resourceConfigService.cleanTryOutSubscription();
		} catch (RuntimeException e) {
			log.error("Could not clean the try-out subscriptions", e);
		}
	}
}
