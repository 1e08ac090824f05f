/*
 * Checks that external mappings built with the same name and type are neither equal nor share a
 * hash code while unsaved, even after each is added to a different role.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.user.UserRole;

import junit.framework.Assert;

import org.junit.Test;

public class DbExternalMappingTest extends DbBaseTest {
  @Test
  public void testEquals() {

    new DbUser("granUser1", "foo", 0xdeadbeefl);
    new DbUser("granUser2", "foo", 0xdeadbeefl);

    new DbCluster("cluster1", 10l);
    new DbCluster("cluster2", 15l);

    DbAuthRole b1 = new DbAuthRole(UserRole.ROLE_CLUSTER_ADMIN);
    DbAuthRole b2 = new DbAuthRole(UserRole.ROLE_USER);

    DbAuthRole c1 = new DbAuthRole(b1);
    DbAuthRole c2 = new DbAuthRole(b2);

    DbExternalMapping ldap1 =
        new DbExternalMapping("ldap_group_cluster_admin", ExternalMappingType.LDAP);
    DbExternalMapping ldap2 =
        new DbExternalMapping("ldap_group_cluster_admin", ExternalMappingType.LDAP);

    // Two entities should be the same only if they have an ID assigned
    Assert.assertFalse(ldap1.equals(ldap2));
    // The hash codes must differ as well as equality failing, so hashing cannot rest on name and
    // type alone.
    Assert.assertFalse(ldap1.hashCode() == ldap2.hashCode());

    DbExternalMapping ldap3 =
        new DbExternalMapping("ldap_group_cluster_admin", ExternalMappingType.LDAP);
    Assert.assertFalse(ldap1.equals(ldap3));
    Assert.assertFalse(ldap1.hashCode() == ldap3.hashCode());

    // The mappings go onto c1 and c2, roles built from b1 and b2; equality must still fail
    // afterwards.
    c1.addExternalMapping(ldap1);
    c2.addExternalMapping(ldap2);

    Assert.assertFalse(ldap1.equals(ldap2));
  }
}
