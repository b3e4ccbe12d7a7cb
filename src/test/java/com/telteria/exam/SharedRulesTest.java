/*
 * Checks that the server URL and a version update setting survive dropping the SettingsManager
 * singleton, and that initSdks rebuilds the endpoint URLs from the stored server URL.
 */
package com.telteria.exam;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.settings.SettingsManager;
import config.AppConfig;
import network.UrlUtils;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

	@Test
	public void settingsSurviveANewStartAndPointTheUrlsAtTheServer() {
		SettingsManager.getInstance().setServerUrl("http://10.0.2.2:8080/");
		SettingsManager.getInstance().setVersionUpdateCheck("1.0.1", 2);
		// Clearing the singleton and AppConfig.serverUrl means the values below have to be read
		// back from storage.
		ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
		AppConfig.serverUrl = "";
		App.getInstance().initSdks();
		assertEquals(2, SettingsManager.getInstance().getVersionUpdateCheck("1.0.1"));
		assertEquals("http://10.0.2.2:8080/api/version/latest", UrlUtils.buildUrl(AppConfig.checkVersionUrl));
		assertEquals("http://10.0.2.2:8080/api/user/vip", UrlUtils.buildUrl(AppConfig.vipUrl));
	}
}
