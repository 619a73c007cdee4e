// Stands in for KISA's SEED-128 reference code (com.melsalix.util.SEED_KISA), with only the calls the app makes;
// the cipher itself is Bouncy Castle's SEEDEngine. The "round key" array carries the 16-byte user key in its first
// four words and is handed back by the callers unchanged.
package com.melsalix.util;

import java.util.Map;
import java.util.WeakHashMap;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class SEED_KISA {
	private static final Map<int[], SEEDEngine[]> engines = new WeakHashMap<int[], SEEDEngine[]>();

	public static void SeedRoundKey(int[] pdwRoundKey, byte[] pbUserKey) {
		for (int i = 0; i < 4; i++)
			pdwRoundKey[i] = (pbUserKey[4*i] & 0xFF) << 24 | (pbUserKey[4*i+1] & 0xFF) << 16 | (pbUserKey[4*i+2] & 0xFF) << 8 | (pbUserKey[4*i+3] & 0xFF);
	}

	public static void SeedEncrypt(byte[] pbData, int[] pdwRoundKey, byte[] outData) {
		engine(pdwRoundKey, 0).processBlock(pbData, 0, outData, 0);
	}

	public static void SeedDecrypt(byte[] pbData, int[] pdwRoundKey, byte[] outData) {
		engine(pdwRoundKey, 1).processBlock(pbData, 0, outData, 0);
	}

	private static SEEDEngine engine(int[] roundKey, int dir) {
		synchronized (engines) {
			SEEDEngine[] e = engines.get(roundKey);
			if (e == null) engines.put(roundKey, e = new SEEDEngine[2]);
			if (e[dir] == null) {
				byte[] key = new byte[16];
				for (int i = 0; i < 16; i++) key[i] = (byte) (roundKey[i/4] >>> (24 - 8*(i%4)));
				e[dir] = new SEEDEngine();
				e[dir].init(dir == 0, new KeyParameter(key));
			}
			return e[dir];
		}
	}
}
