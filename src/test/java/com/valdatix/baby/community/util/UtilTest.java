/*
 * Robolectric tests of UniqueIDGenerator and Validator.validateDate, with the SIM serial set
 * through the TelephonyManager shadow.
 */
package com.valdatix.baby.community.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void simSerial(String serial) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(serial);
	}

	@Test
	public void simSerialIsTheDeviceId() {
		// An 11-digit SIM serial is used as the device id unchanged.
		simSerial("89490200001");
		assertEquals("89490200001", UniqueIDGenerator.getUniqueId(app));
	}

	@Test
	public void shortSimSerialGivesGeneratedIdKeptInFiles() {
		// A 4-digit serial is not used; the generated id is all digits and the same on a second
		// call.
		simSerial("1234");
		String id = UniqueIDGenerator.getUniqueId(app);
		assertNotEquals("1234", id);
		assertTrue(id.matches("\\d+"));
		assertEquals(id, UniqueIDGenerator.getUniqueId(app));
	}

	@Test
	public void datesAreNormalized() {
		// Dates come back as day.month.year without leading zeros; the two-digit year in
		// "01.02.14" becomes 2014.
		assertEquals("1.2.2014", Validator.validateDate(app, "1.2.2014"));
		assertEquals("1.2.2014", Validator.validateDate(app, "01.02.14"));
		assertEquals("1.2.1999", Validator.validateDate(app, "1.2.1999"));
		// Impossible days such as 31 February give null rather than rolling over into March.
		assertNull(Validator.validateDate(app, "31.2.2014"));
		// A two-digit year is accepted only in the zero-padded form; "1.2.14", extra parts or a
		// named month give null.
		assertNull(Validator.validateDate(app, "1.2.14"));
		assertNull(Validator.validateDate(app, "1.2.20.14"));
		assertNull(Validator.validateDate(app, "01.Feb.14"));
	}

}
