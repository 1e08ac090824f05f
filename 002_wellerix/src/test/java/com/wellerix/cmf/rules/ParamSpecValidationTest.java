/*
 * Checks how required HDFS path parameters validate against a role config group context: the
 * journal-node edits directory gives CHECK while no journal node role exists and ERROR once one
 * does without a value, and the name-directory list gives ERROR when unset. Each ERROR must carry
 * "Missing required value: " followed by the parameter's display name, and each validate call must
 * yield exactly one Validation, which getOnlyElement enforces.
 */
package com.wellerix.cmf.rules;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Test;

public class ParamSpecValidationTest extends BaseTest {

  @Test
  public void testRequiredParamSpec() {
    // Tests that required ParamSpec works as expected.
    DbHost host = TestClusterSetupUtils.setupHosts(1).iterator().next();

    // A cluster on the oldest supported release with one HDFS service; the host from setupHosts is
    // used only when creating the journal node role.
    DbCluster cluster = new DbCluster("default",
        CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    DbService hdfs = new DbService(cluster, "hdfs1", "HDFS");

    // Without any journal node role, validating the edits dir gives CHECK.
    PathParamSpec jnPs = HdfsParams.DFS_JOURNALNODE_EDITS_DIR;
    DbRoleConfigGroup jnRoleConfigGroup =
        hdfs.getOrCreateRoleConfigGroup(RoleNames.JOURNALNODE.name());
    ValidationContext jnRoleConfigGroupContext =
        ValidationContext.of(hdfs, jnRoleConfigGroup);
    // No JOURNALNODE role exists yet, so the expected state here is CHECK rather than ERROR.
    Collection<Validation> v = jnPs.validate(shr, jnRoleConfigGroupContext);
    assertEquals(ValidationState.CHECK, Iterables.getOnlyElement(v).getState());

    // Create a role and now it is ERROR (without config).
    DbTestUtils.createRole("jn1", host, RoleNames.JOURNALNODE.name(), hdfs);
    // Same parameter and context as before; with the role now present and still no value set, the
    // state is expected to become ERROR.
    v = jnPs.validate(shr, jnRoleConfigGroupContext);
    assertEquals(
        ValidationState.ERROR,
        Iterables.getOnlyElement(v).getState());
    assertEquals("Missing required value: " + jnPs.getDisplayName(),
        Iterables.getOnlyElement(v).getMessage());

    // Check that required PathListParamSpec works as expected.
    DbRoleConfigGroup nnRoleConfigGroup =
        hdfs.getOrCreateRoleConfigGroup(RoleNames.NAMENODE.name());
    ValidationContext nnRoleConfigGroupContext =
        ValidationContext.of(hdfs, nnRoleConfigGroup);

    PathListParamSpec nnPs = HdfsParams.DFS_NAME_DIR_LIST;
    // No NAMENODE role is created first, yet an unset name directory list is expected to give
    // ERROR straight away.
    v = nnPs.validate(shr, nnRoleConfigGroupContext);
    assertEquals(ValidationState.ERROR,
        Iterables.getOnlyElement(v).getState());
    assertEquals("Missing required value: " + nnPs.getDisplayName(),
        Iterables.getOnlyElement(v).getMessage());
  }


}
