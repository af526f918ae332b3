package com.miraro.newclient2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/** The other person's phone in a chat test: a plain Smack client logged in to Prosody as that user. */
final class OtherPhone {
	/** An XMPP account that no backend user has. */
	static final String STRANGER = "999999";
	final String id;
	/** The bodies of the chat messages it received, in order. */
	final List<String> received = new CopyOnWriteArrayList<String>();
	private final XMPPTCPConnection conn;

	/** Registers the user's XMPP account (registerxmpp.php) and logs in as it. */
	OtherPhone(String email, String password, String id) throws Exception {
		this(id, password, TestSupport.post("registerxmpp.php", "email", email, "password", password) != null);
	}

	private OtherPhone(String id, String password, boolean registered) throws Exception {
		this.id = id;
		conn = connection(true);
		conn.connect();
		conn.login(id, password);
		conn.getRoster();
		conn.addPacketListener(new PacketListener() {
			public void processPacket(Packet p) {
				if (((Message) p).getBody() != null) received.add(((Message) p).getBody());
			}
		}, new MessageTypeFilter(Message.Type.chat));
	}

	/** A phone logged in as an XMPP account that the backend knows nothing of. */
	static OtherPhone stranger() throws Exception {
		backend.XmppAccounts.register(STRANGER, "pw");
		return new OtherPhone(STRANGER, "pw", true);
	}

	private static XMPPTCPConnection connection(boolean presence) {
		ConnectionConfiguration cc = new ConnectionConfiguration("localhost", 5222, "localhost");
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		cc.setSendPresence(presence);
		return new XMPPTCPConnection(cc);
	}

	/** Whether Prosody takes this login (on another resource, without presence). */
	static boolean canLogin(String id, String password) throws Exception {
		XMPPTCPConnection c = connection(false);
		c.connect();
		try {
			c.login(id, password, "probe");
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			c.disconnect();
		}
	}

	void send(String toId, String body) throws Exception {
		Message m = new Message(toId + "@localhost", Message.Type.chat);
		m.setBody(body);
		conn.sendPacket(m);
	}

	/** Waits until what this phone sent so far has gone through the server: a note to the peer got there. */
	void syncThrough(OtherPhone peer) throws Exception {
		String note = "sync " + System.nanoTime();
		send(peer.id, note);
		TestSupport.waitUntil(() -> peer.received.contains(note));
	}

	/** Asks to see the user's presence (the app's roster accepts all). */
	void subscribe(String toId) throws Exception {
		Presence p = new Presence(Presence.Type.subscribe);
		p.setTo(toId + "@localhost");
		conn.sendPacket(p);
	}

	boolean sees(String userId) {
		return conn.getRoster().getPresence(userId + "@localhost").isAvailable();
	}

	void close() {
		try {
			conn.disconnect();
		} catch (Exception e) {
		}
	}
}
