/*
 * Collects an email, a password, its repeat and a sex choice, checks them in a fixed order, and
 * passes them to a LoginActivityLoader to sign up. onCreate binds the views and registers this
 * activity as the loader's handler. The sign-up button goes through onClick to the checks, which
 * either mark the first failing field and stop, or swap the form for a progress layout and call
 * signUp. The sign-up callbacks restore the form before showing a dialog, and the sign-in and
 * sign-out callbacks do nothing here.
 */
package com.lorvafen.blizzard.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.loader.LoginActivityLoader;

import java.util.regex.Pattern;

public class RegistrationActivity extends SherlockActivity implements
		LoginActivityLoader.LoginLoaderHandler, View.OnClickListener {

	EditText loginEtv, passwordEtv,again_passwordEtv;
	Button signUpBtn;
	LoginActivityLoader loginActivityLoader;
	LinearLayout registration_content, registarion_progress_bar;
	Spinner user_sex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		getSupportActionBar().setTitle("Регистрация нового пользователя");

		signUpBtn = (Button) findViewById(R.id.signUpBtn);
		user_sex=(Spinner) findViewById(R.id.user_sex_spinner);
		loginEtv = (EditText) findViewById(R.id.loginEtv);
		passwordEtv = (EditText) findViewById(R.id.passwordEtv);
		again_passwordEtv=(EditText) findViewById(R.id.again_passwordEtv);
		registration_content = (LinearLayout) findViewById(R.id.registration_content);
		registarion_progress_bar = (LinearLayout) findViewById(R.id.registarion_progress_bar);

		// The handler is set before any signUp call, so the sign-up callbacks reach this activity.
		loginActivityLoader = new LoginActivityLoader(this);
		loginActivityLoader.setHandler(this);

		signUpBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signUpBtn:
			signTryingUp();
			break;
		default:
			break;
		}
	}

	private static final Pattern rfc2822 = Pattern
			.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);

	/**
	 * The checks run in order and only the first failure marks a field. For example, a 5-character
	 * password fails the length check, so the repeat field is not looked at; a 6-character
	 * password passes the length check.
	 */
	private void signTryingUp() {
		if (loginEtv.getText().toString().equals("")) {
			loginEtv.setError("пустое поле");
		} else if (!rfc2822.matcher(loginEtv.getText().toString()).matches()) {
			loginEtv.setError("неверный формат email");
		} else if (passwordEtv.getText().toString().equals("")) {
			passwordEtv.setError("пустое поле");
		} else if (passwordEtv.getText().toString().length() < 6) {
			passwordEtv.setError("пароль должен быть больше 6 символов");
		}
		else if(again_passwordEtv.getText().toString().equals("")){
			again_passwordEtv.setError("пустое поле");
		}
		else if(!(passwordEtv.getText().toString().equals(again_passwordEtv.getText().toString()))) {
			// A mismatch marks both password fields, because neither one alone is known to be the
			// wrong one.
			passwordEtv.setError("Не совпадают поля");
			again_passwordEtv.setError("Не совпадают поля");
		}
		else {
			// The form is hidden before the request and comes back only through signUpComplete or
			// signUpError.
			setProgress(true);
			// The sex is sent as the string of the spinner's selected item.
			loginActivityLoader.signUp(loginEtv.getText().toString(),
					passwordEtv.getText().toString(),
					user_sex.getSelectedItem().toString());
		}
	}

	/**
	 * The form and the progress layout always get opposite visibilities: true shows progress,
	 * false shows the form.
	 */
	private void setProgress(Boolean flag) {
		if (flag) {
			registration_content.setVisibility(View.GONE);
			registarion_progress_bar.setVisibility(View.VISIBLE);
		} else {
			registration_content.setVisibility(View.VISIBLE);
			registarion_progress_bar.setVisibility(View.GONE);
		}
	}

	@Override
	public void signInHandler() {
		// ignore handler
	}

	@Override
	public void signInError() {
		// ignore handler
	}

	@Override
	public void signInFailure() {
		// ignore handler
	}

	@Override
	public void signOutHandler() {
		// ignore handler
	}

	@Override
	public void signUpComplete() {
		// The form is restored first so it is visible behind the dialog.
		setProgress(false);

		AlertDialog.Builder adb = new AlertDialog.Builder(RegistrationActivity.this);

		adb.setTitle("Успешная регистрация");
		adb.setMessage("Поздравляем, Вы успешно зарегистрировались на deals.example");
		adb.setPositiveButton("Вернуться", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				RegistrationActivity.this.finish();
			}

		});
		// Not cancelable, so the only way out is the button, which finishes this activity.
		adb.setCancelable(false);
		adb.show();
	}

	@Override
	public void signUpError() {
		setProgress(false);
		AlertDialog.Builder adb = new AlertDialog.Builder(RegistrationActivity.this);
		adb.setTitle("Ошибка регистрации");
		adb.setMessage("Возможно пользователь с таким именем уже существует");
		// Cancelable and without buttons, so dismissing it leaves the restored form open for
		// another try.
		adb.setCancelable(true);
		adb.show();
	}
}
