/*
 * Turns strings into hex-encoded AES ciphertext and back. The key depends on the mode field. At 1
 * or below, the caller's seed string goes into a SHA1PRNG SecureRandom, and a KeyGenerator draws a
 * 128-bit key from it. Above 1, the defaultKey bytes are used and the seed is ignored.
 * encryptString encrypts the text's bytes and hex-encodes the result; decryptString runs the same
 * steps in reverse. Mode is shared instance state, so callers must set it before each call.
 */
package com.jaldalio.ben.safenotespro;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
  // 128-bit AES key placeholder
  byte[] defaultKey = {0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0};
  private final String hexDigits = "0123456789ABCDEF";
  /**
   * Starts at 2, so without a setMode call both string methods use defaultKey.
   */
  int mode = 2;

  private byte[] decryptAes(byte rawKey[], byte cipherText[])
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException {
    SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
    // The bare "AES" transformation leaves the block mode and padding to the provider's defaults,
    // and encryptAes uses the same name.
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    return cipher.doFinal(cipherText);
  }

  private byte[] encryptAes(byte rawKey[], byte clearText[])
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException {
    SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    return cipher.doFinal(clearText);
  }

  private byte[] deriveKey(byte seed[]) throws NoSuchAlgorithmException {
    KeyGenerator kgen = KeyGenerator.getInstance("AES");
    // The seed is set before the generator is first used, so the key comes from this seeded source
    // and not from fresh system entropy.
    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
    sr.setSeed(seed);
    kgen.init(128, sr);
    SecretKey skey = kgen.generateKey();
    return skey.getEncoded();
  }

  public byte[] fromHex(String hexString) {
    // The output holds length/2 bytes, so an odd trailing digit is dropped; "0A1" yields one byte,
    // 0x0A. A non-hex pair throws NumberFormatException.
    byte encrypted[] = new byte[hexString.length() / 2];
    for (int i = 0; i < encrypted.length; i++) {
      String hex = hexString.substring(i * 2, i * 2 + 2);
      // Integer.valueOf("FF", 16) gives 255, and byteValue narrows it to -1, which restores the
      // signed byte.
      encrypted[i] = Integer.valueOf(hex, 16).byteValue();
    }
    return encrypted;
  }

  private void appendHexByte(StringBuffer sb, byte b) {
    // The mask after the shift removes sign extension: for b = -1, b >> 4 is -1 and & 0xf gives
    // 15, so the output is "FF" in uppercase.
    sb.append(hexDigits.charAt((b >> 4) & 0xf)).append(hexDigits.charAt(b & 0xf));
  }

  public String toHex(byte encrypted[]) {
    if (encrypted == null)
      return "";
    StringBuffer sb = new StringBuffer(encrypted.length * 2);
    for (int i = 0; i < encrypted.length; i++)
      appendHexByte(sb, encrypted[i]);

    return sb.toString();
  }

  public void setMode(int m) {
    this.mode = m;
  }

  public String encryptString(String keySeed, String encryptText) throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    String result;
    byte[] key = null;
    if ( mode <= 1 )
      key = deriveKey(keySeed.getBytes());
    else
      key = defaultKey;
    // getBytes and the new String in decryptString both use the platform default charset, so a
    // round trip relies on the same charset at both ends.
    byte resultBytes[] = encryptAes(key, encryptText.getBytes());
    result = toHex(resultBytes);
    return result;
  }

  public String decryptString(String keySeed, String decryptText) throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    String result;
    byte[] key = null;
    if ( mode <= 1 )
      key = deriveKey(keySeed.getBytes());
    else
      key = defaultKey;
    byte resultBytes[] = decryptAes(key, fromHex(decryptText));
    result = new String(resultBytes);
    return result;
  }
}
