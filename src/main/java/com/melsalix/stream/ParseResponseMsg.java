/*
 * Reads an RTSP response straight from the socket stream and returns its status code, or 2999 on
 * any failure. It reads the status line byte by byte up to CR and then swallows the following
 * byte. For codes 200, 401 and 501 it parses header lines until a blank line, storing the session
 * id, DST flag, time zone, SEED use and the digest realm and nonce into ITX statics. For DESCRIBE
 * it then reads Length bytes of body so that they can be logged.
 */
package com.melsalix.stream;

import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.io.EOFException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class ParseResponseMsg {
	
	/**
	 * Renders each char as two hex digits plus a space, e.g. "A\r" becomes "41 0D ".
	 */
	private static String stringToHex(String strem) {
		String ret = "";
		for (int i = 0; i < strem.length(); i++ ) {
			ret += String.format("%02X ", Integer.valueOf(strem.charAt(i)));
		}
		
		return ret;
	}
	
	public static int parse_server_response ( InputStream is ) {
		int response_code = 2999;
		String message = "";
		try {
			byte ch;
			int r;
			while ( (ch = (byte) (r = is.read())) != 13 ) {
				if ( r == -1 ) throw new EOFException();
				message += (char) ch;
			}
			message += (char) (byte) is.read();
			
			StringTokenizer st = new StringTokenizer ( message );
			// Skips the protocol token, so "RTSP/1.0 200 OK" yields 200.
			st.nextToken();
			response_code = Integer.parseInt ( st.nextToken() );
			
			if ( response_code == 200 || response_code == 401 || response_code == 501 ) {
				message = "";
				int length = 0;
				boolean seed = false;
				// A CR as the first byte of a line marks the blank line that ends the headers;
				// otherwise that byte starts the line and the inner loop reads the rest.
				while ( (ch = (byte) (r = is.read())) != 13 ) {
					if ( r == -1 ) throw new EOFException();
					message += (char) ch;
					
					while ( (ch = (byte) (r = is.read())) != 13 ) {
						if ( r == -1 ) throw new EOFException();
						message += (char) ch;
					}
					message += (char) (byte) is.read();
					
					st = new StringTokenizer ( message );
					String head = st.nextToken();
					String data = st.nextToken();
					Log.d(ParseResponseMsg.class.getSimpleName(), head+data);
					if ( head.indexOf ( "Session" ) != -1 ) {
						ITX.RTSPid = data;
					}
					if (head.indexOf ("dst_onoff") != -1) {
						ITX.infoDst = Validator.stringToInt(data);
					}
					if (head.indexOf ("time_zone") != -1) {
						ITX.infoTimeZone = Validator.stringToInt(data);
					} 
					if (head.indexOf ( "Length") != -1 ) {
						length = Integer.parseInt ( data ); 
					}
					
					// On OPTIONS, every line other than Security-Type copies seed into useSEED, so
					// useSEED ends true only if a SEED_128/video1 line was seen.
					if ( ITX.command.equals ( "OPTIONS" ) ) {
						if(head.indexOf("Security-Type") >= 0) {
							if(data.indexOf("SEED_128/video1") >= 0) {
								ITX.useSEED = seed = true;
							}
						} else {
							ITX.useSEED = seed;
						}
					}
					
					if ( response_code == 401 && ITX.command.equals ( "DESCRIBE" ) ) {
						// a challenge without its nonce is kept and the next line is appended to it
						int index;
						if ( ( index = message.indexOf ( "Digest realm=\"" ) ) == -1 ) {
							message = "";
							continue;
						}
						// Adding 14 skips past the text Digest realm=" so the substring runs up to
						// the closing quote.
						String realm = message.substring ( index += 14, message.indexOf ( "\"", index ) );
						
						if ( ( index = message.indexOf ( "nonce=\"" ) ) == -1 ) {
							continue;
						}
						String nonce = message.substring ( index += 7, message.indexOf ( "\"", index ) );
						
						ITX.realm = realm;
						ITX.nonce = nonce;
					}
					message = "";
				}
				// Consumes the byte after the CR of the blank line that ends the headers.
				is.read();
				
				if ( ITX.command.equals ( "DESCRIBE" ) ) {
					for ( int i = 0; i < length; i++ ) {
						message += ( char ) is.read();
					}
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			response_code = 2999;
		}
		
		if (response_code == 200) {
			Log.i(ParseResponseMsg.class.getSimpleName(), ITX.command + "  " + response_code + "  message : " + message + " \r\n" + stringToHex(message));
		} else {
			Log.e(ParseResponseMsg.class.getSimpleName(), ITX.command + "  " + response_code + "  error message : " + message + " \r\n" + stringToHex(message));
		}

		return response_code;
	}
}
