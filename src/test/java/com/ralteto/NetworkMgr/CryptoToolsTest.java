/*
 * Drives CryptoTools.encrypt and decrypt with AES keys from a seeded builder, checking the length,
 * that the bytes change, and that only the matching key restores them.
 */
package com.ralteto.NetworkMgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
// The app's Application would start its own networking.
@Config(application = Application.class)
public class CryptoToolsTest {

	/**
	 * Fills a 16-byte key and IV from the seed: seed 1 gives key bytes 1 to 16 and IV bytes 3 to
	 * 18, seed 2 gives 2 to 17 and 6 to 21, so the two keys differ throughout.
	 */
	private static CryptoTools.EncryptionKey aesKey(int seed) {
		CryptoTools.EncryptionKey key = new CryptoTools.EncryptionKey(CryptoTools.EncryptionKeyType.EncryptionKeyAes);
		key.m_encryptionKey = new byte[16];
		key.m_iv = new byte[16];
		for (int i = 0; i < 16; i++) {
			key.m_encryptionKey[i] = (byte) (seed + i);
			key.m_iv[i] = (byte) (seed * 3 + i);
		}
		return key;
	}

	@Test
	public void aesRoundTripNeedsTheSameKey() throws Exception {
		// 13 bytes: CFB without padding must keep any length.
		byte[] data = "actionNext+13".getBytes("UTF-8");
		byte[] encrypted = CryptoTools.encrypt(data, aesKey(1));
		assertEquals(data.length, encrypted.length);
		assertFalse(Arrays.equals(data, encrypted));
		assertArrayEquals(data, CryptoTools.decrypt(encrypted, aesKey(1)));
		assertFalse(Arrays.equals(data, CryptoTools.decrypt(encrypted, aesKey(2))));
	}
}
