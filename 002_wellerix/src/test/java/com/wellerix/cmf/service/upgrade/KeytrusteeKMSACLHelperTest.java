/*
 * Tests how KeytrusteeKMSACLHelper saves its ACL upgrade state from a KMS safety-valve string.
 * Each test builds the helper with a different safety valve, a null second argument and an
 * upgrade-state session with id 123, then calls saveACLUpgradeState once. It checks that the em
 * mock persisted an entry equal to one for session 123 under key kt-kms-acls with an empty value.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbUpgradeStateEntry;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Test;
import org.mockito.Mockito;

public class KeytrusteeKMSACLHelperTest extends MockBaseTest {

  @Test
  public void testSaveEmptyACL() throws Exception {
    UpgradeStateFactoryImpl.UpgradeStateSessionImpl session = new UpgradeStateFactoryImpl.UpgradeStateSessionImpl(123L);
    KeytrusteeKMSACLHelper helper = new KeytrusteeKMSACLHelper("", null, session);
    helper.saveACLUpgradeState();
    DbUpgradeStateEntry expected = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(
        123L, "kt-kms-acls", "");
    Mockito.verify(em).persistUpgradeStateEntry(expected);
  }

  @Test
  public void testACLDefaultOverride() throws Exception {
    // Overrides a default.key.acl property, yet the saved value is still expected to be empty.
    String safetyValve = "<property><name>default.key.acl.MANAGEMENT</name><value>foo</value></property>";
    UpgradeStateFactoryImpl.UpgradeStateSessionImpl session = new UpgradeStateFactoryImpl.UpgradeStateSessionImpl(123L);
    KeytrusteeKMSACLHelper helper = new KeytrusteeKMSACLHelper(safetyValve, null, session);
    helper.saveACLUpgradeState();
    DbUpgradeStateEntry expected = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(
        123L, "kt-kms-acls", "");
    Mockito.verify(em).persistUpgradeStateEntry(expected);
  }

  @Test
  public void testNewSafetyValve() throws Exception {
    // An unrelated property also leads to an empty saved value, the same result as the other two
    // cases.
    String safetyValve = "<property><name>foo</name><value>bar</value></property>";
    UpgradeStateFactoryImpl.UpgradeStateSessionImpl session = new UpgradeStateFactoryImpl.UpgradeStateSessionImpl(123L);
    KeytrusteeKMSACLHelper helper = new KeytrusteeKMSACLHelper(safetyValve, null, session);
    helper.saveACLUpgradeState();
    DbUpgradeStateEntry expected = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(
        123L, "kt-kms-acls", "");
    Mockito.verify(em).persistUpgradeStateEntry(expected);
  }
}
