package com.sydedex.smartie.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class SignInTest extends AppTestCase {
	@Test
	public void signsInThroughMainActivity() throws Exception {
		MainActivity main = signIn("kim", "kim1234");
		assertEquals("kim@im.example", storage.getJID());
		assertTrue(storage.getLoginToken().length() > 0);
		for (String tag : new String[] { "organization", "mygroup", "record", "phonebook", "setup" })
			assertNotNull(shadowOf(main.getTabHost()).getSpecByTag(tag));
	}
}
