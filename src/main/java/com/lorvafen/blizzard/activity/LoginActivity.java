/*
 * Signs the user in. Tapping the button checks that both fields are filled, then starts the
 * loader's sign-in, swaps the form for a progress panel and disables the inputs. Every sign-in
 * outcome callback re-enables the inputs and shows the form again. On success, an authorized flag
 * and the entered credentials go into the "blizzard" preferences and the screen closes. On a
 * server error or a network failure, an error dialog is built instead.
 */
package com.lorvafen.blizzard.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.loader.LoginActivityLoader;
import com.lorvafen.blizzard.utils.ErrorDialogBuilder;

public class LoginActivity extends SherlockActivity implements View.OnClickListener, LoginActivityLoader.LoginLoaderHandler {

	/**
	 * Preference key whose value is set to 1 after a successful sign-in.
	 */
	public final static String AUTORIZED = "autorized";
	
	EditText loginTv, passTv;
	Button signInBtn;
	LinearLayout login_content, login_progress_bar;
	
	LoginActivityLoader loginActivityLoader;
	
	
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	
		getSupportActionBar().setTitle("Авторизация");
		
		loginTv = (EditText)findViewById(R.id.loginEtv);
		passTv = (EditText)findViewById(R.id.passwordEtv);
		signInBtn = (Button)findViewById(R.id.signInBtn);
		signInBtn.setOnClickListener(this);
		login_content = (LinearLayout)findViewById(R.id.login_content);
		login_progress_bar = (LinearLayout)findViewById(R.id.login_progress_bar);
		
		loginActivityLoader = new LoginActivityLoader(this);
		loginActivityLoader.setHandler(this);
		
	}

	private void setProgress(Boolean progress){
    	if(progress){
    		login_progress_bar.setVisibility(View.VISIBLE);
    		login_content.setVisibility(View.GONE);    		  		
    	} else {
    		login_progress_bar.setVisibility(View.GONE);
    		login_content.setVisibility(View.VISIBLE);  
    	}
    	
    }
	
	@Override
	public void signInHandler() {
		unfreezeUI();
		setProgress(false);
		
		// The fields were disabled during the request, so they still hold the submitted login and
		// password. commit() writes synchronously, so the values are saved before finish() closes
		// the screen.
		SharedPreferences sPref = getSharedPreferences("blizzard",MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putInt(AUTORIZED, 1);
		editor.putString("login", loginTv.getText().toString());
		editor.putString("pass", passTv.getText().toString());
		editor.commit();
		finish();
		
	}

	@Override
	public void signOutHandler() {
	

	}

	@Override
	public void signInError() {
		unfreezeUI();
		setProgress(false);
		new ErrorDialogBuilder(this, "Ошибка","Ошибка авторизации");
	}

	/**
	 * Network failure path: shows the internet dialog and restores the form, the same as the error
	 * path.
	 */
	public void signInFailure()
	{
        new ErrorDialogBuilder(this).showInetDialog();
        setProgress(false);
        unfreezeUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.signInBtn:
				
				String login = loginTv.getText().toString();
				String pass = passTv.getText().toString();
				
				// Login is checked first, so with both fields empty only the login field shows an
				// error.
				if(!login.equals("")){
					if(!pass.equals("")){
						
						// The request starts before the UI is frozen; each sign-in callback undoes
						// both the progress panel and the freeze.
						loginActivityLoader.signIn(login, pass);
						setProgress(true);
						freezeUI();
						
					} else {
						passTv.setError("Обязательное поле");
					}
				} else {
					loginTv.setError("Обязательное поле");
				}
															
				break;
		}
		
	}
	
	private void freezeUI(){
		loginTv.setEnabled(false);
		passTv.setEnabled(false);
		signInBtn.setEnabled(false);
	}
	
	private void unfreezeUI(){
		loginTv.setEnabled(true);
		passTv.setEnabled(true);
		signInBtn.setEnabled(true);
	}
	
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Drops the loader reference when the activity is destroyed.
		loginActivityLoader = null;
	}
	
	@Override
	public void signUpComplete() {
		
		
	}

	@Override
	public void signUpError() {
		
		
	}


	
	
}
