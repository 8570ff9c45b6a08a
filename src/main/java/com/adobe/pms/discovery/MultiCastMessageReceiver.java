/*
 * Runs on its own thread, reading datagrams from a socket supplied by its creator and passing each
 * to parseMessage. A packet whose first byte is CF_MAGIC_BYTE carries a JSON heartbeat after that
 * byte. Each accepted heartbeat is indexed. The first time an instance id appears with an ES port
 * of zero, it is added to the multicast service's shared node set and an alert is raised.
 */
package com.adobe.pms.discovery;

import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.bean.Notification;
import com.adobe.pms.dao.AlertsDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.runtime.ServiceFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiCastMessageReceiver implements Runnable {

	private MulticastSocket multicastSocket;
	/**
	 * Volatile, so a stop requested from another thread is seen by the loop in run.
	 */
	private volatile boolean listen = true;
	public static byte CF_MAGIC_BYTE = 0;
	static final Logger LOG = LogManager.getLogger(MultiCastMessageReceiver.class);
	AlertsDao alertsDao = (AlertsDao) DaoFactory.getDao("alerts");

	public MultiCastMessageReceiver(MulticastSocket multicastSocket) {
		this.multicastSocket = multicastSocket;
	}

	/**
	 * overriding run method , receiving the packet from the socket and parse the
	 * message
	 */

	@Override
	public void run() {
		LOG.debug(Messages.getString("MulticastRecieverStartMessage"));
		while (listen) {
			try {
				// A fresh buffer for each packet; receive truncates datagrams longer than 2048
				// bytes.
				byte[] inbuf = new byte[2048];
				DatagramPacket packet = new DatagramPacket(inbuf, inbuf.length);
				multicastSocket.receive(packet);
				parseMessage(packet);
			} catch (Exception e) {
				LOG.debug(Messages.getString("MulticastNotificationReceiveError"), e);
			}
		}

	}

	/**
	 * stopping the listener
	 */
	public void stopListening() {
		listen = false;
	}

	/**
	 * parsing the message and then store the message in elastic search and raise
	 * an alert for a newly discovered node
	 * 
	 * @param packet the received datagram
	 */
	private void parseMessage(DatagramPacket packet) {
		String data = null;
		byte[] dataInput = packet.getData();
		if (dataInput != null) {
			if (dataInput[0] == CF_MAGIC_BYTE)
				data = new String(dataInput, 1, packet.getLength() - 1);
		}

		if ((dataInput[0] == CF_MAGIC_BYTE) && (data != null && !data.isEmpty())) {
			LOG.debug("Message from ColdFusion Node: " + data);
			InstanceHeartbeat instance = null;
			try {
				instance = JSONConverter.INSTANCE.getMapper().readValue(data, InstanceHeartbeat.class);
			} catch (IOException e) {
				LOG.error("Error parsing incoming CF message " + e);
			}
			Set<String> scannedCFNodes = ServiceFactory.getMultiCastService().getScannedCFNodes();
			if ((instance != null && instance.getPort() != 0) && (!"$HOSTNAME$".equals(instance.getHost()))) {
				String esPort = instance.getEsPort();
				// A null or non-numeric ES port throws here and is caught in run.
				int esport = Integer.parseInt(esPort);
				ElasticSearchClient.INSTANCE.index(data, "misc_data", "instance-heartbeat",
						instance.getInstanceId());

				// checking the instance details is already present in the cache or not based on
				// the Instance id
				if (!scannedCFNodes.contains(instance.getInstanceId()) && esport == 0) {
					// The id is added before the alert, so later heartbeats from that id raise no
					// second alert.
					scannedCFNodes.add(instance.getInstanceId());
					sendNodeDiscoveredAlert(instance);
				}
			}
		}

	}

	private void sendNodeDiscoveredAlert(InstanceHeartbeat instance) {
		// Builds an active, unread recovery notification with a random alert id and the instance
		// id as its only parameter.
		Notification notification = new Notification();
		notification.setAlertId(UUID.randomUUID());
		notification.setInstanceId(instance.getInstanceId());
		notification.setP(Arrays.asList(instance.getInstanceId()));
		notification.setName("Instance discovered");
		notification.setRead(false);
		notification.setTimeStamp(System.currentTimeMillis());
		notification.setAlertState("Active");
		notification.setType("recovery");
		notification.setRecoveryAlert(true);
		alertsDao.raiseAlert(notification);
	}

}
