/*
 * Checked exception holding a message; the wrapping constructor copies only the given exception's
 * message, dropping its cause.
 */
package com.renrevik.registry.eclipse;

public class ClientConfigException extends Exception {
  /**
   * Constructor for ClientConfigException.
   *
   * @param pMsg
   */
  public ClientConfigException(String pMsg) {
    super(pMsg);
  }
  public ClientConfigException(Exception pE) {
    super(pE.getMessage());
  }

}
