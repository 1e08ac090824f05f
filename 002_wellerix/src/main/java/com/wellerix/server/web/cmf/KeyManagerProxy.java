/*
 * Stands in for a SAML KeyManager whose delegate is supplied later through setKeyManager, and
 * forwards every KeyManager method to that delegate unchanged. Each method first checks the
 * delegate, so a call before setKeyManager, or after setting null, throws NullPointerException
 * from Preconditions.checkNotNull.
 */
package com.wellerix.server.web.cmf;

import com.google.common.base.Preconditions;

import java.security.cert.X509Certificate;
import java.util.Set;

import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.credential.Credential;
import org.springframework.security.saml.key.KeyManager;

public class KeyManagerProxy implements KeyManager {

  /**
   * Starts null; a later setKeyManager replaces it, and calls made afterwards go to the new
   * delegate.
   */
  private KeyManager km = null;

  public void setKeyManager(KeyManager km) {
    this.km = km;
  }

  @Override
  public Iterable<Credential> resolve(CriteriaSet criteria) throws org.opensaml.xml.security.SecurityException {
    Preconditions.checkNotNull(this.km);
    return this.km.resolve(criteria);
  }

  @Override
  public Credential resolveSingle(CriteriaSet criteria) throws org.opensaml.xml.security.SecurityException {
    Preconditions.checkNotNull(this.km);
    return this.km.resolveSingle(criteria);
  }

  @Override
  public Credential getCredential(String keyName) {
    Preconditions.checkNotNull(this.km);
    return this.km.getCredential(keyName);
  }

  @Override
  public Credential getDefaultCredential() {
    Preconditions.checkNotNull(this.km);
    return this.km.getDefaultCredential();
  }

  @Override
  public String getDefaultCredentialName() {
    Preconditions.checkNotNull(km);
    return this.km.getDefaultCredentialName();
  }

  @Override
  public Set<String> getAvailableCredentials() {
    Preconditions.checkNotNull(this.km);
    return this.km.getAvailableCredentials();
  }

  @Override
  public X509Certificate getCertificate(String alias) {
    Preconditions.checkNotNull(this.km);
    return this.km.getCertificate(alias);
  }
}
