package com.miraro.newclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
	private String myEmail, myId;
	private String[] carl;
	private OtherPhone bob;
	private ActivityController<messages> screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
		String[] me = TestSupport.newUser("Ann", "f", "pw1").split(" ");
		String[] o = TestSupport.newUser("Bob", "m", "pw2").split(" ");
		carl = TestSupport.newUser("Carl", "m", "pw3").split(" ");
		myEmail = me[0];
		myId = me[1];
		TestSupport.post("registerxmpp.php", "email", myEmail, "password", "pw1");
		TestSupport.saveLogin(myEmail, "pw1", myId);
		bob = new OtherPhone(o[0], "pw2", o[1]);
	}

	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
		bob.close();
	}

	private messages open(Intent i) {
		screen = Robolectric.buildActivity(messages.class, i).setup();
		return screen.get();
	}

	/** Each row as "name: last message". */
	private static List<String> rows(messages m) {
		layout(m);
		ListView list = (ListView) m.findViewById(R.id.listView11);
		List<String> rows = new ArrayList<String>();
		for (int k = 0; k < list.getChildCount(); k++) {
			View row = list.getChildAt(k);
			rows.add(((TextView) row.findViewById(R.id.itemTvName3)).getText() + ": " + ((TextView) row.findViewById(R.id.message3)).getText());
		}
		return rows;
	}

	private static void layout(messages m) {
		View v = m.findViewById(R.id.listView11);
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	@Test
	public void listsConversationsNewestFirstWithPhotoAndOpensOne() throws Exception {
		File photo = new File(backend.Backend.imagesDir(), carl[1] + ".jpeg");
		photo.deleteOnExit();
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpeg", photo);
		try {
			ChatTest.store(bob.id, "Bob", myEmail, "o", "hi Ann");
			ChatTest.store(bob.id, "Bob", myEmail, "i", "see you");
			ChatTest.store(carl[1], "Carl", myEmail, "o", "hello");
			messages m = open(null);
			layout(m);
			assertEquals(Arrays.asList("Carl: hello", "Bob: see you"), rows(m));
			ListView list = (ListView) m.findViewById(R.id.listView11);
			// Carl's photo is downloaded and shown instead of the padded placeholder
			TestSupport.waitUntil(() -> {
				layout(m);
				ImageView iv = (ImageView) list.getChildAt(0).findViewById(R.id.messitemphoto);
				return iv.getDrawable() instanceof BitmapDrawable && iv.getPaddingLeft() == 0;
			});

			list.performItemClick(list.getChildAt(1), 1, 1);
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
		OtherPhone carlsPhone = new OtherPhone(carl[0], "pw3", carl[1]);
		OtherPhone stranger = OtherPhone.stranger();
		try {
			ChatTest.store(bob.id, "Bob", myEmail, "o", "hi Ann");
			bob.subscribe(myId);
			messages m = open(null);
			TestSupport.waitUntil(() -> bob.sees(myId));
			bob.send(myId, "news");
			TestSupport.waitUntil(() -> rows(m).equals(Arrays.asList("Bob: news")));
			// not on the phone yet: the name comes from otherprofile.php
			carlsPhone.send(myId, "hello Ann");
			TestSupport.waitUntil(() -> rows(m).equals(Arrays.asList("Carl: hello Ann", "Bob: news")));
			// the backend has no such user: marked as spam and dropped
			stranger.send(myId, "buy now");
			sqlData2 spam = new sqlData2(TestSupport.app());
			TestSupport.waitUntil(() -> spam.getSpam(OtherPhone.STRANGER, myId));
			spam.close();
			assertEquals(Arrays.asList("Carl: hello Ann", "Bob: news"), rows(m));
		} finally {
			carlsPhone.close();
			stranger.close();
		}
	}

	@Test
	public void emptyAndOffline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		messages m = open(null);
		assertEquals(m.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		ViewGroup error = (ViewGroup) m.findViewById(R.id.errorLayout);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(m.getString(R.string.no_messages), ((TextView) m.findViewById(R.id.tvSearchError)).getText().toString().trim());
		error.getChildAt(1).performClick();
		assertTrue(m.isFinishing());
	}

	@Test
	public void shareSettingsAndBackFromANotification() throws Exception {
		messages m = open(new Intent(TestSupport.app(), messages.class).putExtra("fromService", "smth"));
		Intent share = ActivityChooserModel.get(m, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(m.getString(R.string.share_text)));
		shadowOf(m).clickMenuItem(R.id.action_settings);
		assertEquals(settings.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		m.onBackPressed();
		assertEquals(dashBoard.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		shadowOf(m).clickMenuItem(android.R.id.home);
		assertEquals(dashBoard.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		assertFalse(m.isFinishing());
	}
}
