/*
 * Checks how FPPreferences splits its work. Writes and removals go to the app's own file named by
 * pn(). Reads of keys missing there return values seeded in the default shared preferences.
 * contains looks only at the app file.
 */
package com.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FPPreferencesTest {
	@Test
	public void writesGoToTheAppFileAndReadsFallBackToTheDefaultPreferences() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences appFile = context.getSharedPreferences(FPConstants.getInstance().pn(), 0);
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
		// Seeds only the default preferences, so any read of these keys from the app file must
		// fall back.
		defaults.edit().putInt("count", 7).putString("name", "old").putBoolean("on", true).commit();
		FPPreferences preferences = FPPreferences.getInstance(context);

		preferences.put("name", "new");
		assertEquals("new", appFile.getString("name", ""));
		assertEquals("new", preferences.getString("name"));
		// count was never written through FPPreferences, so 7 comes from the default preferences.
		assertEquals(7, preferences.getInt("count", 0));
		assertTrue(preferences.getBoolean("on", false));
		// contains is false even though the fallback read returns a value.
		assertFalse(preferences.contains("count"));

		preferences.remove("name");
		assertFalse(appFile.contains("name"));
		// After removal, the read returns "", not the "old" value still held in the default
		// preferences.
		assertEquals("", preferences.getString("name"));
	}
}
