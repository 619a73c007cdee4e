package com.melsalix.stream.rtsp.client;

import com.melsalix.stream.rtsp.RTSPRequest;
import com.melsalix.stream.rtsp.Response;
import com.melsalix.stream.rtsp.RtspClient;
import com.melsalix.stream.rtsp.header.Header;
import com.melsalix.stream.rtsp.header.itx.SecurityType;

import java.util.Arrays;

public class RTSPOptionsRequest extends RTSPRequest {

	public RTSPOptionsRequest(String uri) {
		super(Method.OPTIONS, uri);
	}

	/**
	 * The reply's "Security-Type: SEED_128/video1" names the cipher, then the encrypted tracks
	 * (ParseResponseMsg reads the same header); without it nothing is encrypted.
	 */
	@Override
	public void handleResponse(RtspClient client, Response response) {
		if (response.getStatusCode() != 200) {
			return;
		}
		Header security = response.getHeader(SecurityType.NAME);
		String[] parts = security == null || security.getRawValue() == null ? new String[0]
				: security.getRawValue().split("[/,;\\s]+");
		client.setEncryption(parts.length > 0 ? parts[0] : null,
				parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
	}
}
