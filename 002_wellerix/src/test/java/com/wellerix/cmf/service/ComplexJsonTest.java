/*
 * Builds a small HDFS service on two hosts with the CLI, gives one DataNode three port settings,
 * and runs Start on the service. It then passes a service, host, role, config and command to
 * JsonUtil.valueAsString. The results are thrown away, so the test passes as long as no call
 * throws. Everything runs in one entity-manager transaction that is rolled back at the end.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.collect.Lists;

import org.junit.Test;

/**
 * Checks that the main model types can be serialized to JSON.
 */
public class ComplexJsonTest extends AbstractServiceTest {

  @Test
  public void testJson() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost air air 1.1.1.1 /default",
      "createhost water water 1.1.1.2 /default",
      "createcluster cluster1 5",
      "createservice hdfs1 HDFS cluster1",
      "createrole hdfs1-nn1 hdfs1 air NAMENODE",
      "createrole hdfs1-dn1 hdfs1 air DATANODE",
      "createrole hdfs1-dn2 hdfs1 air DATANODE",
      "createrole hdfs1-dn3 hdfs1 water DATANODE",
      "createrole hdfs1-dn4 hdfs1 water DATANODE",
      "createconfig dfs_datanode_ipc_port 3000 hdfs1 hdfs1-dn3",
      "createconfig dfs_datanode_port 3001 hdfs1 hdfs1-dn3",
      "createconfig dfs_datanode_http_port 3002 hdfs1 hdfs1-dn3"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbHost h = cmfEM.findHostByHostId("air");
      DbService s = cmfEM.findServiceByName("hdfs1");
      DbRole nn = s.getRoleWithName("hdfs1-nn1");
      DbRole dn3 = s.getRoleWithName("hdfs1-dn3");

      // Start is executed so that a DbCommand exists for the serialization further down.
      om.executeServiceCmd(
        cmfEM,
        s,
        "Start",
        SvcCmdArgs.of(s.getRoles()));

      // Specifically defined retrieval of JSON for all the relevant types.
      JsonUtil.valueAsString(s);
      JsonUtil.valueAsString(h);
      JsonUtil.valueAsString(nn);
      // This is the value 3000 set on hdfs1-dn3 by the createconfig lines above.
      DbConfig config = dn3.getConfig("dfs_datanode_ipc_port");
      JsonUtil.valueAsString(config);

      // Generic attempt to retrieve JSON for DbCommand.
      DbCommand command1 = cmfEM.findCommand(1l);
      JsonUtil.valueAsString(command1);
    } finally {
      // Rolling back in finally discards everything even when serialization throws, and the
      // manager is still closed.
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
