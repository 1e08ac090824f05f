package com.wellerix.cmf.security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notes:
 * <br/>* {@code TEST_FILE1} and {@code TEST_FILE2} were created
 * using the following password: pass123
 * and the following credentials, added in this order:
 * <br/>1) user: jdoe
 * <br/>2) origin: junit
 */
public class CmfKeyStoreTest {

  // When true, the test files are regenerated and the tests
  // that rely on the files aren't run.
  private static final Boolean REGENERATE_RESOURCES = false;

  private static final String FILES_ROOT = 
      "src/test/resources/com/wellerix/cmf/security/";
  private static final String TEST_FILE1 = FILES_ROOT + 
      "CmfJceKeyStoreTest-encr-1.jks";
  private static final String TEST_FILE2 = FILES_ROOT + 
      "CmfJceKeyStoreTest-encr-2.jks";
  
  private static final String PASSWORD = "pass123";

  private static final String keyStoreType = "jceks";
    
  /**
   * Creates the two test files, both containing the same credentials.
   * This method does something only if REGENERATE_RESOURCES = true.
   */
  @BeforeClass
  public static void createResources() throws Exception {
    // With the flag false, which it is by default, the checked-in files are used as they are and
    // nothing is written.
    if (REGENERATE_RESOURCES) {
      CmfKeyStore k1 = new CmfKeyStore(PASSWORD, keyStoreType);
      CmfKeyStore k2 = new CmfKeyStore(PASSWORD, keyStoreType);
      // These streams are never closed, so the files are only complete once the JVM flushes them.
      FileOutputStream f1 = new FileOutputStream(TEST_FILE1);
      FileOutputStream f2 = new FileOutputStream(TEST_FILE2);

      k1.add("user", "jdoe");
      k1.add("origin", "junit");
      // Both stores get the same credentials in the same order, so testDecryptedComparison can
      // compare them after decryption.
      f1.write(k1.encrypt());
      
      k2.add("user", "jdoe");
      k2.add("origin", "junit");
      f2.write(k2.encrypt());
    }
  }

  @Test
  public void testEncrypt() throws Exception {
    // Skipped while the files TEST_FILE1 and TEST_FILE2 are being
    // regenerated
    Assume.assumeFalse(REGENERATE_RESOURCES);    
    CmfKeyStore k = new CmfKeyStore(PASSWORD, keyStoreType);
    k.add("user", "jdoe");
    k.add("origin", "junit");    
    byte[] data = k.encrypt();
    Assert.assertNotNull(data);
    // Checks only that some output is produced; the exact bytes are not compared.
    Assert.assertTrue(data.length > 0);
  }

  @Test
  public void testDecrypt() throws Exception {
    Assume.assumeFalse(REGENERATE_RESOURCES);    
    File f = new File(TEST_FILE1);
    Assert.assertTrue(f.exists());
    CmfKeyStore ks = new CmfKeyStore(PASSWORD,
                                     keyStoreType,
                                     FileUtils.readFileToByteArray(f));
    Map<String, Key> data = ks.decrypt();
    Assert.assertNotNull(data);    
    // The file holds exactly the two entries added when it was generated, user then origin.
    Assert.assertEquals(2, data.size());
    Assert.assertArrayEquals("jdoe".getBytes("UTF-8"), 
        data.get("user").getEncoded());
    Assert.assertArrayEquals("junit".getBytes("UTF-8"), 
        data.get("origin").getEncoded());
  }
  
  @Test
  public void shouldFailDecryption() throws Exception {
    Assume.assumeFalse(REGENERATE_RESOURCES);    
    try {
      // A wrong password makes the constructor throw, so decrypt is never reached.
      new CmfKeyStore("invalidpass",
                      keyStoreType,
                      FileUtils.readFileToByteArray(
                          new File(TEST_FILE1)));
      // Decryption fails at constructor.
      Assert.fail("IOException expected");
    } catch (IOException e) {
    	// The test depends on the wording of the keystore's exception message.
    	Assert.assertTrue(e.getMessage().contains("password was incorrect"));
    }   
  }

  @Test
  public void testDecryptedComparison() throws Exception {
    Assume.assumeFalse(REGENERATE_RESOURCES);
    CmfKeyStore k1 = new CmfKeyStore(PASSWORD,
                                     keyStoreType,
                                     FileUtils.readFileToByteArray(
                                         new File(TEST_FILE1)));
    CmfKeyStore k2 = new CmfKeyStore(PASSWORD,
                                     keyStoreType,
                                     FileUtils.readFileToByteArray(
                                         new File(TEST_FILE2)));
    // The two files come from separate encryptions, so the comparison is on decrypted contents
    // rather than raw bytes.
    Assert.assertTrue(k1.equalsDecrypted(k2));
  }
}
