/*
 * Takes the sign-in form through empty fields, a wrong password and the right one, checking field
 * errors, the error dialog and what is saved in preferences.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import com.lorvafen.blizzard.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() {
		serve();
	}

	@Test
	public void emptyFieldsAreMarkedWrongPasswordShowsDialogRightOneIsStored() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText login = (EditText) a.findViewById(R.id.loginEtv), pass = (EditText) a.findViewById(R.id.passwordEtv);
		a.findViewById(R.id.signInBtn).performClick();
		// With both fields empty, only the login field gets the required-field error.
		assertEquals("Обязательное поле", String.valueOf(login.getError()));
		assertNull(pass.getError());
		login.setText("user@example.com");
		a.findViewById(R.id.signInBtn).performClick();
		assertEquals("Обязательное поле", String.valueOf(pass.getError()));
		// The test treats a still-enabled login field as proof that no request was sent.
		assertTrue("nothing sent", login.isEnabled());

		pass.setText("wrong");
		a.findViewById(R.id.signInBtn).performClick();
		waitUntil(() -> latestDialog() != null);
		assertEquals("Ошибка авторизации", message(latestDialog()));
		// A failed sign-in leaves AUTORIZED at 0 and keeps the screen open.
		assertEquals(0, prefs().getInt(LoginActivity.AUTORIZED, 0));
		assertFalse(a.isFinishing());

		pass.setText("secret2");
		a.findViewById(R.id.signInBtn).performClick();
		// Success finishes the activity and stores the flag, the login and the password.
		waitUntil(a::isFinishing);
		assertEquals(1, prefs().getInt(LoginActivity.AUTORIZED, 0));
		assertEquals("user@example.com", prefs().getString("login", ""));
		assertEquals("secret2", prefs().getString("pass", ""));
	}
}
