/*
 * Checks where the launcher activity sends the user: with no saved login it starts register, and
 * with an email, password and id saved in the "userdetails" preferences it starts dashBoard.
 */
package com.miraro.newclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * Builds MainActivity through its full start, requires that it is already finishing itself,
	 * and returns the class name of the activity it started.
	 */
	private String launch() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void opensRegisterWithoutSavedLogin() {
		assertEquals(register.class.getName(), launch());
	}

	@Test
	public void opensDashBoardWithSavedLogin() {
		RuntimeEnvironment.getApplication().getSharedPreferences("userdetails", Context.MODE_PRIVATE).edit()
				.putString("email", "ann@example.com").putString("password", "secret").putString("id", "1").commit();
		assertEquals(dashBoard.class.getName(), launch());
	}
}
