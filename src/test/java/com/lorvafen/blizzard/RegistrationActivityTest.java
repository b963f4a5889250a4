/*
 * Tests RegistrationActivity's form checks and the dialogs that follow a sign-up through the stub
 * server. The checks are tried in a fixed order, so each form state trips only the first one it
 * fails. A fresh address registers and signs in, while an address the server already knows shows
 * the registration error.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lorvafen.blizzard.activity.RegistrationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

	@Before
	public void setUp() {
		serve();
	}

	@Test
	public void checksInOrderMarkTheirFieldAndSendNothing() {
		RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// Each row holds the email, password, repeated password, the index into ids of the field
		// expected to carry the error, and that error text.
		String[][] steps = {{"", "", "", "0", "пустое поле"}, {"new@", "secret", "secret", "0", "неверный формат email"},
				{"a@example.com", "12345", "", "1", "пароль должен быть больше 6 символов"},
				{"a@example.com", "123456", "", "2", "пустое поле"}, {"a@example.com", "123456", "654321", "2", "Не совпадают поля"}};
		int[] ids = {R.id.loginEtv, R.id.passwordEtv, R.id.again_passwordEtv};
		for (String[] s : steps) {
			for (int i = 0; i < 3; i++) ((EditText) a.findViewById(ids[i])).setText(s[i]);
			a.findViewById(R.id.signUpBtn).performClick();
			// For example, the row with "12345" expects the error on ids[1], the password field.
			assertEquals(s[4], String.valueOf(((EditText) a.findViewById(ids[Integer.parseInt(s[3])])).getError()));
			// The form content staying visible is taken as proof that no request was sent.
			assertEquals("nothing sent", View.VISIBLE, a.findViewById(R.id.registration_content).getVisibility());
		}
	}

	@Test
	public void newEmailRegistersAndSignsInTakenOneShowsError() {
		// Mixed case and nanoTime give a new address on every run.
		String email = "New" + System.nanoTime() + "@Example.com";
		RegistrationActivity a = signUp(email, "123456");
		assertEquals("Успешная регистрация", title(latestDialog()));
		// The positive button of the success dialog finishes the activity, and the sign-in that
		// follows shows that the new account works.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(a::isFinishing);
		signIn(email, "123456");

		// The stub server already knows this address, so the registration fails and the screen
		// stays open.
		a = signUp("user@example.com", "secret2");
		assertEquals("Ошибка регистрации", title(latestDialog()));
		assertFalse(a.isFinishing());
	}
}
