/*
 * Callback receiving the stanza id of a message whose delivery receipt arrived.
 */
package com.belribex.cti.service.xmpp.messaging;

public interface MessageDeliveryListener {

	public void onMessageDelivered (String packetId);

}
