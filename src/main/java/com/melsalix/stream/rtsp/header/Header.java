package com.melsalix.stream.rtsp.header;

/**
 * One RTSP header, "Name: value" on the wire.
 */
public class Header {

	protected String name;
	protected String rawValue;

	/**
	 * A header line "Name: value"; text without a colon is the name alone.
	 */
	public Header(String header) {
		// Only the first colon splits, so later colons, as in a URI or a time, stay in the value.
		int colon = header.indexOf(':');
		if (colon < 0) {
			// rawValue stays null, and toString then prints "Name: " with nothing after it.
			name = header.trim();
		} else {
			name = header.substring(0, colon).trim();
			rawValue = header.substring(colon + 1).trim();
		}
	}

	public Header(String name, String value) {
		this.name = name;
		this.rawValue = value;
	}

	public String getName() {
		return name;
	}

	public String getRawValue() {
		return rawValue;
	}

	@Override
	public String toString() {
		return name + ": " + (rawValue == null ? "" : rawValue);
	}
}
