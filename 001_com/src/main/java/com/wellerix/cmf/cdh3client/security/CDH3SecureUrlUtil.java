/*
 * Supplies the Hadoop authentication-client pieces that the base secure-URL helper asks for: a
 * fresh token object, and a connection opened with that token.
 */
package com.wellerix.cmf.cdh3client.security;

import com.wellerix.cmf.cdhclient.common.security.SecureUrlUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.hadoop.security.authentication.client.AuthenticatedURL;

public class CDH3SecureUrlUtil extends SecureUrlUtil {
  @Override
  protected HttpURLConnection openConnection(String url, Object authToken)
          throws MalformedURLException, IOException, SecureUrlUtil.AuthenticationException {
    try {
      // The token must be one made by createNewToken, because any other object fails the cast; a
      // Hadoop authentication failure is rewrapped as the base class's own exception type.
      return new AuthenticatedURL().openConnection(new URL(url), (AuthenticatedURL.Token) authToken);
    } catch (org.apache.hadoop.security.authentication.client.AuthenticationException e) {
      throw new SecureUrlUtil.AuthenticationException(e);
    }
  }

  @Override
  protected Object createNewToken() {
    return new AuthenticatedURL.Token();
  }
}
