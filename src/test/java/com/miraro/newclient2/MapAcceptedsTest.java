package com.miraro.newclient2;

import static com.miraro.newclient2.MapTest.here;
import static com.miraro.newclient2.MapTest.mapOf;
import static com.miraro.newclient2.MapTest.message;
import static com.miraro.newclient2.MapTest.move;
import static com.miraro.newclient2.MapTest.shown;
import static com.miraro.newclient2.MapTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** mapaccepteds: my accepted meeting or meetings on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapAcceptedsTest {
	static final double LAT = 52.52, LNG = 13.405;

	static mapaccepteds open() throws Exception {
		mapaccepteds s = Robolectric.buildActivity(mapaccepteds.class).setup().get();
		TestSupport.waitUntil(() -> s.findViewById(R.id.progressBarAccepteds).getVisibility() == View.GONE);
		return s;
	}

	static void loaded(mapaccepteds s) throws Exception {
		TestSupport.waitUntil(() -> s.findViewById(R.id.llUsersList3).getVisibility() == View.VISIBLE);
	}

	/** Taps the list's row as the user would. */
	static void tapRow(mapaccepteds s, int position) {
		ListView lv = (ListView) s.findViewById(R.id.listViewUsers3);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void waitToast(int res) throws Exception {
		TestSupport.waitUntil(() -> text(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	static AlarmManager alarms() {
		return (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
	}

	/** The backend marks a user not active (no call of the app does that). */
	static void inactive(Person p) throws Exception {
		Object model = ClassLoader.getSystemClassLoader().loadClass("backend.Backend").getField("MODEL").get(null);
		synchronized (model) {
			Object u = model.getClass().getMethod("byId", int.class).invoke(model, Integer.parseInt(p.id));
			u.getClass().getField("active").setBoolean(u, false);
		}
	}

	/** Their photo on the backend, as their profile would have uploaded it. */
	static File photo(Person p) throws Exception {
		File f = new File(backend.Backend.imagesDir(), p.id + ".jpeg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpeg", f);
		return f;
	}

	@Test
	public void oneAcceptedMeeting() throws Exception {
		TestSupport.backend();
		Calendar past = Calendar.getInstance();
		past.add(Calendar.HOUR_OF_DAY, -1);
		String time = String.format("%02d:%02d", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
		Person ann = new Person("Ann", "f").me(), bob = new Person("Bob", "m");
		MapTest.meet(ann, bob, LAT, LNG, "at " + time + ". hi");
		here(LAT + 0.018, LNG);
		mapaccepteds s = open();
		loaded(s);
		assertEquals("Bob Test", shown(s, R.id.reqitemtvNameSurnameAge));
		assertEquals("id: " + bob.id, shown(s, R.id.reqitemid));
		assertEquals("at " + time + ". hi", shown(s, R.id.accitemtvtext));
		assertEquals("on way", shown(s, R.id.tvcond2));
		Marker place = mapOf(s, R.id.acmap).getMarkers().get(0);
		assertEquals(LAT, place.getPosition().latitude, 1e-9);
		assertEquals(text(R.string.meet_place_big), place.getTitle());
		TestSupport.waitUntil(() -> shown(s, R.id.TvMyDistance).equals("2.0 km"));
		assertEquals("1.2 miles", shown(s, R.id.TvMyDistanceMini));
		assertEquals(View.VISIBLE, s.findViewById(R.id.llResponseOffer).getVisibility());
		s.findViewById(R.id.bConfirmOffer).performClick();
		waitToast(R.string.offer_accepted);
		assertEquals(mapaccepteds.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		long now = System.currentTimeMillis();
		assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 24 * 3600 * 1000L);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(time, String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
	}

	@Test
	public void severalInActionAndFinish() throws Exception {
		TestSupport.backend();
		Person ann = new Person("Ann", "f").me().at(LAT, LNG), bob = new Person("Bob", "m").at(LAT, LNG), cy = new Person("Cy", "m");
		ann.post("onsearch2.php", "search", "tennis");
		bob.ask(ann);
		cy.ask(ann);
		ann.accept(bob, "11", LAT, LNG, "");
		ann.accept(cy, "22", LAT, LNG, "");
		bob.post("responseoffer.php", "oemail", ann.email, "responsetooffer", "11");
		bob.post("inaction.php");
		inactive(cy);
		File[] photos = { photo(bob), photo(cy) };
		try {
			here(LAT + 0.001, LNG);
			mapaccepteds s = open();
			loaded(s);
			assertEquals(2, ((ListView) s.findViewById(R.id.listViewUsers3)).getAdapter().getCount());
			assertEquals("Cy Test", shown(s, R.id.reqitemtvNameSurnameAge));
			tapRow(s, 1);
			assertEquals("Bob Test", shown(s, R.id.reqitemtvNameSurnameAge));
			assertEquals("in action", shown(s, R.id.tvcond2));
			tapRow(s, 0);
			assertEquals(text(R.string.just_not_active), ShadowToast.getTextOfLatestToast());
			File dir = s.getDir("imageDir", Context.MODE_PRIVATE);
			TestSupport.waitUntil(() -> new File(dir, bob.id + ".jpg").exists() && new File(dir, cy.id + ".jpg").exists());
			TestSupport.waitUntil(() -> shown(s, R.id.TvMyDistance).equals("0.1 km"));
			move(LAT + 0.002, LNG, 70000);
			move(LAT + 0.001, LNG, 140000);
			TestSupport.waitUntil(() -> s.findViewById(R.id.bInAction).getVisibility() == View.VISIBLE);
			s.findViewById(R.id.bInAction).performClick();
			assertEquals(text(R.string.q_in_action), message(ShadowAlertDialog.getLatestAlertDialog()));
			yes();
			waitToast(R.string.in_action);
			assertEquals(View.VISIBLE, s.findViewById(R.id.bFinishMeeting).getVisibility());
			s.findViewById(R.id.bShareAction).performClick();
			Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("'tennis'"));
			s.findViewById(R.id.bFinishMeeting).performClick();
			yes();
			waitToast(R.string.on_finish_rate);
			assertEquals(dashBoard.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
			JSONObject rate = ann.post("allowed_rate.php");
			assertEquals("Bob", rate.getJSONObject("1").getString("name"));
			assertEquals("Cy", rate.getJSONObject("2").getString("name"));
		} finally {
			photos[0].delete();
			photos[1].delete();
		}
	}
}
