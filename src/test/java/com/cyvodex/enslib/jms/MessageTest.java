/*
 * Checks how Message turns typed properties into text: a byte shows as its character, booleans as
 * "1" and "0", and a missing key as an empty String.
 */
package com.cyvodex.enslib.jms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageTest {

	@Test
	public void propertiesRenderAsText() {
		Message message = new Message();
		message.setByteProperty("byte", (byte) 'A');
		message.setBooleanProperty("yes", true);
		message.setBooleanProperty("no", false);
		assertEquals("A", message.getProperty("byte"));
		assertEquals("1", message.getProperty("yes"));
		assertEquals("0", message.getProperty("no"));
		assertEquals("", message.getProperty("absent"));
		assertEquals("String", message.getPropertyType("absent"));
	}
}
