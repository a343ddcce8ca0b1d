/*
 * Encrypts and decrypts byte arrays with AES in CFB mode without padding, using the key bytes and
 * IV carried by an EncryptionKey holder. The public encrypt and decrypt methods switch on the
 * holder's type and hand AES keys to the private helpers. Any other type falls through the switch
 * and the method returns null. Callers must fill m_encryptionKey and m_iv before calling, because
 * the constructor only records the type.
 */
package com.ralteto.NetworkMgr;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoTools {

	/**
	 * Mutable holder: the type is fixed at construction, while the key bytes and IV are public
	 * fields set afterwards by the caller.
	 */
	public static class EncryptionKey {
		/**
		 * Raw AES key bytes. Their length selects the AES variant: 16, 24 or 32 bytes; any other
		 * length makes cipher init throw InvalidKeyException.
		 */
		public byte [] m_encryptionKey;
		/**
		 * CFB needs a 16-byte IV; another length makes init throw
		 * InvalidAlgorithmParameterException. Decryption must use the same IV that was used to
		 * encrypt.
		 */
		public byte [] m_iv;
		private EncryptionKeyType m_encryptionKeyType;
		public EncryptionKey(EncryptionKeyType encryptionKeyType){
    		m_encryptionKeyType = encryptionKeyType;
    	}
    	public EncryptionKeyType getType(){
    		return m_encryptionKeyType;
    	}
    	
	}
	
    public static enum EncryptionKeyType {
    	EncryptionKeyAes(0),	
    	EncryptionKeyUnknown(1);
    	
    	private final int value;
        private EncryptionKeyType(int value) {
            this.value = value;
        }
        public int getValue() { 
        	return value; 
        }
        /**
         * Linear search over values(), mapping an integer code back to its constant. Unmatched
         * codes, e.g. 7, return EncryptionKeyUnknown rather than null.
         */
        public static EncryptionKeyType getEncryptionKeyType(int value) {
        	EncryptionKeyType encryptionKeyTypeArray[] = EncryptionKeyType.values();
            for (EncryptionKeyType encryptionKeyType : encryptionKeyTypeArray) {
                if(encryptionKeyType.getValue() == value)
                	return encryptionKeyType;
            }
            return EncryptionKeyUnknown;
    	}
    	
    };
    
    /**
     * Returns null, not an exception, when the key type is not AES.
     */
    public static byte [] encrypt(byte [] data, EncryptionKey encryptionKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
    	byte[] outputData = null;
    	switch(encryptionKey.getType()){
    	case EncryptionKeyAes:
    		outputData = encryptAes(data, encryptionKey);
    		break;
    	}
    	return outputData;
    }
    
    public static byte [] decrypt(byte [] data, EncryptionKey encryptionKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
    	byte[] outputData = null;
    	switch(encryptionKey.getType()){
    	case EncryptionKeyAes:
    		outputData = decryptAes(data, encryptionKey);
    		break;
    	}
    	return outputData;
    }

	private static byte [] encryptAes(byte[] data, EncryptionKey encryptionKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    	SecretKeySpec secretKeySpec = new SecretKeySpec(encryptionKey.m_encryptionKey, "AES");
    	// CFB acts as a stream mode, so with NoPadding the output is exactly as long as the input,
    	// e.g. 5 bytes in gives 5 bytes out.
    	Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
    	IvParameterSpec ivParams = new IvParameterSpec(encryptionKey.m_iv);
    	cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParams);
    	byte [] encrypted = cipher.doFinal(data);
    	return encrypted;
	}

	/**
	 * Mirrors encryptAes. Because there is no padding or authentication, a wrong key or IV yields
	 * garbage bytes rather than a BadPaddingException.
	 */
	private static byte [] decryptAes(byte[] data, EncryptionKey encryptionKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    	SecretKeySpec secretKeySpec = new SecretKeySpec(encryptionKey.m_encryptionKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(encryptionKey.m_iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte [] decrypted = cipher.doFinal(data);
    	return decrypted;
	}

}
