/*
 * Turns each node's queued resource samples into a 20th-percentile reading for CPU, memory, heap
 * and disk, and raises or clears one alert per node and metric. For each node, run builds a
 * window. The window starts with the oldest slideWindowSize samples, which it removes from the
 * queue. It then adds later samples, read in place, until bucketSize is reached. Each metric's
 * values go to a percentile method, which passes its result to the matching raise method. The
 * raise methods compare that reading with a threshold read from the PMS config and use the static
 * raisedESHealthAlerts map, shared by all instances, to remember open alerts. Clearing marks the
 * old alert Inactive through AlertsDao and raises a recovery notification linked to it.
 */
package com.adobe.pms.es.eshealth;

import com.adobe.pms.alerts.NotificationType;
import com.adobe.pms.bean.Notification;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.dao.AlertsDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.runtime.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calculates per-node ES resource statistics (CPU, memory, heap, disk) and
 * raises or clears health alerts based on them.
 *
 */
public class ESStatCalculator implements Runnable {
	/**
	 * Obtained once per instance; every raise, update and recovery call in this class goes through
	 * it.
	 */
	AlertsDao alertsDao = (AlertsDao) DaoFactory.getDao("alerts");

	/**
	 * Node Name, List<ESNodeStat>
	 */
	private Map<String, LinkedBlockingQueue<ESNodeStat>> esNodeLists;

	/**
	 * NodeName + AlertName + AlertCriteria ---> key, UUID of alert raised
	 */
	private static Map<String, UUID> raisedESHealthAlerts = new ConcurrentHashMap<String, UUID>();

	/**
	 * Default only; the constructor always overwrites it. run stops reading further samples once
	 * the window reaches this size.
	 */
	private int bucketSize = 30;

	/**
	 * Default only, overwritten by the constructor; the number of oldest samples removed from each
	 * node queue per pass, so the next pass sees a window shifted by that many.
	 */
	private int slideWindowSize = 6;

	static final Logger LOG = LogManager.getLogger(ESStatCalculator.class);

	/**
	 * The map is kept by reference, so queues and nodes added to it later are seen by the next
	 * run.
	 */
	ESStatCalculator(Map<String, LinkedBlockingQueue<ESNodeStat>> esNodeLists,
			int bucketSize, int slideWindowSize) {
		this.esNodeLists = esNodeLists;
		this.bucketSize = bucketSize;
		this.slideWindowSize = slideWindowSize;
	}

	@Override
	public void run() {
		// A node whose queue is null or empty is skipped, so nothing is raised or cleared for it
		// and any open alert stays open.
		Set<String> nodeSet = esNodeLists.keySet();
		for (String nodeName : nodeSet) {
			List<ESNodeStat> list = new LinkedList<ESNodeStat>();
			LinkedBlockingQueue<ESNodeStat> linkedBlockingQueue = esNodeLists
					.get(nodeName);
			if (linkedBlockingQueue != null && !linkedBlockingQueue.isEmpty()) {
				// drainTo removes up to slideWindowSize of the oldest samples, so each run moves
				// the window forward by that many. The loop below reads the remaining samples in
				// order through the queue's iterator and leaves the queue unchanged.
				linkedBlockingQueue.drainTo(list, slideWindowSize);
				Iterator<ESNodeStat> remaining = linkedBlockingQueue.iterator();
				// Stops at the end of the queue or once the list reaches bucketSize. Example: 40
				// queued, slideWindowSize 6, bucketSize 30: drainTo takes 6 and leaves 34, then 24
				// are read in place, giving a 30-sample window.
				while (true) {
					if (remaining.hasNext()) {
						list.add(remaining.next());
						if (list.size() >= bucketSize)
							break;
					} else {
						break;
					}
				}

				// An empty window raises and clears nothing. Each metric array below holds one
				// value per sample, in window order.
				if (list.size() > 0) {
					/**
					 * 1. calculate CPU utilization percentile
					 */
					double[] cpupercent = list.stream()
							.map(x -> x.getSystemCPU().getCpuPercentage())
							.mapToDouble(x -> x).toArray();
					calculateCPUPercentile(nodeName, cpupercent);

					/**
					 * 2. calculate Memory utilization percentile
					 */
					double[] memorypercent = list.stream()
							.map(x -> x.getSysMemory().getUsedPercentage())
							.mapToDouble(x -> x).toArray();
					calculateMemoryPercentile(nodeName, memorypercent);

					/**
					 * 3. calculate Heap utilization percentile
					 */
					double[] heappercent = list.stream()
							.map(x -> x.getJvmStats().getHeapUsedPercentage())
							.mapToDouble(x -> x).toArray();
					calculateHeapPercentile(nodeName, heappercent);

					/**
					 * 4. calculate Disk utilization percentile
					 */
					double[] diskUsagePercent = list.stream()
							.map(x -> x.getSystemDisk().getDiskUsagePercent())
							.mapToDouble(x -> x).toArray();
					calculateDiskPercentile(nodeName, diskUsagePercent);
				}
			}
		}
	}

