/*
 * Gives the chat tests a second XMPP client and the helpers they share. A static Smack listener,
 * added once when the class loads, records every connection created in this JVM in made, so
 * stillConnected can count which remain open; tests clear made themselves. The factories user,
 * stranger and me first create the accounts the test needs, then the constructor connects, logs in
 * with password pw, loads the roster and starts collecting chat bodies into received. syncThrough
 * and waitToSee block through waitUntil until the server has delivered something. The static
 * store, stored, started and s helpers work on the app's own database, started intents and
 * resources.
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/** The other person's phone in the chat tests: a plain Smack client logged in to Prosody as that
 * user (password "pw"); and what the chat tests share. */
final class OtherPhone {
	/** An XMPP account that no backend user has. */
	static final String STRANGER = "999999";
	/** The XMPP connections made since a test cleared it (Smack tells of each at its first connect). */
	static final List<XMPPConnection> made = new CopyOnWriteArrayList<XMPPConnection>();
	static {
		// The listener is global to Smack, so made also gains the app's own connections and the
		// short-lived probes from canLogin, not only the phones built here.
		XMPPConnection.addConnectionCreationListener(new ConnectionCreationListener() {
			public void connectionCreated(XMPPConnection c) {
				made.add(c);
			}
		});
	}
	/**
	 * id is the XMPP login name that peers address as id@localhost; email is the backend email,
	 * and is empty for a stranger.
	 */
	final String id, email;
	/** The bodies of the chat messages it received, in order. */
	final List<String> received = new CopyOnWriteArrayList<String>();
	/**
	 * Built with presence on, so the account shows as online once it logs in.
	 */
	private final XMPPTCPConnection conn;

	/**
	 * Connect must come before login. getRoster right after login lets sees later read a roster
	 * that has tracked presence since then.
	 */
	private OtherPhone(String id, String email) throws Exception {
		this.id = id;
		this.email = email;
		conn = connection(true);
		conn.connect();
		conn.login(id, "pw");
		conn.getRoster();
		conn.addPacketListener(new PacketListener() {
			public void processPacket(Packet p) {
				// The filter passes only chat messages, so the cast holds; messages without a body
				// are skipped, so received holds only text.
				if (((Message) p).getBody() != null) received.add(((Message) p).getBody());
			}
		}, new MessageTypeFilter(Message.Type.chat));
	}

	/** A new backend user whose phone made its XMPP account (registerxmpp.php) and logged in. */
	static OtherPhone user(String name) throws Exception {
		// newUser answers "email id", so u is {email, id}.
		String[] u = newUser(name, "m", "pw").split(" ");
		post("registerxmpp.php", "email", u[0], "password", "pw");
		// The constructor takes the id first and the email second, the reverse of u.
		return new OtherPhone(u[1], u[0]);
	}

	/** A phone logged in as an XMPP account that the backend knows nothing of. */
	static OtherPhone stranger() throws Exception {
		// The account is made straight on the XMPP side, with no registerxmpp.php call, so no
		// backend user matches it and the email is left empty.
		backend.XmppAccounts.register(STRANGER, "pw");
		return new OtherPhone(STRANGER, "");
	}

	/** Ann, a new user saved as this phone's login, {email, id}; with her XMPP account when asked. */
	static String[] me(boolean xmppAccount) throws Exception {
		String[] u = newUser("Ann", "f", "pw").split(" ");
		// Without this call Ann has a backend login but no XMPP account.
		if (xmppAccount) post("registerxmpp.php", "email", u[0], "password", "pw");
		// saveLogin takes email, password, id in that order.
		saveLogin(u[0], "pw", u[1]);
		return u;
	}

	/**
	 * Security mode required makes the connection fail unless TLS is set up. presence false is
	 * used for probes, so a probe login announces nothing to others.
	 */
	private static XMPPTCPConnection connection(boolean presence) {
		ConnectionConfiguration cc = new ConnectionConfiguration("localhost", 5222, "localhost");
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		cc.setSendPresence(presence);
		return new XMPPTCPConnection(cc);
	}

	/** Whether Prosody takes this login (on another resource, without presence). */
	static boolean canLogin(String id) throws Exception {
		XMPPTCPConnection c = connection(false);
		c.connect();
		try {
			// Any login failure gives false. connect() sits outside the try, so a failure to reach
			// the server throws instead of returning false.
			c.login(id, "pw", "probe");
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			c.disconnect();
		}
	}

	/** How many of the connections made are still connected. */
	static int stillConnected() {
		int n = 0;
		// Counts every entry in made, whoever created it; probes have already disconnected and so
		// do not count.
		for (XMPPConnection c : made) if (c.isConnected()) n++;
		return n;
	}

	void send(String toId, String body) throws Exception {
		// Sent as type chat to the bare address, so a peer's chat filter accepts it.
		Message m = new Message(toId + "@localhost", Message.Type.chat);
		m.setBody(body);
		conn.sendPacket(m);
	}

	/** Waits until what this phone sent so far has gone through the server: a note to the peer got there. */
	void syncThrough(OtherPhone peer) throws Exception {
		// nanoTime makes each note distinct, so contains cannot match a note from an earlier sync.
		String note = "sync " + System.nanoTime();
		send(peer.id, note);
		waitUntil(() -> peer.received.contains(note));
	}

	/** Waits until it sees the user online: asks once to see their presence; the server keeps the
	 * request until the app's roster, which accepts all, is there to answer it at the app's login. */
	void waitToSee(String userId) throws Exception {
		Presence p = new Presence(Presence.Type.subscribe);
		p.setTo(userId + "@localhost");
		conn.sendPacket(p);
		waitUntil(() -> sees(userId));
	}

	boolean sees(String userId) {
		// Gives false until an available presence from that user has reached this roster.
		return conn.getRoster().getPresence(userId + "@localhost").isAvailable();
	}

	void close() {
		try {
			// Errors on disconnect are ignored, so close can be called in cleanup even when the
			// connection already dropped.
			conn.disconnect();
		} catch (Exception e) {
		}
	}

	/** Stores a chat message on the phone, as the chat screens do. */
	static void store(String otherId, String name, String myEmail, String who, String text) {
		// The keys must be the ones sqlData.addMessage reads.
		HashMap<String, String> q = new HashMap<String, String>();
		q.put("id", otherId);
		q.put("myemail", myEmail);
		q.put("name", name);
		q.put("message", text);
		q.put("who", who);
		sqlData sql = new sqlData(app());
		sql.addMessage(q);
		// Each helper call opens and closes its own sqlData, so no database handle stays open
		// between calls.
		sql.close();
	}

	/** The stored conversation, "who:message" oldest first, null when none. */
	static List<String> stored(String otherId, String myEmail) {
		sqlData sql = new sqlData(app());
		// Returned as sqlData gives it, so callers must allow null.
		List<String> m = sql.getMessage(otherId, myEmail);
		sql.close();
		return m;
	}

	static String last(List<String> l) {
		// Throws on an empty list and on null, so use it only when stored returned messages.
		return l.get(l.size() - 1);
	}

	/** The class of the next activity the activity started, null when none. */
	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// The shadow hands out each started intent once, so a second call returns the one after
		// it, or null.
		return i == null ? null : i.getComponent().getClassName();
	}

	static String s(int res) {
		// Resolved through the application context, so it matches what the screens show.
		return app().getString(res);
	}
}
