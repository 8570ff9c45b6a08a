/*
 * Stores a multicast socket supplied by its creator; sendMessageToCFNode accepts a ColdFusionNode
 * and does not use the socket.
 */
package com.adobe.pms.discovery;

import java.net.MulticastSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiCastMessagePublisher {

	private MulticastSocket multicastSocket;

	static final Logger LOG = LogManager.getLogger(MultiCastMessagePublisher.class);

	public MultiCastMessagePublisher(MulticastSocket multicastSocket) {
		this.multicastSocket = multicastSocket;
	}

	public void sendMessageToCFNode(ColdFusionNode coldFusionNode) {

	}
}
