/*
 * Pairs a status code with a value; both fields are final and set only once.
 */
package com.lorvatix.mobile.cmbc.sipcryptor;

public class JniResult<T> {
  public final int code;
  public final T value;

  public JniResult(int code, T value) {
    this.code = code;
    this.value = value;
  }
}
