package com.melsalix.stream.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class RtpPacketTest {

	@Test
	public void payloadStartsAfterCsrcsAndExtension() {
		// 24 header bytes plus a 2-byte payload.
		ByteBuffer b = ByteBuffer.allocate(26);
		// 0x91 is version 2 with the extension bit and one CSRC. 0x80|96 is the marker plus PT 96.
		// SN and TS have their top bits set to check that they are read unsigned.
		b.put((byte) 0x91).put((byte) (0x80 | 96)).putShort((short) 0xFFFE).putInt(0xF0000000).putInt(7);
		b.putInt(9);	// one CSRC
		b.putShort((short) 0xABAC).putShort((short) 1).put(new byte[] {0x16, 0, 0, 4});	// extension of one word
		b.put(new byte[] {'a', 'b'}).flip();
		RtpPacket p = new RtpPacket(b.asReadOnlyBuffer());
		// 12 fixed bytes, plus 4 for the CSRC, plus 4 for the extension head, plus 4 for its one
		// word.
		assertEquals(24, p.getHeaderLength());
		assertArrayEquals(new byte[] {'a', 'b'}, p.getPayload());
		assertArrayEquals(new byte[] {0x16, 0, 0, 4}, p.getRtpHeader().getExtension());
		assertEquals(65534, p.getRtpHeader().getSN());
		assertEquals(0xF0000000L, p.getRtpHeader().getTS());
		assertEquals(1, p.getRtpHeader().getM());
		assertEquals(96, p.getRtpHeader().getPT());
	}
}
