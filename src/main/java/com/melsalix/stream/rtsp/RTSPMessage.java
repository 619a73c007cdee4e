/*
 * Serializes RTSP messages: getBytes writes the subclass's start line, each header in the order it
 * was added, a blank line, then the raw body, and it refuses any message without CSeq. Header
 * lookup by name ignores case and returns the first match, so getCSeq only ever sees the first
 * CSeq header.
 */
package com.melsalix.stream.rtsp;

import com.melsalix.stream.rtsp.header.CSeqHeader;
import com.melsalix.stream.rtsp.header.Header;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * What requests and responses share: the headers in order and the body.
 */
public abstract class RTSPMessage implements Message {

	protected final List<Header> headers = new ArrayList<Header>();
	protected byte[] body = new byte[0];

	/** The first line, without its line end. */
	protected abstract String getStartLine();

	public void addHeader(Header header) {
		headers.add(header);
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}

	@Override
	public byte[] getBytes() throws MissingHeaderException {
		// Checked before anything is built, so a message without CSeq never produces partial
		// bytes.
		if (getCSeq() == null) {
			throw new MissingHeaderException(CSeqHeader.NAME);
		}
		StringBuilder sb = new StringBuilder(getStartLine()).append("\r\n");
		for (Header h : headers) {
			sb.append(h).append("\r\n");
		}
		sb.append("\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the head is text; the body is appended as bytes, so a binary body passes unchanged.
		byte[] head = sb.toString().getBytes(Charset.forName("UTF-8"));
		out.write(head, 0, head.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	@Override
	public CSeqHeader getCSeq() {
		Header h = getHeader(CSeqHeader.NAME);
		// A CSeq header that is a plain Header rather than a CSeqHeader counts as missing here.
		return h instanceof CSeqHeader ? (CSeqHeader) h : null;
	}

	@Override
	public Header getHeader(String name) {
		for (Header h : headers) {
			if (h.getName().equalsIgnoreCase(name)) {
				return h;
			}
		}
		return null;
	}
}
