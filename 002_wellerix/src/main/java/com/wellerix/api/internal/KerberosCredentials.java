/*
 * Pairs a principal name with raw ticket bytes in a JAXB bean whose equals and hashCode compare
 * the bytes by content rather than by array identity.
 */
package com.wellerix.api.internal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Kerberos principal with a ticket-granting ticket (a credentials cache) obtained for it.
 */
@XmlRootElement(name = "kerberosCredentials")
public class KerberosCredentials {
  private String principal;
  private byte[] tgt;

  public KerberosCredentials() {
  }

  public KerberosCredentials(String principal, byte[] tgt) {
    this.principal = principal;
    this.tgt = tgt;
  }

  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String principal) {
    this.principal = principal;
  }

  public byte[] getTgt() {
    return tgt;
  }

  public void setTgt(byte[] tgt) {
    this.tgt = tgt;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    KerberosCredentials that = (KerberosCredentials) o;
    return Objects.equal(principal, that.principal) && Arrays.equals(tgt, that.tgt);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode over the array itself would hash it by identity, so the bytes go through
    // Arrays.hashCode and are combined by hand; with both fields null this gives 31 * 31 + 0 =
    // 961.
    return 31 * Objects.hashCode(principal) + Arrays.hashCode(tgt);
  }

  @Override
  public String toString() {
    // Prints *** in place of non-null ticket bytes so the output never holds them; a null ticket
    // shows as null.
    return MoreObjects.toStringHelper(this)
        .add("principal", principal)
        .add("tgt", tgt == null ? null : "***")
        .toString();
  }
}
