package com.wellerix.api.internal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Kerberos principals a role needs (keyed by principal type) and the merged keytab that
 * holds their keys.
 */
@XmlRootElement(name = "kerberosPrincipals")
public class ApiKerberosPrincipals {
  private Map<String, String> principals;
  private byte[] keytab;

  public ApiKerberosPrincipals() {
  }

  public Map<String, String> getPrincipals() {
    return principals;
  }

  public void setPrincipals(Map<String, String> principals) {
    this.principals = principals;
  }

  public byte[] getKeytab() {
    return keytab;
  }

  public void setKeytab(byte[] keytab) {
    this.keytab = keytab;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiKerberosPrincipals that = (ApiKerberosPrincipals) o;
    return Objects.equal(principals, that.principals) && Arrays.equals(keytab, that.keytab);
  }

  @Override
  public int hashCode() {
    return 31 * Objects.hashCode(principals) + Arrays.hashCode(keytab);
  }

  @Override
  public String toString() {
    // The keytab holds secret keys and is left out.
    return MoreObjects.toStringHelper(this)
        .add("principals", principals)
        .toString();
  }
}
