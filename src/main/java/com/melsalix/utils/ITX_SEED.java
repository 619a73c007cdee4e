/*
 * Holds a SEED cipher key derived from a user ID, a serial number and MAC bytes, and decrypts the
 * leading blocks of a buffer. The constructor builds the 16-byte user key and then expands it into
 * round keys through SEED_KISA. decrypt needs those round keys.
 */
package com.melsalix.utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class ITX_SEED {
  private static final boolean DEBUG = false;  
  /**
   * Replaced in the constructor before it is used.
   */
  private byte[] macaddr = {0, (byte)0x11, (byte)0x60, 0, (byte)0x73 };

  private byte[] pbUserKey = new byte[16];
	private int[] pdwRoundKey = null;
	
	private String keyStr;
	private byte[] decryptData = new byte[16];
	
	public ITX_SEED(String serialNumber, String userID, String macaddress) {
	  macaddr = ByteUtils.toBytes(macaddress, 16);
	  makePbKey(serialNumber, userID, macaddr);
	  getRoundKey();
	}
	
  // Key = userID + serialNumber, padded with the MAC address up to 16 bytes
  private void makePbKey(String serialNumber, String userID, byte[] macaddress) {
    // For example, userID "ab" with serial "1234" gives a 6-character key; with 16 MAC bytes,
    // targetLen is 10, which fills bytes 6–15 from the MAC.
    String key = userID+serialNumber;
    if(key.length() >= 16) { 
      keyStr = key;
      pbUserKey = keyStr.substring(0, 16).getBytes();
    } else {
      int targetLen = key.length()+macaddress.length > 16 ? 16-key.length() : macaddress.length;
      System.arraycopy(key.getBytes(), 0, pbUserKey, 0, key.length()); 
      System.arraycopy(macaddress, 0, pbUserKey, key.length(), targetLen);
    }
    debug(getClass().getSimpleName(), "USER KEY="+(new java.math.BigInteger(pbUserKey).toString(16)));
    
  }
  
	public int[] getRoundKey() {
	  // Computed once and cached; SEED uses 32 round-key ints.
	  if(pdwRoundKey == null) {
  	  pdwRoundKey = new int[32];
  	  com.melsalix.util.SEED_KISA.SeedRoundKey(pdwRoundKey, pbUserKey);
	  }
	  
	  return pdwRoundKey;
	}
	
	// Decrypts at most the first 128 bytes, in 16-byte blocks, in place
	public byte[] decrypt(byte[] data, int datalen) {
    int len = data.length;
    ByteBuffer buff = ByteBuffer.wrap(data);
    byte[] temp = new byte[16];

    // For example, datalen 40 gives 2 blocks and leaves the trailing 8 bytes untouched, while
    // datalen 200 is capped at 8 blocks.
    int loopcount = datalen < 128 ? datalen/16 : 8;
    for(int i = 0 ; i < loopcount ; i++) {
      buff.get(temp);
      debug("LiveReceiver", "orig: "+ com.melsalix.util.HexUtils.toHexString(temp, 16));
      // decryptData is an instance field reused for every block, so concurrent calls on one
      // instance would share it.
      com.melsalix.util.SEED_KISA.SeedDecrypt(temp, pdwRoundKey, decryptData);
      for(int j = 0 ; j < 16 ; j++){
        data[i*16+j] = decryptData[j];
      }
      debug("LiveReceiver", "128-bit 2: "+i+":"+com.melsalix.util.HexUtils.toHexString(data, i*16, 16)+"|"+com.melsalix.util.HexUtils.toHexString(temp, 16));
    }
    
    return data;
	}
	
	/**
	 * The body is empty, so debug calls print nothing, though their message strings are still
	 * built.
	 */
	private void debug(String tag, String message){
  }
}
