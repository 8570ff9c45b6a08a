package com.adobe.pms.discovery;

import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.exception.PMTGenericException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiCastService {

	private InetAddress multicastGroup;
	private MulticastSocket mcSocket;
	private String multiCastGroupIp;
	private int multiCastPort;
	ExecutorService newSingleThreadExecutor;
	private MultiCastMessageReceiver multiCastMessageReceiver;
	static final Logger LOG = LogManager.getLogger(MultiCastService.class);
	private Set<String> cfNodes = new HashSet<>();
	public static byte APS_MAGIC_BYTE = 17;
	private String APSUPMESSAGE = "APS_UP";
	private InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");

	/**
	 * When this multicast service will initialize , it will load multicast group
	 * ip,port number and also all the known nodes.
	 */
	public MultiCastService() {
		multiCastGroupIp = ServiceFactory.getConfigService().getPMSConfig().getMultiCastGroupIp();
		multiCastPort = ServiceFactory.getConfigService().getPMSConfig().getMultiCastPort();
		List<InstanceHeartbeat> allCFNodes = instanceDao.getAllCFNodes();
		if (allCFNodes != null && !allCFNodes.isEmpty()) {
			allCFNodes.stream().forEach(x -> {
				cfNodes.add(x.getInstanceId());
			});

		}

	}

	public Set<String> getScannedCFNodes() {
		return cfNodes;
	}

	/**
	 * starting the multicast service after creating the multicastocket and started
	 * the listener for incoming messages
	 * 
	 * @return true once the service has started
	 * @throws PMTGenericException if the multicast socket cannot be set up
	 */
	public boolean startMulticastService() throws PMTGenericException {
		LOG.info(Messages.getString("MulticastServiceStarting"));
		boolean multicastStarted = false;
		try {
			multicastGroup = InetAddress.getByName(multiCastGroupIp);
		} catch (IOException e) {
			LOG.error(Messages.getString("MulticastGroupNametNotFree"), multiCastGroupIp);
			LOG.error(e);
		}
		try {
			mcSocket = new MulticastSocket(multiCastPort);
			mcSocket.joinGroup(multicastGroup);
			multicastStarted = true;
			// register the listener and give the heartbeat response to the nodes
			startListeningForMessages();
			// during service start-up , APS will broadcast its up message to all the nodes.
			broadcastNodeUpMessage();
		} catch (IOException e) {
			LOG.error(Messages.getString("MulticastPortNotFree"), multiCastPort);
			LOG.error(e);
			throw new PMTGenericException(Messages.getString("MulticastError"));
		}
		return multicastStarted;
	}

	/**
	 * APS up message when broadcasting during APS starts
	 */
	private void broadcastNodeUpMessage() {
		String data = APSUPMESSAGE;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(APS_MAGIC_BYTE);
		DatagramPacket dp = null;
		try {
			bout.write(data.getBytes());
			bout.flush();
			dp = new DatagramPacket(bout.toByteArray(), bout.size(), multicastGroup, multiCastPort);
			bout.close();
		} catch (IOException e) {
			LOG.error(Messages.getString("MulticastNodeUpBroadcastError"), e);
		}
		try {
			mcSocket.send(dp);
		} catch (Exception e) {
			LOG.error(Messages.getString("MulticastNodeUpBroadcastError"), e);
		} finally {
			dp = null;
		}
	}

	/**
	 * stopping the multicast service
	 */
	public void stopMulticastService() {
		LOG.info(Messages.getString("MulticastServiceStopping"));
		try {
			if (multicastGroup != null) {
				if (multiCastMessageReceiver != null) {
					multiCastMessageReceiver.stopListening();
				}
				if (newSingleThreadExecutor != null) {
					newSingleThreadExecutor.shutdownNow();
				}
				mcSocket.leaveGroup(multicastGroup);
				multicastGroup = null;
				mcSocket.close();
			}
		} catch (IOException e) {
			LOG.error(Messages.getString("MulticastSocketStopError"), e);
		}
	}

	/**
	 * register the listener and give the heartbeat response to the nodes
	 */
	public void startListeningForMessages() {
		newSingleThreadExecutor = Executors.newSingleThreadExecutor();
		multiCastMessageReceiver = new MultiCastMessageReceiver(mcSocket);
		newSingleThreadExecutor.submit(multiCastMessageReceiver);
	}

}
