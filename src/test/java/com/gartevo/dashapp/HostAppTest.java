/*
 * Checks, under Robolectric, that the plug-in's tests run as the host app: its package name, a
 * label that matches the app_name string, and the app_icon drawable as its icon.
 */
package com.gartevo.dashapp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostAppTest {
	@Test
	public void pluginRunsInsideTheHostAppWithItsResources() {
		Application application = RuntimeEnvironment.getApplication();
		assertEquals("com.gartevo.dashapp", application.getPackageName());
		assertEquals(application.getString(R.string.app_name), application.getApplicationInfo().loadLabel(application.getPackageManager()).toString());
		assertEquals(R.drawable.app_icon, application.getApplicationInfo().icon);
	}
}
