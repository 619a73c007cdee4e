/*
 * Decrypts data in place with the SEED block cipher from SEED_KISA, using a 16-byte user key built
 * from a server id, a serial number and MAC bytes. The constructor builds that key and then the
 * 32-word round key that decrypt uses, both only when macStr is not null. Each 16-byte block is
 * decrypted on its own, with no chaining, through one scratch buffer shared by all calls.
 */
package com.melsalix.util;

import java.nio.ByteBuffer;

public class ITX_SEED {
	public 	static  final       int         ENC_TYPE_CAM_H264				= 0x00000001;
	public 	static  final       int         ENC_TYPE_CAM_H264_SPS			= 0x00000002;
	public 	static  final       int         ENC_TYPE_CAM_H264_PPS			= 0x00000004;
	public 	static  final       int         ENC_TYPE_CAM_JPEG				= 0x00000008;
	public 	static  final       int         ENC_TYPE_CAM_AUDIO				= 0x00000010;

	public 	static  final       int         ENC_TYPE_DVR_H264				= 0x00000100;
	public 	static  final       int         ENC_TYPE_DVR_JPEG				= 0x00000200;
	public 	static  final       int         ENC_TYPE_DVR_AUDIO			= 0x00000400;
	private byte[]					macaddr = {0, 17, 96, 0, 115};
	private byte[]					pbUserKey = new byte[16];			/*!< 128비트(16Byte) 사용자키 */
	private int[]					pdwRoundKey = null;		// 라운드키
	private	String 					keyStr;
	
	public class UnableDecryptSeedException extends Exception {

		private static final long serialVersionUID = 1350446364719164087L;
	}
	
	private byte[] decryptData = new byte[16];
	
	public ITX_SEED(String serialNo, String itxServerId, String macStr) throws IllegalArgumentException {
		if(macStr != null) {
			macaddr = ByteUtils.toBytes(macStr.trim(), 16);
			
			// 사용자 키 생성
			makePbKey(serialNo, itxServerId, macaddr);			
			// 라운드키 생성
			getRoundKey();
		}
		
	}
	
	private void makePbKey(String serialNo, String itxServerId, byte[] macaddr) {
		String key = itxServerId + serialNo;
		// Example: id plus serial of 10 characters with 8 MAC bytes gives 18 > 16, so len becomes
		// 6 and the key is the 10 text bytes plus the first 6 MAC bytes; when both together fall
		// short of 16, the remaining bytes stay zero.
		if(key.length() >= 16) {
			this.keyStr = key;
			this.pbUserKey = keyStr.substring(0, 16).getBytes();
		} else{
			// 16바이트가 될 때까지 mac 값으로 채운다
			int len = macaddr.length;
			if(key.length() + macaddr.length > 16) {
				len = 16 - key.length();  
			}
			System.arraycopy(key.getBytes(), 0, this.pbUserKey, 0, key.length());
			System.arraycopy(macaddr, 0, this.pbUserKey, key.length(), len);	
		}
	}
	public int[] getRoundKey() {
		if(pdwRoundKey==null) {
			pdwRoundKey = new int[32];
			SEED_KISA.SeedRoundKey(pdwRoundKey, pbUserKey);
		}
		return pdwRoundKey;
	}
	
	public byte[] decrypt(byte[] data, int offset, int len, int frameType) throws UnableDecryptSeedException {
		
		int last = len + offset;
		
		if(len < 16) {
			
			return data;
		}
		
		// Example: offset 4, len 40 and an array of length 30 give len ((30-4)/16)*16 = 16, so one
		// block.
		if(data.length < last) { // data에 전체 데이터가 들어오지 않고, 부분만 넘어올때
			// 16byte 에 정렬된 부분만 복호화한다.
			len = ( (data.length - offset) / 16) * 16;
		}

		ByteBuffer bb = ByteBuffer.wrap(data, offset, len);
		byte[] enc = new byte[16];
		// Bytes after the last whole block are left as they are: len 40 decrypts bytes 0–31 and
		// leaves 32–39 untouched.
		int ivIndex = len / 16;
		
		for(int i=0;i<ivIndex;i++) {
			bb.get(enc);
			SEED_KISA.SeedDecrypt(enc, pdwRoundKey, this.decryptData);
			for(int j=0; j<16; ++j) {
				data[i*16+j+offset] = this.decryptData[j]; 
			}
		}
		
		return data;
	}
	
	public byte[] decrypt(byte[] data, int len, int frameType) throws UnableDecryptSeedException {
		
		return decrypt(data, 0, len, frameType);
	}
}
