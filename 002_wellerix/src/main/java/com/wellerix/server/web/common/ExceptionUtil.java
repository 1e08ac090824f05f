/*
 * Turns failures from calls to a remote peer into localized messages. isExceptionCausedBy matches
 * a class on the exception or anywhere in its cause chain. handleClientConnectionException checks
 * network causes first, then HTTP client errors, and falls back to a generic message naming the
 * exception class.
 */
package com.wellerix.server.web.common;

import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.exception.ExceptionUtils;

public abstract class ExceptionUtil
{
  /**
   * Each key's argc is the number of message arguments it declares; OTHER declares two, matching
   * the class name and URL passed for it.
   */
  @VisibleForTesting
  enum I18nKeys
    implements I18nKey
  {
    UNKNOWN_HOST("unknownHost", 1), CONNECTION_REFUSED("connectionRefused", 1), TIMEOUT("timeout", 1), 
    WRONG_CREDENTIAL("wrongCredential", 1), 
    FORBIDDEN("forbidden", 0), 
    OTHER_SERVER("otherServer", 1), 
    OTHER("other", 2);
    
    private static final String TEST_RESULT_MESSAGE_PREFIX = "error.peers.status.";
    private final String key;
    private final int argc;
    
    private I18nKeys(String key, int argc)
    {
      // The short name is prefixed, so TIMEOUT resolves to "error.peers.status.timeout".
      this.key = ("error.peers.status." + key);
      this.argc = argc;
    }
    
    public String getKey()
    {
      return this.key;
    }
    
    public int getNumArgs()
    {
      return this.argc;
    }
  }
  
  /**
   * Both checks match the exact class only, since indexOfThrowable compares classes exactly, so a
   * subclass of the expected type is not reported; e must not be null.
   */
  public static boolean isExceptionCausedBy(Exception e, Class<?> expectedExceptionClass)
  {
    if (e.getClass().equals(expectedExceptionClass))
    {
      return true;
    }
    

    if (ExceptionUtils.indexOfThrowable(e, expectedExceptionClass) >= 0)
    {
      return true;
    }
    
    return false;
  }
  

  /**
   * Order matters: a JAX-RS wrapper whose cause is a ConnectException maps to CONNECTION_REFUSED
   * before any HTTP test. NotAuthorizedException is a ClientErrorException, so it must be tested
   * first. A 403 response maps to FORBIDDEN, and a 404 response maps to OTHER_SERVER.
   */
  public static MessageWithArgs handleClientConnectionException(RuntimeException e, String clientUrl)
  {
    if (isExceptionCausedBy(e, UnknownHostException.class)) {
      return MessageWithArgs.of(I18nKeys.UNKNOWN_HOST, new String[] { clientUrl });
    }
    
    if (isExceptionCausedBy(e, ConnectException.class)) {
      return MessageWithArgs.of(I18nKeys.CONNECTION_REFUSED, new String[] { clientUrl });
    }
    
    if (isExceptionCausedBy(e, SocketTimeoutException.class)) {
      return MessageWithArgs.of(I18nKeys.TIMEOUT, new String[] { clientUrl });
    }
    
    if ((e instanceof NotAuthorizedException)) {
      return MessageWithArgs.of(I18nKeys.WRONG_CREDENTIAL, new String[] { clientUrl });
    }
    
    if ((e instanceof ClientErrorException)) {
      if (((ClientErrorException) e).getResponse().getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
        return MessageWithArgs.of(I18nKeys.FORBIDDEN, new String[] { clientUrl });
      }
      return MessageWithArgs.of(I18nKeys.OTHER_SERVER, new String[] { clientUrl });
    }
    // Anything unmatched, such as an IllegalStateException, yields OTHER with its class name
    // followed by the URL.
    return MessageWithArgs.of(I18nKeys.OTHER, new String[] { e.getClass().getName(), clientUrl });
  }
}
