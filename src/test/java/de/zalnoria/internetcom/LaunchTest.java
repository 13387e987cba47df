package de.zalnoria.internetcom;

import static org.junit.Assert.*;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launch() {
		InternetTimerActivity a = Robolectric.buildActivity(InternetTimerActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("IC FREE", a.getSupportActionBar().getTitle());
		assertEquals(5, InternetTimerActivity.pager.getAdapter().getCount());
	}
}
