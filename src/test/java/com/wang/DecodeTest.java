/*
 * Unit-tests the static helpers of Decode in this process: what main prints, byte-to-hex
 * formatting, and date parsing whose pattern depends on the number of dashes.
 */
package com.wang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Test;

public class DecodeTest {

	@Test
	public void mainPrintsTheTableValues() {
		// System.out is swapped for a buffer and restored in finally, so a main that throws cannot
		// leave later output going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			Decode.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] values = buf.toString().trim().split("\\s+");
		// Sorting makes the check independent of the order in which main prints its values.
		Arrays.sort(values);
		assertEquals(Arrays.asList("0", "1", "2"), Arrays.asList(values));
	}

	@Test
	public void binaryToHexString() {
		// Each byte is expected as two upper-case hex digits, joined by colons. 0xA0 needs a cast
		// because it is out of range for a Java byte.
		assertEquals("1F:A0:00", Decode.BinaryToHexString(new byte[] { 0x1F, (byte) 0xA0, 0 }));
		assertEquals("", Decode.BinaryToHexString(new byte[0]));
	}

	@Test
	public void getDatePicksThePatternByDashes() throws Exception {
		assertEquals(new SimpleDateFormat("yyyy").parse("2015"), Decode.getDate("2015"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2015-04-21"), Decode.getDate("2015-04-21"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse("2015-04-21-15-00-02"),
				Decode.getDate("2015-04-21-15-00-02"));
	}

	@Test
	public void getDateRejectsWhatDoesNotComeBackTheSame() {
		// An impossible day of the month, text with no digits, and a string with six dashes should
		// each give null.
		assertNull(Decode.getDate("2015-02-30"));
		assertNull(Decode.getDate("April"));
		assertNull(Decode.getDate("2015-04-21-15-00-02-01"));
	}
}
