/*
 * Tests settings, help, about, feedback and the plain text screens, mostly by building each
 * activity and inspecting its views, menu starts and share data. button() searches the view tree
 * depth-first for the first Button with exactly the given text, and started() consumes the next
 * recorded activity start. shared() and noShare() read and clear the intent in the default share
 * history, which the screens' share item sets. The feedback tests also use the backend and its
 * stub/outbox to see what was kept.
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActivityChooserModel;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** settings, help, about, feedback and the text screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/** The button showing this text. */
	static Button button(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}

	private static Button find(View v, String text) {
		// contentEquals compares against the CharSequence, so the text must match exactly; a
		// failed search returns null and the click that follows throws.
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = find(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		}
		return null;
	}

	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Null when nothing was started, which the tests assert directly.
		return i == null ? null : i.getComponent().getClassName();
	}

	/** The text the screen's share item would send (null when none was set). */
	private static String shared(Context a) {
		// The model is looked up per context and file name, so help and about write to the same
		// entry; noShare clears it between screens.
		Intent i = ActivityChooserModel.get(a, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		return i == null ? null : i.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void noShare(Context a) {
		ActivityChooserModel.get(a, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).setIntent(null);
	}

	@Test
	public void settingsKeepTheNotificationSound() {
		CheckBox cb = Robolectric.buildActivity(settings.class).setup().get().findViewById(R.id.cbSound);
		assertTrue(cb.isChecked());
		cb.performClick();
		// A fresh settings activity shows the box unchecked, so the click was saved and not only
		// shown.
		assertFalse(((CheckBox) Robolectric.buildActivity(settings.class).setup().get().findViewById(R.id.cbSound)).isChecked());
	}

	@Test
	public void helpExpandsAnswersAndOpensScreens() {
		help h = Robolectric.buildActivity(help.class).setup().get();
		ExpandableListView elv = h.findViewById(R.id.lvExp);
		// With every group collapsed, flat position 16 is group 16; once it is expanded, position
		// 17 is its first child, whose childName is q_rate.
		elv.performItemClick(null, 16, 16);
		assertTrue(elv.isGroupExpanded(16));
		assertEquals(h.getString(R.string.q_rate), ((Map<?, ?>) elv.getItemAtPosition(17)).get("childName"));
		// Collapsed again so the next flat positions are computed by getFlatListPosition, not
		// assumed.
		elv.collapseGroup(16);
		Class<?>[] other = { settings.class, terms.class, policy.class, about.class, feedback.class, mainHelp.class };
		elv.expandGroup(28);
		for (int c = 0; c < other.length; c++) {
			// Children 0 to 5 of group 28 open the six screens in the order of the other array.
			elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(28, c)), 0);
			assertEquals(other[c].getName(), started(h));
		}
		elv.expandGroup(27);
		elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(27, 0)), 0);
		assertEquals(mainHelp.class.getName(), started(h));
		button(h, "Read the introduction").performClick();
		assertEquals(introduction.class.getName(), started(h));
		shadowOf(h).clickMenuItem(R.id.action_settings);
		assertEquals(settings.class.getName(), started(h));
	}

	@Test
	public void helpAndAboutShareTheApp() {
		// The share_text string followed by the store page address ending in the app's package
		// name.
		String text = app().getString(R.string.share_text) + "https://play.google.com/store/apps/details?id=" + app().getPackageName();
		noShare(app());
		Robolectric.buildActivity(help.class).setup().get();
		assertEquals(text, shared(app()));
		noShare(app());
		about a = Robolectric.buildActivity(about.class).setup().get();
		assertEquals(text, shared(app()));
		button(a, "How to use").performClick();
		assertEquals(help.class.getName(), started(a));
		shadowOf(a).clickMenuItem(R.id.help);
		assertEquals(help.class.getName(), started(a));
	}

	private static JSONArray feedbackKept() throws Exception {
		// The backend's stub outbox lists everything kept; its feedback array grows by one per
		// sent feedback.
		return post("stub/outbox").getJSONArray("feedback");
	}

	@Test
	public void feedbackIsSent() throws Exception {
		backend();
		String[] u = newUser("Fay", "f", "pw1").split(" ");
		saveLogin(u[0], "pw1", u[1]);
		final feedback f = Robolectric.buildActivity(feedback.class).setup().get();
		((Spinner) f.findViewById(R.id.spinnerFeedback)).setSelection(2);
		((EditText) f.findViewById(R.id.editTextFeed)).setText("Please add chess");
		button(f, "Send").performClick();
		// Sending is asynchronous; the start of dashBoard marks that it finished.
		waitUntil(() -> shadowOf(f).peekNextStartedActivity() != null);
		assertEquals(dashBoard.class.getName(), started(f));
		assertEquals(f.getString(R.string.feed_sent), ShadowToast.getTextOfLatestToast());
		JSONArray all = feedbackKept();
		JSONObject last = all.getJSONObject(all.length() - 1);
		assertEquals(Integer.parseInt(u[1]), last.getInt("id"));
		assertEquals("Question", last.getString("subject"));
		assertEquals("Please add chess", last.getString("message"));
		assertEquals("feedback", last.getString("type"));
	}

	@Test
	public void feedbackEmptyOfflineOrRefused() throws Exception {
		backend();
		String[] u = newUser("Gus", "m", "pw2").split(" ");
		saveLogin(u[0], "pw2", u[1]);
		// Counted first, so the end can show that none of the three attempts added any feedback.
		int kept = feedbackKept().length();
		final feedback f = Robolectric.buildActivity(feedback.class).setup().get();
		button(f, "Send").performClick();
		// Empty text is ignored without a toast or a backend call.
		assertNull(ShadowToast.getLatestToast());
		EditText et = f.findViewById(R.id.editTextFeed);
		et.setText("Hello");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the network can be restored for the refused case below.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		button(f, "Send").performClick();
		assertEquals(f.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		// A wrong saved password makes the backend refuse the call, which shows just_error2.
		saveLogin(u[0], "wrong", u[1]);
		final feedback f2 = Robolectric.buildActivity(feedback.class).setup().get();
		((EditText) f2.findViewById(R.id.editTextFeed)).setText("Hello");
		button(f2, "Send").performClick();
		waitUntil(() -> f2.getString(R.string.just_error2).equals(ShadowToast.getTextOfLatestToast()));
		// None of the failures leaves either screen.
		assertNull(started(f));
		assertNull(started(f2));
		assertEquals(kept, feedbackKept().length());
	}

	@Test
	public void textScreensShowTheirText() {
		assertEquals(app().getString(R.string.intro_text), text(introduction.class, R.id.tvIntro));
		assertEquals(app().getString(R.string.main_help_text), text(mainHelp.class, R.id.tvMainHelp));
	}

	private static String text(Class<? extends Activity> screen, int id) {
		return ((TextView) Robolectric.buildActivity(screen).setup().get().findViewById(id)).getText().toString();
	}
}
