/*
 * Checks LimonBankFnHelper against the loopback serial stub, where every byte written is read
 * back, so exec must return exactly the frame it sent; also checks that exec answers an empty
 * array with no open port or a null request.
 */
package ru.quaralix.cachboxtouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LimonBankFnHelperTest {

	/**
	 * Builds 0x04, the payload length low byte then high byte, and then the payload plus two
	 * trailing bytes filled with i * 7; e.g. 3 gives {4, 3, 0, 21, 28, 35, 42, 49}.
	 */
	private static byte[] frame(int payloadLength) {
		byte[] frame = new byte[3 + payloadLength + 2];
		frame[0] = 0x04;
		frame[1] = (byte) payloadLength;
		frame[2] = (byte) (payloadLength >> 8);
		for (int i = 3; i < frame.length; i++)
			frame[i] = (byte) (i * 7);
		return frame;
	}

	@Test
	public void exchangesFramesOnTheOpenPort() {
		assertTrue(LimonBankFnHelper.openPort(RuntimeEnvironment.getApplication()));
		byte[] shortFrame = frame(3);
		assertArrayEquals(shortFrame, LimonBankFnHelper.exec(shortFrame, 1000));
		byte[] longFrame = frame(300); // length 0x012C: the high byte counts
		assertArrayEquals(longFrame, LimonBankFnHelper.exec(longFrame, 1000));
		assertTrue(LimonBankFnHelper.closePort());
		assertTrue(LimonBankFnHelper.closePort()); // closing again is harmless
	}

	@Test
	public void execWithoutPortOrRequestAnswersEmpty() {
		// The port is not open yet here, so nothing is exchanged.
		assertEquals(0, LimonBankFnHelper.exec(frame(3), 100).length);
		assertTrue(LimonBankFnHelper.openPort(RuntimeEnvironment.getApplication()));
		assertEquals(0, LimonBankFnHelper.exec(null, 100).length);
		assertTrue(LimonBankFnHelper.closePort());
	}
}
