/*
 * Encrypts and decrypts bytes and strings with AES in CBC mode with PKCS5 padding. An index from 1
 * to 7 picks both the key and the IV, each as a fixed hex slice of one master string. The string
 * methods convert text to and from UTF-8 through GeneralUtilities and then delegate to the byte
 * methods. The byte methods rebuild the key and IV with getKey and getInputVector on every call.
 * Every public method catches any exception, logs it and returns null, so callers must check for
 * null rather than catch.
 */
package com.garbevia.bestring.utilities;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class contains encrypt and decrypt functions.
 * 
 */
public class EncryptionUtilities {

	// Hex master string; keys and IVs are slices of it picked by index.
	private static final String key = "f7425fb75a519483161c145b4a445f66c2c5a59008069b30bcf6cae32a23e5f45ca098cc1dd6e54645db1926a326692d7f96b675150f3c8c6eecb6c8a05a0cbc8692923e4de379b12f944209b00ffb5ee7739828c05281e8411296cff1f4f0710680343952d2b83c413f49cef824673336806aa89a404584f04a802719b36285270ee0d54af899ba49dde5a311e8f72acb7e3f58ed1a6e92006466872d21a5548e7b253286e9b9bed0f00d4550e645cb1bea2268d7abfd69ea5b79d23d35944c8902cc881038b304ccb967fecfed01d840042de28d39cfdbf152d25e4f6dde15d95e7478d55069f1660776a7b4958f36a9fd6a8b65a0f1144aadb721b78ee0fe40112defc4a33d1afd8db940d91cbf5d87873113250988a854507765ee36af6c";
	private FCSLogger logger = null;
	public EncryptionUtilities() {
		logger=FCSLogger.getInstance(); 
	}
	/**
	 * Description : This method will encrypt the data with AES/CBC, using a key
	 * and an input vector taken from different points of the master string.
	 * 
	 * @param data
	 *            - Data to be encrypted - bytes.
	 * @param key
	 *            - Index value for the key.
	 * @return Encrypted data - bytes, or null on failure.
	 */
	public byte[] encrypt(byte[] data,int key) {
		// Stays null unless doFinal completes, which is how a failure reaches the caller.
		byte[] eData=null;
		try{
			logger.method_entry_trace();
			SecretKey eKey=this.getKey(key);
			IvParameterSpec ivSpec = getInputVector(key);
			// A new Cipher is created on each call, so no cipher state is shared between calls.
			Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encryptor.init(Cipher.ENCRYPT_MODE, eKey, ivSpec);
			eData = encryptor.doFinal(data);
		}catch (Exception e) {
			logger.exception(null, e);
                }
		return eData;
	}
	
	public String encrypt(String data,int key){
		String encryptedString=null;
		try{
			logger.method_entry_trace();
		// A null data string throws here, and the method then returns null.
		byte[] unencryptedBytes=data.getBytes("UTF8");
		byte[] encryptedBytes=encrypt(unencryptedBytes,key);
		encryptedString=GeneralUtilities.byteArrayToString(encryptedBytes);
		}catch(Exception e){
			logger.exception(null, e);
		}
		return encryptedString;
	}
	/**
	 * Description : This method will decrypt the data with AES/CBC, using a key
	 * and an input vector taken from different points of the master string.
	 * 
	 * @param data
	 *            - Data to be decrypted - Bytes.
	 * @param key
	 *            - Index value for the key.
	 * @return Decrypted data - Bytes, or null on failure.
	 */

	public byte[] decrypt(byte[] data,int key) {
		byte[] eData=null;
		try{
			logger.method_entry_trace("byte[], key");
		SecretKey eKey=this.getKey(key);
		IvParameterSpec ivSpec = getInputVector(key);
		Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Decryption must use the same index as encryption, because the index alone fixes both the
		// key and the IV.
		encryptor.init(Cipher.DECRYPT_MODE, eKey, ivSpec);
		eData = encryptor.doFinal(data);
			}catch (Exception e) {
			logger.exception(null, e);
		}
		return eData;
	}
	
	public String decrypt(String data,int key){
		String decryptedString=null;
		try{
		logger.method_entry_trace("String,Key");
		// Turns the text back into ciphertext bytes for the byte decrypt, mirroring the
		// byteArrayToString step in the string encrypt.
		byte[] encryptedBytes=GeneralUtilities.stringToByteArray(data);
		byte[] decryptedBytes=this.decrypt(encryptedBytes, key);
		// A wrong index, key or padding makes the byte decrypt return null, so no string is built
		// and the result stays null.
		if(decryptedBytes!=null){
			decryptedString=new String(decryptedBytes,"UTF8");
		}		
		}
		catch(Exception e){
			logger.exception(null, e);
		}
		return decryptedString;
	}

	/**
	 * Description : This method makes a key from a 63 hex character slice of
	 * the master string.
	 * 
	 * @param keyIndex
	 *            - Index value for the key.
	 * @return key.
	 */

	private SecretKey getKey(int keyIndex) {
		String keySequence = null;
		// Each branch takes 63 hex digits (for example 90 - 27 = 63). An index outside 1 to 7
		// leaves keySequence null, BigInteger then throws, and the calling method returns null.
		if (keyIndex == 1) {
			keySequence = key.substring(27, 90);
		}
		if (keyIndex == 2) {
			keySequence = key.substring(132, 195);
		}
		if (keyIndex == 3) {
			keySequence = key.substring(267,330);
		}
		if (keyIndex == 4) {
			keySequence = key.substring(69, 132);
		}
		if (keyIndex == 5) {
			keySequence = key.substring(312, 375);
		}
		if (keyIndex == 6) {
			keySequence = key.substring(500, 563);
		}
		if(keyIndex==7){
			keySequence = key.substring(433, 496);
		}
		// 63 hex digits hold at most 252 bits, so toByteArray gives at most 32 bytes, and fewer
		// when the slice has leading zero digits. Cipher.init throws unless the key is 16, 24 or
		// 32 bytes.
		byte[] encoded = new BigInteger(keySequence, 16).toByteArray();
		SecretKey secureKey = new SecretKeySpec(encoded, "AES");
		return secureKey;
	}

	/**
	 * Uses the same index scheme as getKey, but each slice is 31 hex digits (125 - 94 = 31), so it
	 * holds at most 124 bits and toByteArray yields at most 16 bytes. AES/CBC needs exactly 16,
	 * and a shorter IV makes Cipher.init throw.
	 */
	private IvParameterSpec getInputVector(int ivIndex) {
		String sequence = null;
		if (ivIndex == 1) {
            sequence = key.substring(94, 125);
        }
		if (ivIndex == 2) {
             sequence = key.substring(124, 155);
        }
		if (ivIndex == 3) {
            sequence = key.substring(472, 503);
        }
		if (ivIndex == 4) {
            sequence = key.substring(12, 43);
        }
		if (ivIndex == 5) {
            sequence = key.substring(200, 231);
        }
		if (ivIndex == 6) {
             sequence = key.substring(66, 97);
        }
		if(ivIndex==7){
             sequence = key.substring(519, 550);
        }
		byte[] ivEncoded = new BigInteger(sequence, 16).toByteArray();
		IvParameterSpec ivSpec = new IvParameterSpec(ivEncoded);
		return ivSpec;
	}
}
