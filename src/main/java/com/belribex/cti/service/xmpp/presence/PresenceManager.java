/*
 * Keeps the latest presence sent by the server and tells registered listeners when it changes.
 * Incoming PresencePacket stanzas, parsed by the providers registered when the class loads, reach
 * the inner listener, which caches the presence and then notifies each listener. init asks the
 * server for the current presence and setPresence pushes a new one. Neither updates the cache
 * directly, so the cached value changes only when a PresencePacket arrives.
 */
package com.belribex.cti.service.xmpp.presence;

import android.util.Log;

import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.PresenceListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

public class PresenceManager extends Manager {
	
	public static final String TAG = "PresenceManager";
	
	static {
		// Runs once per class load, before any PresenceManager constructor adds its listener, so
		// incoming query and extra elements in this namespace are parsed into these types.
		ProviderManager.addIQProvider("query", "urn:belribex:presence", new PresenceProvider());
		ProviderManager.addExtensionProvider("extra", "urn:belribex:presence", new PresenceExtraProvider());
	}

	/**
	 * Copy-on-write, so a listener may add or remove listeners during onPresenceChanged; the loop
	 * walks a snapshot taken when it starts.
	 */
	protected List<PresenceListener> presenceListeners = new CopyOnWriteArrayList<PresenceListener>();
	
	protected Presence presence;
	
	protected PacketListener presencePacketListener = new PresencePacketListener();

	protected class PresencePacketListener implements PacketListener {

		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			if (packet instanceof PresencePacket) {
				PresencePacket presencePacket = (PresencePacket)packet;
				Presence pr = presencePacket.getPresence();
				onPresenceChanged(pr);
			}
		}
		
	}

	public PresenceManager(XMPPConnection con) {
		super(con);
		PacketTypeFilter filter = new PacketTypeFilter(PresencePacket.class);
		connection().addPacketListener(presencePacketListener, filter);
	}
	
	/**
	 * Sends a get query whose reply, parsed into a PresencePacket, fills the cache through the
	 * packet listener. A failed send is only printed.
	 */
	public void init() {
		PresenceDiscoveryPacket discovery = new PresenceDiscoveryPacket();
		try {
			connection().sendPacket(discovery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addPresenceListener(PresenceListener listener) {
		presenceListeners.add(listener);
	}
	
	public void removePresenceListener(PresenceListener listener) {
		presenceListeners.remove(listener);
	}
	
	public boolean isPresenceLoaded() {
		return presence != null;
	}
	
	/**
	 * Sends a set query built on pr. Send errors are only printed, so the caller cannot tell
	 * whether it went out.
	 */
	public void setPresence(Presence pr) {
		PresencePacket packet = new PresencePacket(pr);
		try {
			connection().sendPacket(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Throws until the first PresencePacket has arrived; isPresenceLoaded tells whether a call
	 * would succeed.
	 */
	public Presence getPresence() throws Exception {
		if (presence != null) {
			return presence;
		} else {
			throw new Exception("Presence is not loaded yet");
		}
	}
	
	/**
	 * The cache is updated before listeners run, so a listener calling getPresence sees the new
	 * value.
	 */
	protected void onPresenceChanged(Presence pr) {
		Log.d(TAG, "onPresenceChanged pr: " + pr);
		presence = pr;
		for (PresenceListener listener : presenceListeners) {
			listener.onPresenceChanged(pr);
		}
	}
	
}