	/**
	 * Calculate 20th percentile of CPU percentage for the node
	 * 
	 * @param nodeName
	 * @param cpupercent
	 */
	private void calculateCPUPercentile(String nodeName, double[] cpupercent) {
		// StatUtils.percentile interpolates between sorted values: for [10, 20, 30, 40, 50],
		// position 0.2 × 6 = 1.2 gives 10 + 0.2 × 10 = 12. A reading this low in the distribution
		// reaches the threshold only when about four fifths of the window is high, so short spikes
		// do not raise alerts. A one-sample window yields that sample.
		double value = StatUtils.percentile(cpupercent, 20);
		raiseCPUAlert(nodeName, value);

	}

	/**
	 * Calculate 20th percentile of Memory percentage for the node
	 * 
	 * @param nodeName
	 * @param memorypercent
	 */
	private void calculateMemoryPercentile(String nodeName,
			double[] memorypercent) {
		// Same 20th-percentile rule as the CPU check, applied to the memory readings.
		double value = StatUtils.percentile(memorypercent, 20);
		raiseMemoryAlert(nodeName, value);
	}

	/**
	 * Calculate 20th percentile of Heap percentage for the node
	 * 
	 * @param nodeName
	 * @param heappercent
	 */
	private void calculateHeapPercentile(String nodeName, double[] heappercent) {
		// Same 20th-percentile rule, applied to heap readings.
		double value = StatUtils.percentile(heappercent, 20);
		raiseHeapAlert(nodeName, value);
	}

	/**
	 * 
	 * Calculate 20th percentile of Disk percentage for the node
	 * 
	 * @param nodeName
	 * @param diskpercent
	 */

	private void calculateDiskPercentile(String nodeName, double[] diskpercent) {
		// Same 20th-percentile rule, applied to disk readings.
		double value = StatUtils.percentile(diskpercent, 20);
		raiseDiskAlert(nodeName, value);
	}

	/**
	 * Raise CPU Alert for the node
	 * 
	 * @param nodeName
	 * @param cpuPercent
	 */
	private void raiseCPUAlert(String nodeName, double cpuPercent) {
		// Only the category string differs between the four checks, so each node can hold up to
		// four independent open alerts.
		String key = createKey(nodeName, Messages.getString("ES.unhealthy"),
				Messages.getString("ES.CPU.alert"));
		// Read on every call, so a changed threshold takes effect on the next run; raising it
		// above the current reading clears an open alert.
		PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
		int esCpuUtilizationPercent = pmsConfig.getEsCpuUtilizationPercent();

		// An alert is raised when none is open and the reading is at or above the threshold; with
		// threshold 80, a reading of 80 raises. It is cleared when one is open and the reading is
		// below the threshold. In every other case nothing happens, so a node that stays high is
		// not alerted again.
		if (!alertExist(key) && cpuPercent >= esCpuUtilizationPercent) {
			LOG.info(Messages.getString("ES.CPU.utilization", nodeName, cpuPercent));
			Notification cpuHighAlert = createNotification();
			cpuHighAlert.setName("Datastore unhealthy - CPU");
			cpuHighAlert.setP(Arrays.asList(
					new String[] { nodeName, String.valueOf(cpuPercent) }));

			// The id is stored only after raiseAlert returns, so if that call throws, no entry is
			// recorded and the next run tries to raise again.
			alertsDao.raiseAlert(cpuHighAlert);

			// add to raisedESHealthAlerts
			raisedESHealthAlerts.put(key, cpuHighAlert.getAlertId());
		} else if (alertExist(key) && cpuPercent < esCpuUtilizationPercent) {
			LOG.info(Messages.getString("ES.CPU.recovered", nodeName));
			// Fetched before removal because the id is needed both to mark the earlier alert
			// Inactive and as the recovery's related alert id.
			UUID previousAlertRaised = raisedESHealthAlerts.get(key);
			// remove from raisedESHealthAlerts
			raisedESHealthAlerts.remove(key);

			alertsDao.updateAlert(previousAlertRaised.toString(), null,
					"Inactive");

			// Create recovery alert here
			Notification cpuHighRecovered = createNotification();
			cpuHighRecovered.setName("Datastore healthy - CPU");
			// The recovery carries only the node name, with no reading, and points back at the
			// alert it closes.
			cpuHighRecovered
					.setP(Arrays.asList(new String[] { nodeName }));

			cpuHighRecovered.setRelatedAlertId(previousAlertRaised);
			cpuHighRecovered.setType("recovery");

			alertsDao.raiseAlert(cpuHighRecovered);
		}

	}

