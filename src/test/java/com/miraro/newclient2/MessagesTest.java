/*
 * Tests the messages screen with a running backend and OtherPhone chat users: messages are stored
 * on the phone with store, the screen is opened through a kept ActivityController, and rows are
 * read after forcing a layout. setUp creates this phone's user and Bob; tearDown takes any opened
 * screen through pause, stop and destroy before closing Bob's connection.
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.OtherPhone.*;
import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActivityChooserModel;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** messages: the conversations, newest first. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private String[] me;
	private OtherPhone bob;
	private ActivityController<messages> screen;

	@Before
	public void setUp() throws Exception {
		backend();
		me = me(true);
		bob = OtherPhone.user("Bob");
	}

	@After
	public void tearDown() {
		// screen stays null when a test never opened the screen.
		if (screen != null) screen.pause().stop().destroy();
		bob.close();
	}

	private messages open(Intent i) {
		screen = Robolectric.buildActivity(messages.class, i).setup();
		return screen.get();
	}

	/** The list, laid out. */
	private static ListView list(messages m) {
		ListView list = (ListView) m.findViewById(R.id.listView11);
		// A ListView creates child rows only when laid out, so without measuring and laying it out
		// at 480 by 800 getChildCount would be 0 and no row could be read or clicked.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** Each row as "name: last message". */
	private static List<String> rows(messages m) {
		ListView list = list(m);
		List<String> rows = new ArrayList<String>();
		for (int k = 0; k < list.getChildCount(); k++) {
			View row = list.getChildAt(k);
			rows.add(((TextView) row.findViewById(R.id.itemTvName3)).getText() + ": " + ((TextView) row.findViewById(R.id.message3)).getText());
		}
		return rows;
	}

	@Test
	public void listsConversationsNewestFirstWithPhotoAndOpensOne() throws Exception {
		// The second space-separated part of newUser's answer names Carl's photo on the backend
		// and is his id in store.
		String[] carl = newUser("Carl", "m", "pw").split(" ");
		File photo = new File(backend.Backend.imagesDir(), carl[1] + ".jpeg");
		photo.deleteOnExit();
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpeg", photo);
		try {
			// Bob's row shows his later message, and Carl's message, stored last, puts his row
			// first.
			store(bob.id, "Bob", me[0], "o", "hi Ann");
			store(bob.id, "Bob", me[0], "i", "see you");
			store(carl[1], "Carl", me[0], "o", "hello");
			messages m = open(null);
			assertEquals(Arrays.asList("Carl: hello", "Bob: see you"), rows(m));
			// Carl's photo is downloaded and shown instead of the padded placeholder
			waitUntil(() -> {
				ImageView iv = (ImageView) list(m).getChildAt(0).findViewById(R.id.messitemphoto);
				return iv.getDrawable() instanceof BitmapDrawable && iv.getPaddingLeft() == 0;
			});

			// Row 1 is Bob's, so the chat opens with his id and name.
			list(m).performItemClick(list(m).getChildAt(1), 1, 1);
			Intent chat = shadowOf(m).getNextStartedActivity();
			assertEquals(xmpp.class.getName(), chat.getComponent().getClassName());
			assertEquals(bob.id, chat.getStringExtra("oid"));
			assertEquals("Bob", chat.getStringExtra("oName"));
		} finally {
			photo.delete();
		}
	}

	@Test
	public void aMessageArrivingWhileOpenRefreshesTheList() throws Exception {
		OtherPhone carl = OtherPhone.user("Carl");
		OtherPhone stranger = OtherPhone.stranger();
		try {
			store(bob.id, "Bob", me[0], "o", "hi Ann");
			// Emptied so the count below covers only this screen's connections.
			made.clear();
			messages m = open(null);
			bob.waitToSee(me[1]);
			// one chat connection, though onCreate and onResume both ask for it
			assertEquals(1, made.size());
			bob.send(me[1], "news");
			waitUntil(() -> rows(m).equals(Arrays.asList("Bob: news")));
			// not on the phone yet: the name comes from otherprofile.php
			carl.send(me[1], "hello Ann");
			waitUntil(() -> rows(m).equals(Arrays.asList("Carl: hello Ann", "Bob: news")));
			// the backend has no such user: marked as spam and dropped
			stranger.send(me[1], "buy now");
			// The stranger's message never becomes a row; the test waits for the spam flag, then
			// checks the rows are unchanged.
			sqlData2 spam = new sqlData2(app());
			waitUntil(() -> spam.getSpam(STRANGER, me[1]));
			assertEquals(Arrays.asList("Carl: hello Ann", "Bob: news"), rows(m));
		} finally {
			carl.close();
			stranger.close();
		}
	}

	@Test
	public void emptyAndOffline() throws Exception {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		messages m = open(null);
		assertEquals(s(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		ViewGroup error = (ViewGroup) m.findViewById(R.id.errorLayout);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(s(R.string.no_messages), ((TextView) m.findViewById(R.id.tvSearchError)).getText().toString().trim());
		// The error layout's second child closes the screen.
		error.getChildAt(1).performClick();
		assertTrue(m.isFinishing());
	}

	@Test
	public void shareSettingsAndBackFromANotification() throws Exception {
		// Opened with the fromService extra; back and the home item then both start dashBoard, and
		// the screen is still not finishing at the end.
		messages m = open(new Intent(app(), messages.class).putExtra("fromService", "smth"));
		// The share intent is read from the ShareActionProvider's default history model.
		Intent share = ActivityChooserModel.get(m, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(s(R.string.share_text)));
		shadowOf(m).clickMenuItem(R.id.action_settings);
		assertEquals(settings.class.getName(), started(m));
		m.onBackPressed();
		assertEquals(dashBoard.class.getName(), started(m));
		shadowOf(m).clickMenuItem(android.R.id.home);
		assertEquals(dashBoard.class.getName(), started(m));
		assertFalse(m.isFinishing());
	}
}
