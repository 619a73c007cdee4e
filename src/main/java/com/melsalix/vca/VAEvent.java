/*
 * Decodes one little-endian binary record into fields, reading them in the order they appear, and
 * formats them as labelled lines for logging.
 */
package com.melsalix.vca;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VAEvent {
	int type;
	int object_id;
	int rule_id;
	int object_class;
	int ch;
	int x, y, w, h;
	long timeStamp;
	int snap_size;
	int snapshot;
	
	public VAEvent(byte [] data) {
		ByteBuffer bf = ByteBuffer.wrap(data);
		System.err.println("VA Event Stream : "+data);
		bf.order(ByteOrder.LITTLE_ENDIAN);
		// The layout takes 4+4+2+1+1+4×2+4+4+4 = 36 bytes; a shorter array makes ByteBuffer throw
		// BufferUnderflowException, and bytes after the 36th are ignored.
		type = bf.getInt();
		object_id = bf.getInt();
		// These reads are signed, so a 16-bit value of 0x8000 or more, or a byte of 0x80 or more,
		// comes out negative.
		rule_id = bf.getShort();
		object_class = bf.get();
		ch = bf.get();
		x = bf.getShort();
		y = bf.getShort();
		w = bf.getShort();
		h = bf.getShort();
		timeStamp = bf.getInt();
		snap_size = bf.getInt();
		snapshot = bf.getInt();
		
		
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("type: " + type).append("\n");
		sb.append("object_id: " + object_id).append("\n");
		sb.append("rule_id: " + rule_id).append("\n");
		sb.append("object_class: " + object_class).append("\n");
		sb.append("ch: " + ch).append("\n");
		sb.append("x,y: " + x+"x"+y).append("\n");
		sb.append("w,h: " + w+"x"+h).append("\n");
		sb.append("timeStamp: " + timeStamp).append("\n");
		sb.append("type: " + type).append("\n");
		sb.append("snap_size: " + snap_size).append("\n");
		sb.append("snapshot: " + snapshot).append("\n");
		
		
		return sb.toString();
	}

}
