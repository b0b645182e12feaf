/*
 * Receives fingerprint outcomes; FingerprintCallback passes 1 for success and 0 for failure.
 */
package com.jaldalio.ben.safenotespro;

public interface FingerprintResultListener {
  void onFingerprintResult(int result);
}
