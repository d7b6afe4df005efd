/*
 * Checks CommonMethod's three swap methods on 12345678, and that decrypt turns both empty and null
 * input into an empty string.
 */
package com.selrador.dbsk.other;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonMethodTest {
	@Test
	public void swapsAsCommentedAndDecryptsEmptyToEmpty() {
		CommonMethod method = new CommonMethod();
		assertEquals("21436587", method.SwapNeighbour("12345678"));
		assertEquals("87645321", method.SwapHeadTailHT("12345678"));
		assertEquals("56781234", method.SwapHeadTailSerial("12345678"));
		assertEquals("", method.decrypt(""));
		assertEquals("", method.decrypt(null));
	}
}
