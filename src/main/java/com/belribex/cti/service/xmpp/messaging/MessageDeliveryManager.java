/*
 * Tracks delivery receipts on one XMPP connection. Loading the class registers the receipt parser,
 * and the constructor attaches a filter and a listener. Incoming messages that carry a receipt
 * extension and no body reach onMessageDelivered, which passes the receipt id to every registered
 * MessageDeliveryListener. sendDeliveredNotification works the other way, sending a bodiless chat
 * message whose receipt names the acknowledged stanza id.
 */
package com.belribex.cti.service.xmpp.messaging;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

public class MessageDeliveryManager extends Manager {

	public static final String TAG = "MessageDeliveryManager";

	static {
		ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new MessageDeliveryExtensionProvider());
	}

	/**
	 * A copy-on-write list lets listeners be added or removed while a notification loop runs,
	 * since the loop iterates a snapshot.
	 */
	protected List<MessageDeliveryListener> messageDeliveryListeners = new CopyOnWriteArrayList<MessageDeliveryListener>();

	protected PacketFilter deliveryPacketFilter = new MessageDeliveryPacketFilter();
	protected PacketListener deliveryPacketListener = new MessageDeliveryPacketListener();

	public MessageDeliveryManager (XMPPConnection con) {
		super(con);
		// Registering here means receipts are seen from the manager's creation onward.
		connection().addPacketListener(deliveryPacketListener, deliveryPacketFilter);
	}

	public void addMessageDeliveryListener (MessageDeliveryListener m) {
		messageDeliveryListeners.add(m);
	}

	public void removeMessageDeliveryListener (MessageDeliveryListener m) {
		messageDeliveryListeners.remove(m);
	}

	/**
	 * Send failures are printed and swallowed, so callers get no signal that the receipt was not
	 * sent.
	 */
	public void sendDeliveredNotification (String to, String packetId) {
		MessageDeliveryExtension ext = new MessageDeliveryExtension();
		ext.setId(packetId);

		Message msg = new Message(to);
		msg.setType(Message.Type.chat);
		msg.addExtension(ext);

		try {
			connection().sendPacket(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onMessageDelivered (String packetId) {
		for (MessageDeliveryListener m : messageDeliveryListeners) {
			m.onMessageDelivered(packetId);
		}
	}

	protected class MessageDeliveryPacketFilter implements PacketFilter {

		@Override
		public boolean accept(Stanza packet) {
			boolean result = false;

			ExtensionElement mds = packet.getExtension("urn:xmpp:receipts");

			// A receipt counts only on a Message whose body is null or empty, so a text message
			// that also carries a receipts extension is not treated as a delivery.
			if (mds != null && packet instanceof Message) {

				String body = ((Message)packet).getBody();

				if (body == null || body.equals("")) {
					result = true;
				}
			}

			return result;
		}

	}

	protected class MessageDeliveryPacketListener implements PacketListener {

		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			Log.d(TAG, "MessageDeliveryPacketListener processPacket:" + packet);

			// The cast relies on the provider registered above producing a
			// MessageDeliveryExtension; the filter has already ensured an extension in this
			// namespace exists.
			MessageDeliveryExtension deliveredExtension = (MessageDeliveryExtension)packet.getExtension("urn:xmpp:receipts");
			String packetId = deliveredExtension.getId();

			// Receipts with a null or empty id are dropped without notifying listeners.
			if (packetId != null && packetId.length() > 0) {
				onMessageDelivered(packetId);
			}

		}

	}

}
