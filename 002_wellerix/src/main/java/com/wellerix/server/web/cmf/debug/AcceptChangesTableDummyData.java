/*
 * Builds an in-memory auto-config collection for the demo page without any stored state. One host,
 * one cluster, an HDFS service and a YARN service, three roles and three role config groups are
 * created and linked to each other, and then seven AutoConfig entries mixing role-level and
 * group-level updates and creations are gathered into one collection that uses the comparator the
 * caller supplies.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.Instant;

/**
 * Creates dummy auto-config data for the accept-changes table demo.
 */
public class AcceptChangesTableDummyData extends DummyData {
  /**
   * Each call builds fresh objects; the comparator is handed unchanged to the collection
   * constructor.
   */
  public static AutoConfigCollection makeDummyACC(AutoConfigComparator cmp) {
    List<CDHVersion> cdh5List = ImmutableList.of(CDHVersion.CDH5);
    // All three roles sit on this single host; new Instant() stamps it with the current time.
    DbHost host = createDbHost(1L, "myHost1", "myHostName1", "127.0.0.1", "/myRackId",
      cdh5List, new Instant(), "public-host-name.domain.com", "1.2.3.4", "aws-ec2");
    DbCluster cluster = new DbCluster("test", 3L);
    DbService hdfsService = createDbService(cluster, 20L, "hdfs");
    DbService yarnService = createDbService(cluster, 30L, "yarn");

    String nnRoleType = HdfsServiceHandler.RoleNames.NAMENODE.name();
    String nmRoleType = YarnServiceHandler.RoleNames.NODEMANAGER.name();

    // The first two roles share the NameNode role type and the third uses the NodeManager type,
    // giving the table two services' worth of entries.
    DbRole role1 = createDbRole(host, 1L, "role1", nnRoleType);
    DbRole role2 = createDbRole(host, 1L, "role2", nnRoleType);
    DbRole role3 = createDbRole(host, 1L, "role3", nmRoleType);

    DbRoleConfigGroup group1 = createDbRoleConfigGroup(hdfsService, "Group1", nnRoleType);
    DbRoleConfigGroup group2 = createDbRoleConfigGroup(hdfsService, "Group2", nnRoleType);
    DbRoleConfigGroup group3 = createDbRoleConfigGroup(hdfsService, "Group3", nmRoleType);

    // Each group gets exactly one role, so group-level and role-level entries point at distinct
    // objects.
    group1.addRole(role1);
    group2.addRole(role2);
    group3.addRole(role3);

    // Services are assigned after group membership; the third role is tied to the YARN service.
    role1.setService(hdfsService);
    role2.setService(hdfsService);
    role3.setService(yarnService);

    // a simple update - still equal to default
    ParamSpec<?> paramSpec1 = HdfsParams.NAMENODE_HEAPSIZE;
    // The old value is the heap-size default for the HDFS service's version, and the new value is
    // a fixed number string.
    AutoConfig ac1 =
      AutoConfig.updateRoleConfig(role1, paramSpec1, ParamSpecUtils.getDefaultValue(paramSpec1,
        hdfsService.getServiceVersion()), "456000000");

    // a simple update that does not match the default
    AutoConfig ac1a =
      AutoConfig.updateRoleConfigGroupConfig(group1, paramSpec1, "", "1560000");
    // A non-empty old value, on the second group.
    AutoConfig ac1b =
      AutoConfig.updateRoleConfigGroupConfig(group2, paramSpec1, "value2", "2680000");

    // a non-standard update
    ParamSpec<?> paramSpec2 = HdfsParams.DFS_NAME_DIR_LIST;
    // Role-level update with an empty old value and a plain word as the new value.
    AutoConfig ac2 = AutoConfig.updateRoleConfig(role1, paramSpec2, "", "update");

    ParamSpec<?> paramSpec3 = HdfsParams.NAMENODE_HEAPSIZE;
    // Same spec and default as the first entry, but as a creation with a different new value, so
    // the table shows both kinds for one parameter.
    AutoConfig ac3 =
      AutoConfig.createRoleConfig(role1, paramSpec3, ParamSpecUtils.getDefaultValue(paramSpec1,
        hdfsService.getServiceVersion()), "789000000");

    ParamSpec<?> paramSpec4 = HdfsParams.DFS_NAME_DIR_LIST;
    AutoConfig ac4 = AutoConfig.createRoleConfig(role1, paramSpec4, "", "new");

    // a list-based value
    ParamSpec<?> paramSpec5 = YarnParams.NM_LOCAL_DIRS;
    // Both directories are joined with a comma into one string value.
    AutoConfig ac5 = AutoConfig.createRoleConfigGroupConfig(group3, paramSpec5, "", "/data/yarn/nm,/data2/yarn/nm");

    // The seven entries are passed in this fixed order.
    return new AutoConfigCollection(ImmutableList.of(ac1, ac1a, ac1b, ac2, ac3, ac4, ac5), cmp);
  }
}
