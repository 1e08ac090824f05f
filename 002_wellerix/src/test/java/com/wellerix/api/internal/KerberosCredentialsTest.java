/*
 * Unit tests for KerberosCredentials: equality and hash code depend on both the principal and the
 * TGT bytes, toString hides the TGT, and an instance is passed to ApiModelTest.checkJsonXML for
 * serialization checks.
 */
package com.wellerix.api.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.model.ApiModelTest;

import org.junit.Test;

public class KerberosCredentialsTest {
  @Test
  public void testEquals() {
    KerberosCredentials cred1 =
        new KerberosCredentials("principal_1", new byte[] {1, 11});
    KerberosCredentials cred2 =
        new KerberosCredentials("principal_1", new byte[] {1, 11});

    // The two TGT arrays are separate objects with equal contents, so equality must compare array
    // contents rather than references.
    assertTrue(cred1.equals(cred2));
    assertEquals(cred1.hashCode(), cred2.hashCode());

    cred2.setPrincipal("principal_2");
    assertFalse(cred1.equals(cred2));
    // Restoring the principal means only the TGT differs in the next check.
    cred2.setPrincipal(cred1.getPrincipal());

    // An empty array must not equal a non-empty one.
    cred2.setTgt(new byte[] {});
    assertFalse(cred1.equals(cred2));
    cred2.setTgt(cred1.getTgt());
  }

  @Test
  public void testToString() {
    KerberosCredentials cred =
        new KerberosCredentials("principal_1", new byte[] {1, 11});

    // The TGT is a secret, so it is masked.
    assertEquals("KerberosCredentials{principal=principal_1, tgt=***}",
                 cred.toString());
  }

  @Test
  public void testSerialization() throws Exception {
    KerberosCredentials cred =
        new KerberosCredentials("principal_1", new byte[] {1, 11, 21});
    // The serialization check receives an instance with a non-empty TGT.
    ApiModelTest.checkJsonXML(cred);
  }
}
