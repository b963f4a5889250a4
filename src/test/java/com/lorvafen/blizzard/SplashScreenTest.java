package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.lorvafen.blizzard.activity.SelectCityActivity;
import com.lorvafen.blizzard.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void withoutLoginRoutesToCityChoiceAfterTimeout() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals("авторизация...", ((TextView) splash.findViewById(R.id.authotize_tv)).getText().toString());

		idleFor(SplashScreen.SPLASH_TIME_OUT);
		Intent next = nextStarted();
		assertEquals(SelectCityActivity.class.getName(), next.getComponent().getClassName());
	}
}