	/**
	 * Raise a Memory utilization Alert for the given node
	 * 
	 * @param nodeName
	 * @param memoryPercent
	 */
	private void raiseMemoryAlert(String nodeName, double memoryPercent) {
		String key = createKey(nodeName, Messages.getString("ES.unhealthy"),
				Messages.getString("ES.Memory.alert"));
		PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
		int esMemoryUtilizationPercent = pmsConfig
				.getEsMemoryUtilizationPercent();

		// Same raise-and-clear rule as raiseCPUAlert, using the memory key and the memory
		// threshold.
		if (!alertExist(key) && memoryPercent >= esMemoryUtilizationPercent) {
			LOG.info(Messages.getString("ES.Memory.utilization", nodeName, memoryPercent));
			Notification memoryHigh = createNotification();
			memoryHigh.setName("Datastore unhealthy - Memory");
			memoryHigh
					.setP(Arrays.asList(new String[] { nodeName, String.valueOf(memoryPercent) }));
			alertsDao.raiseAlert(memoryHigh);
			// add to raisedESHealthAlerts
			raisedESHealthAlerts.put(key, memoryHigh.getAlertId());
		} else if (alertExist(key)
				&& memoryPercent < esMemoryUtilizationPercent) {
			LOG.info(Messages.getString("ES.Memory.recovered", nodeName));
			UUID previousAlertRaised = raisedESHealthAlerts.get(key);
			raisedESHealthAlerts.remove(key);

			alertsDao.updateAlert(previousAlertRaised.toString(), null,
					"Inactive");

			// create recovery action

			Notification memoryHighRecovered = createNotification();
			memoryHighRecovered.setName("Datastore healthy - Memory");
			memoryHighRecovered
					.setP(Arrays.asList(new String[] { nodeName }));
			memoryHighRecovered.setRelatedAlertId(previousAlertRaised);
			memoryHighRecovered.setType("recovery");

			alertsDao.raiseAlert(memoryHighRecovered);
		}

	}

	/**
	 * Raise Heap utilization Alert for the given node
	 * 
	 * @param nodeName
	 * @param heapPercent
	 */
	private void raiseHeapAlert(String nodeName, double heapPercent) {
		String key = createKey(nodeName, Messages.getString("ES.unhealthy"),
				Messages.getString("ES.Heap.alert"));

		PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
		int esHeapUtilizationPercent = pmsConfig
				.getEsHeapUtilizationPercent();

		// Same raise-and-clear rule as the CPU check, against the heap threshold.
		if (!alertExist(key) && heapPercent >= esHeapUtilizationPercent) {
			LOG.info(Messages.getString("ES.Heap.utilization", nodeName, heapPercent));
			Notification heapHigh = createNotification();
			heapHigh.setName("Datastore unhealthy - Heap");
			heapHigh
					.setP(Arrays.asList(new String[] { nodeName, String.valueOf(heapPercent) }));
			alertsDao.raiseAlert(heapHigh);
			// add to raisedESHealthAlerts
			raisedESHealthAlerts.put(key, heapHigh.getAlertId());
		} else if (alertExist(key)
				&& heapPercent < esHeapUtilizationPercent) {
			LOG.info(Messages.getString("ES.Heap.recovered", nodeName));
			UUID previousAlertRaised = raisedESHealthAlerts.get(key);
			raisedESHealthAlerts.remove(key);

			alertsDao.updateAlert(previousAlertRaised.toString(), null,
					"Inactive");

			// create recovery action

			Notification heapHighRecovered = createNotification();
			heapHighRecovered.setName("Datastore healthy - Heap");
			heapHighRecovered
					.setP(Arrays.asList(new String[] { nodeName }));
			heapHighRecovered.setRelatedAlertId(previousAlertRaised);
			heapHighRecovered.setType("recovery");

			alertsDao.raiseAlert(heapHighRecovered);

		}

	}

