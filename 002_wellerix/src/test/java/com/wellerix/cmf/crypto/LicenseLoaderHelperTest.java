package com.wellerix.cmf.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellerix.cmf.LicenseData;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * A licence is only accepted with a signature that verifies with a trusted key: neither a
 * licence whose signer is not trusted nor an unsigned one is read.
 */
public class LicenseLoaderHelperTest {
  private static final String BODY = """
      {
          "expirationDate": null,
          "name": "Test User",
          "uuid": "d2037b0e-fe6f-11e0-9dab-b8ac6f8061c1",
          "version": 1
      }
      """;

  /** Signed by a key that is not trusted (the first commit's oldSupportLicense). */
  private static final String SIGNED = """
      -----BEGIN PGP SIGNED MESSAGE-----
      Hash: SHA1

      """ + BODY + """
      -----BEGIN PGP SIGNATURE-----
      Version: GnuPG v1.4.5 (GNU/Linux)

      iQCVAwUBTqWxaPLZ8LCLzgVJAQLMLAP+IjfftSBJDyDoltURBtxjOmLeGZr4rmCk
      LvBnz/nw3ryX2dAl8ZYClSJZLF99sfd6CZ6t+/fGJJAZGFvyBUqvyTD9egy4G7aS
      2OFyFvWWmapC0Z9oLTm2fhJjoiOsFczxR5aPK1RBU25BFLwVXmiDg5rLK5Pe1OcE
      kKtt2d3F1V4=
      =quRu
      -----END PGP SIGNATURE-----""";

  @Test
  public void testUnverifiableLicenseRefused() {
    assertRefused(SIGNED, LicenseData.State.INVALID_SIGNATURE);
    assertRefused(BODY, LicenseData.State.ERROR_DATA);
  }

  private static void assertRefused(String license, LicenseData.State expected) {
    try {
      LicenseLoaderHelper.readLicense(new ByteArrayInputStream(license.getBytes()));
      fail("The licence was accepted");
    } catch (LicenseReadingException e) {
      assertEquals(expected, e.getErrorState());
    }
  }
}
