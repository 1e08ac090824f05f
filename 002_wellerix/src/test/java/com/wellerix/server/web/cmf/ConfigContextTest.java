/*
 * Tests ConfigContext built from a single entity or from a ValidationContext. getType must report
 * the ConfigContext.Type matching the entity given, and the most specific entity decides when
 * several are linked. Later tests give entities ids 1 and 2 and check that contexts over different
 * entities differ in resource string, equality and hash code. Two contexts over the same entity
 * must be equal and hash alike.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;

import org.junit.Test;

public class ConfigContextTest {

  @Test
  public void testType() {
    // Each argument kind maps to its own type: DbRole to ROLE, DbRoleConfigGroup to
    // ROLE_CONFIG_GROUP, DbService to SERVICE, DbHost to HOST, and a DbConfigContainer to its
    // container type, ALL_HOSTS or SCM.
    DbRole role = new DbRole("role1", "NAMENODE");
    ConfigContext cc = new ConfigContext(role);
    assertEquals(ConfigContext.Type.ROLE, cc.getType());

    DbRoleConfigGroup group = new DbRoleConfigGroup("NAMENODE", "group1");
    cc = new ConfigContext(group);
    assertEquals(ConfigContext.Type.ROLE_CONFIG_GROUP, cc.getType());

    DbService service = new DbService("service1", "hdfs");
    cc = new ConfigContext(service);
    assertEquals(ConfigContext.Type.SERVICE, cc.getType());

    DbHost host = new DbHost("foo.bar.example", "host1", "127.0.0.1", "/rack");
    cc = new ConfigContext(host);
    assertEquals(ConfigContext.Type.HOST, cc.getType());

    DbConfigContainer container = new DbConfigContainer(Enums.ConfigContainerType.ALL_HOSTS);
    cc = new ConfigContext(container);
    assertEquals(ConfigContext.Type.ALL_HOSTS, cc.getType());

    container = new DbConfigContainer(Enums.ConfigContainerType.SCM);
    cc = new ConfigContext(container);
    assertEquals(ConfigContext.Type.SCM, cc.getType());
  }

  @Test
  public void testValidationContextConstructor() {
    DbRole role = new DbRole("role1", "NAMENODE");
    DbService service = new DbService("service1", "hdfs");
    DbCluster cluster = new DbCluster("cluster1", CdhReleases.CDH5_2_0);
    role.setService(service);
    service.setCluster(cluster);
    // Although the role is linked to a service and that service to a cluster, a context for the
    // role must report ROLE; the service alone gives SERVICE and the cluster alone gives CLUSTER.
    ConfigContext cc = new ConfigContext(ValidationContext.of(role));
    assertEquals(ConfigContext.Type.ROLE, cc.getType());

    cc = new ConfigContext(ValidationContext.of(service));
    assertEquals(ConfigContext.Type.SERVICE, cc.getType());

    cc = new ConfigContext(ValidationContext.of(cluster));
    assertEquals(ConfigContext.Type.CLUSTER, cc.getType());

    DbRoleConfigGroup group = new DbRoleConfigGroup("NAMENODE", "group1");
    // Given both a service and a group, the group decides the type, ROLE_CONFIG_GROUP.
    cc = new ConfigContext(ValidationContext.of(service, group));
    assertEquals(ConfigContext.Type.ROLE_CONFIG_GROUP, cc.getType());

    DbHost host = new DbHost("foo.bar.example", "host1", "127.0.0.1", "/rack");
    cc = new ConfigContext(ValidationContext.of(host));
    assertEquals(ConfigContext.Type.HOST, cc.getType());

    host.setCluster(cluster);
    // Attaching the host to a cluster must leave its type as HOST.
    cc = new ConfigContext(ValidationContext.of(host));
    assertEquals(ConfigContext.Type.HOST, cc.getType());

    DbConfigContainer container = new DbConfigContainer(Enums.ConfigContainerType.ALL_HOSTS);
    cc = new ConfigContext(ValidationContext.of(container));
    assertEquals(ConfigContext.Type.ALL_HOSTS, cc.getType());

    container = new DbConfigContainer(Enums.ConfigContainerType.SCM);
    cc = new ConfigContext(ValidationContext.of(container));
    assertEquals(ConfigContext.Type.SCM, cc.getType());
  }

  @Test
  public void testUniqueResourceString() {
    DbService service1 = new DbService("service1", "hdfs");
    DbService service2 = new DbService("service2", "hdfs");

    // Ids and names both differ, so these checks only show that two distinct entities of one kind
    // get different resource strings.
    service1.setId(1l);
    service2.setId(2l);

    ConfigContext cc1 = new ConfigContext(service1);
    ConfigContext cc2 = new ConfigContext(service2);
    assertFalse(cc1.getResourceString().equals(cc2.getResourceString()));

    DbRole role1 = new DbRole("role1", "DATANODE");
    DbRole role2 = new DbRole("role2", "DATANODE");
    role1.setId(1l);
    role2.setId(2l);

    cc1 = new ConfigContext(role1);
    cc2 = new ConfigContext(role2);
    assertFalse(cc1.getResourceString().equals(cc2.getResourceString()));

    DbRoleConfigGroup group1 = new DbRoleConfigGroup("DATANODE", "group1");
    DbRoleConfigGroup group2 = new DbRoleConfigGroup("DATANODE", "group2");
    // Each group belongs to its own service before its context is built.
    service1.addRoleConfigGroup(group1);
    service2.addRoleConfigGroup(group2);
    group1.setId(1l);
    group2.setId(2l);

    cc1 = new ConfigContext(group1);
    cc2 = new ConfigContext(group2);
    assertFalse(cc1.getResourceString().equals(cc2.getResourceString()));

    DbHost host1 = new DbHost("foo-1.bar.example", "host1", "0.0.0.1", "/rack");
    DbHost host2 = new DbHost("foo-2.bar.example", "host2", "0.0.0.2", "/rack");
    host1.setId(1l);
    host2.setId(2l);

    cc1 = new ConfigContext(host1);
    cc2 = new ConfigContext(host2);
    assertFalse(cc1.getResourceString().equals(cc2.getResourceString()));
  }

  @Test
  public void testEquals() {
    DbService s1 = new DbService("service1", "hdfs");
    DbService s2 = new DbService("service2", "hdfs");

    s1.setId(1l);
    s2.setId(2l);

    ConfigContext cc1 = new ConfigContext(s1);
    ConfigContext cc2 = new ConfigContext(s1);
    ConfigContext cc3 = new ConfigContext(s2);

    // Two contexts over service 1 must be equal with equal hashes, while the context over service
    // 2 must differ in both.
    testEqualsHelper(cc1, cc2, cc3);

    DbRoleConfigGroup g1 = new DbRoleConfigGroup("NAMENODE", "group1");
    DbRoleConfigGroup g2 = new DbRoleConfigGroup("NAMENODE", "group2");
    s1.addRoleConfigGroup(g1);
    s1.addRoleConfigGroup(g2);
    g1.setId(1l);
    // Both groups sit under the same service and differ by id and name.
    g2.setId(2l);

    cc1 = new ConfigContext(g1);
    cc2 = new ConfigContext(g1);
    cc3 = new ConfigContext(g2);

    testEqualsHelper(cc1, cc2, cc3);

    DbRole r1 = new DbRole("role1", "NAMENODE");
    DbRole r2 = new DbRole("role2", "NAMENODE");
    r1.setId(1l);
    r2.setId(2l);

    cc1 = new ConfigContext(r1);
    cc2 = new ConfigContext(r1);
    cc3 = new ConfigContext(r2);

    testEqualsHelper(cc1, cc2, cc3);

    DbHost h1 = new DbHost("foo1.bar.example", "host1", "127.0.0.1", "/rack");
    DbHost h2 = new DbHost("foo2.bar.example", "host2", "127.0.0.2", "/rack");
    h1.setId(1l);
    h2.setId(2l);

    cc1 = new ConfigContext(h1);
    cc2 = new ConfigContext(h1);
    cc3 = new ConfigContext(h2);

    testEqualsHelper(cc1, cc2, cc3);

    // The containers have no ids and differ only in container type, so telling them apart rests on
    // that type; each is checked against the other in turn.
    DbConfigContainer c1 = new DbConfigContainer(Enums.ConfigContainerType.ALL_HOSTS);
    DbConfigContainer c2 = new DbConfigContainer(Enums.ConfigContainerType.SCM);
    ConfigContext cc1_1 = new ConfigContext(c1);
    ConfigContext cc1_2 = new ConfigContext(c1);
    ConfigContext cc2_1 = new ConfigContext(c2);
    ConfigContext cc2_2 = new ConfigContext(c2);

    testEqualsHelper(cc1_1, cc1_2, cc2_1);
    testEqualsHelper(cc2_1, cc2_2, cc1_1);
  }

  /**
   * Asserts equality and equal hashes for same1 and same2, and inequality plus a different hash
   * for different; equals does not require unequal hashes, so that last check holds only for
   * inputs whose hashes differ, as these must.
   */
  private void testEqualsHelper(ConfigContext same1, ConfigContext same2, ConfigContext different) {
    assertTrue(same1.equals(same2));
    assertEquals(same1.hashCode(), same2.hashCode());
    assertFalse(same1.equals(different));
    assertFalse(same1.hashCode() == different.hashCode());
  }

}