	/**
	 * Raise a Disk utilization Alert for the given node
	 * 
	 * @param nodeName
	 * @param diskPercent
	 */
	private void raiseDiskAlert(String nodeName, double diskPercent) {
		String key = createKey(nodeName, Messages.getString("ES.unhealthy"),
				Messages.getString("ES.Disk.alert"));
		PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
		int esDiskUtilizationPercent = pmsConfig
				.getEsDiskUtilizationPercent();

		// Same raise-and-clear rule as the CPU check, against the disk threshold.
		if (!alertExist(key) && diskPercent >= esDiskUtilizationPercent) {
			LOG.info(Messages.getString("ES.Disk.utilization", nodeName, diskPercent));
			Notification diskHigh = createNotification();
			diskHigh.setName("Datastore unhealthy - Disk");
			diskHigh
					.setP(Arrays.asList(new String[] { nodeName, String.valueOf(diskPercent) }));
			alertsDao.raiseAlert(diskHigh);

			// add to raisedESHealthAlerts
			raisedESHealthAlerts.put(key, diskHigh.getAlertId());
		} else if (alertExist(key)
				&& diskPercent < esDiskUtilizationPercent) {
			LOG.info(Messages.getString("ES.Disk.recovered", nodeName));
			UUID previousAlertRaised = raisedESHealthAlerts.get(key);
			raisedESHealthAlerts.remove(key);

			alertsDao.updateAlert(previousAlertRaised.toString(), null,
					"Inactive");

			// create recovery action
			Notification diskHighRecovered = createNotification();
			diskHighRecovered.setName("Datastore healthy - Disk");
			diskHighRecovered
					.setP(Arrays.asList(new String[] { nodeName }));
			diskHighRecovered.setRelatedAlertId(previousAlertRaised);
			diskHighRecovered.setType("recovery");

			alertsDao.raiseAlert(diskHighRecovered);
		}

	}

	/**
	 * Fills the fields shared by alerts and recoveries: a fresh random UUID as alert id, unread,
	 * the current time, state Active, and mail sending from config. Callers then add the name, the
	 * parameters and, for recoveries, the type and related id.
	 */
	private Notification createNotification() {
		PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
		Notification notification = new Notification();
		notification.setAlertId(UUID.randomUUID());
		notification.setRead(false);
		notification.setTimeStamp(System.currentTimeMillis());
		notification.setAlertState("Active");
		notification.setSendMail(pmsConfig.isEsHealthAlertMail());
		List<Map<String, String>> actionList = new ArrayList<>();

		// Actions list the enabled channels, Slack first and then mail; with both flags off the
		// list is empty.
		if (pmsConfig.isEsHealthAlertSlack()) {
			notification.setSlack(true);
			setESHealthAction(actionList, NotificationType.SlackNotification);
		}

		if (pmsConfig.isEsHealthAlertMail()) {
			setESHealthAction(actionList, NotificationType.sendmail);

		}
		notification.setActions(actionList);
		return notification;
	}

	private void setESHealthAction(List<Map<String, String>> actionList,
			NotificationType type) {
		// Each action is a map holding the enum constant's name, success fixed to "true" and an
		// empty message, appended to the caller's list.
		Map mailAction = new HashMap<>();
		mailAction.put("name", type.name());
		mailAction.put("success", "true");
		mailAction.put("message", "");
		actionList.add(mailAction);
	}

	/**
	 * Check if we are already raised same alert
	 * 
	 * @param key
	 * @return
	 */
	private boolean alertExist(String key) {
		// True while an alert for this key is open, meaning raised here and not yet cleared. The
		// map is static, so this covers every instance.
		return raisedESHealthAlerts.containsKey(key);

	}

	/**
	 * Create a key using combination of nodeName + alertName +
	 * alertCategory(CPU/HEAP..etc)
	 */
	private String createKey(String nodeName, String alertName,
			String alertCategory) {
		// Plain concatenation in the given order, so the same three arguments always give the same
		// key; a later run uses it to find the alert an earlier run raised.
		String key = nodeName + alertName + alertCategory;
		return key;

	}
}
