/*
 * Checks that exporting the database as a command script emits a known set of commands. The test
 * persists a host, a cluster with two services built by the helper, two settings on the SCM config
 * container and three users, all in one transaction. It then exports through the same entity
 * manager factory and drops the generated-time and version header lines. Every reference line must
 * appear in the remaining output. The comparison is by set membership, so line order and extra
 * output lines do not affect the result.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.DbUserRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.user.UserRole;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class CliUtilTest extends DbBaseTest {
  /**
   * Each line is one command the export must emit. The admin user persisted below has no line
   * here, so its export is not checked.
   */
  private static final String referenceCLI = "# Cloudera Service and Configuration Manager Export\n"
      + "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1\n"
      + "createcluster cluster1 3\n"
      + "createservice service1 GREET cluster1\n"
      + "createroleconfiggroup group1 ENGLISH service1\n"
      + "createrole role1 service1 host1 ENGLISH group1\n"
      + "createconfig greeting bob service1 group1\n"
      + "createconfig greeting alice service1\n"
      + "createconfig greeting charles service1 role1\n"
      + "createservice service2 GREET cluster1\n"
      + "createroleconfiggroup group2 ENGLISH service2\n"
      + "createrole role2 service2 host1 ENGLISH group2\n"
      + "createconfig greeting bob service2 group2\n"
      + "createconfig greeting alice service2\n"
      + "createconfig greeting charles service2 role2\n"
      + "setsettings foo1 bar1\n"
      + "setsettings foo2 bar2\n"
      + "createuser nonAdmin deadbeef 42 false true\n"
      + "createuser otherAdmin f00ba4 65536 false false";

  @Test
  public void testExport() throws Exception {
    CmfEntityManager em = new CmfEntityManager(getEntityManagerFactory());
    String hostname = "host1.fakedomain.com";
    // All persistence runs in one transaction. Any exception rolls it back and is rethrown, and
    // the manager is closed in every case, so the export reads only committed data.
    try {
      em.begin();
      DbHost host = new DbHost("host1", hostname, "1.2.3.4", "/rack1");
      em.persistHost(host);
      DbCluster cluster = new DbCluster("cluster1", 3L);
      em.persistCluster(cluster);
      createService(em, cluster, "service1", "group1", "role1", host);
      createService(em, cluster, "service2", "group2", "role2", host);

      // config
      DbConfigContainer container = em.findConfigContainerByType(Enums.ConfigContainerType.SCM);
      container.addConfig(new DbConfig(container, "foo1", "bar1"));
      container.addConfig(new DbConfig(container, "foo2", "bar2"));
      em.persistConfigContainer(container);

      // users
      DbUser admin = new DbUser("admin", "deadbeef", 42L, true);
      em.persistUser(admin);
      // Each user is flushed before a role is attached to it, so the role is added to a user that
      // has already been written.
      em.flush();
      admin.getUserRoles().add(new DbUserRole(admin, UserRole.ROLE_ADMIN));

      DbUser nonAdmin = new DbUser("nonAdmin", "deadbeef", 42L);
      em.persistUser(nonAdmin);
      em.flush();
      nonAdmin.getUserRoles().add(new DbUserRole(nonAdmin, UserRole.ROLE_USER));

      DbUser otherAdmin = new DbUser("otherAdmin", "f00ba4", 65536L, false);
      em.persistUser(otherAdmin);
      em.flush();
      em.commit();
    } catch (Exception e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }

    String out = CliUtil.exportCLI(getEntityManagerFactory());

    // Remove the date / version lines as they would make it impossible to
    // check against a reference
    Set<String> outputLines = Sets.newHashSet();
    // Index 0 is the fixed header, which the reference also contains. Indexes 1 and 2 hold the
    // generation time and version, which differ between runs.
    String[] exportLines = out.split("\n");
    Assert.assertTrue(exportLines[1].matches("# Generated at .* on .*")); // Date
    Assert.assertTrue(exportLines[2].matches("# SCM version .*")); // Version
    // Any line equal to either varying header line is skipped, wherever it appears. All other
    // lines go into the set.
    for(String s : exportLines) {
      if(s.equals(exportLines[1])) continue;
      if(s.equals(exportLines[2])) continue;
      outputLines.add(s);
    }

    // Only containment is asserted, so lines the reference lacks do not fail the test.
    HashSet<String> expectedLines = Sets.newHashSet(referenceCLI.split("\n"));
    for (String line : expectedLines) {
      Assert.assertTrue("Exported CLI differs from expected format", (outputLines.contains(line)));
    }
  }

  /**
   * Builds one GREET service with one ENGLISH role config group and role on the given host. It
   * sets "greeting" at three levels: alice for the service, bob for the group and charles for the
   * role. These match the reference's three createconfig lines for each service.
   */
  private void createService(CmfEntityManager em, DbCluster cluster, String servicename,
      String groupname, String rolename, DbHost host) {
    DbService service = new DbService(cluster, servicename, "GREET");
    DbRoleConfigGroup group = new DbRoleConfigGroup("ENGLISH", groupname);
    service.addRoleConfigGroup(group);
    DbRole role = new DbRole(rolename, host, "ENGLISH");
    group.addRole(role);
    service.addConfig(new DbConfig(service, "greeting", "alice"));
    service.addConfig(new DbConfig(service, group, "greeting", "bob"));
    service.addConfig(new DbConfig(role, "greeting", "charles"));
    em.persistService(service);
    // The client config is attached only after persistService and then flushed. The reference has
    // no line for it.
    DbClientConfig cc = new DbClientConfig("foo.txt", "text/plain", "deadbeef".getBytes());
    service.addClientConfig(cc);
    em.flush();
  }
}
