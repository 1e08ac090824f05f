/*
 * Test data that builds six sample hosts and, keyed by them, health summaries, HDFS roles and host
 * status records. getHealthByHost is the base: getRolesByHost and getHostStatus each call it and
 * walk its hosts in insertion order. Every call creates new DbHost objects, so maps from separate
 * calls hold distinct host instances.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMaintenanceModeStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

public class HardwareHostsDummyData extends DummyData {
  /**
   * Iterates the linked map, so myHost1 comes first and is the only host given the extra roles.
   * The counter i stays 10 throughout, so every role is created with id 10 and name roleName10.
   */
  public static Map<DbHost, List<DbRole>> getRolesByHost(Instant now) {
    Map<DbHost, HealthTestResult.Summary> healthByHost = getHealthByHost(now);
    // A HashMap, so the returned map does not keep host order even though the loop visits the
    // hosts in order.
    Map<DbHost, List<DbRole>> rolesByHost = Maps.newHashMap();
    DbCluster cluster = new DbCluster("test", 3L);
    DbService service = createDbService(cluster, 20L, "service1");
    long i = 10L;
    boolean addNN = true;
    for (DbHost host : healthByHost.keySet()) {
      DbRole role = createDbRole(host, i, "roleName" + i, HdfsServiceHandler.RoleNames.DATANODE.name());

      role.setService(service);
      // The first host also gets a NameNode and a SecondaryNameNode.
      if (addNN) {
        DbRole nn = createDbRole(host, i, "roleName" + i, HdfsServiceHandler.RoleNames.NAMENODE.name());

        DbRole snn = createDbRole(host, i, "roleName" + i, HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name());

        nn.setService(service);
        snn.setService(service);
        addNN = false;
        rolesByHost.put(host, ImmutableList.of(role, nn, snn));
      } else {
        rolesByHost.put(host, ImmutableList.of(role));
      }
    }
    return rolesByHost;
  }

  /**
   * Each host gets a different version list (CDH5, CDH4, NO_SCRIPT, CDH5 plus CDH4,
   * BAD_VERSION_FILE, or null). Each also gets a time argument that steps back by doubling
   * amounts: now, then 45, 90, 180, 360 and 720 seconds earlier.
   */
  public static Map<DbHost, HealthTestResult.Summary> getHealthByHost(Instant now) {
    List<CDHVersion> cdh5List = ImmutableList.of(CDHVersion.CDH5);
    List<CDHVersion> cdh4List = ImmutableList.of(CDHVersion.CDH4);
    List<CDHVersion> mixedList = ImmutableList.of(CDHVersion.CDH5, CDHVersion.CDH4);

    List<CDHVersion> noneList = ImmutableList.of(CDHVersion.NO_SCRIPT);
    List<CDHVersion> suspectList = ImmutableList.of(CDHVersion.BAD_VERSION_FILE);

    DbHost host1 = createDbHost(1L, "myHost1", "myHostName1", "127.0.0.1", "/myRackId", cdh5List, now, "public-host-name1.domain.com", "1.1.1.1", "aws-ec2");

    DbHost host2 = createDbHost(2L, "myHost2", "myHostName2", "127.0.1.1", "/myRackId", cdh4List, now.minus(45000L), "public-host-name2.domain.com", "1.1.1.2", "aws-ec2");

    DbHost host3 = createDbHost(3L, "myHost3", "myHostName3", "127.0.1.1", "/myRackId", noneList, now.minus(90000L), "public-host-name3.domain.com", "1.1.1.3", "aws-ec2");

    DbHost host4 = createDbHost(4L, "myHost4", "myHostName4", "127.0.1.1", "/myRackId", mixedList, now.minus(180000L), "public-host-name4.domain.com", "1.1.1.4", "aws-ec2");

    DbHost host5 = createDbHost(5L, "myHost5", "myHostName5", "127.0.1.1", "/myRackId", suspectList, now.minus(360000L), "public-host-name5.domain.com", "1.1.1.5", "aws-ec2");

    DbHost host6 = createDbHost(6L, "myHost6", "myHostName6", "127.0.1.1", "/myRackId", null, now.minus(720000L), "public-host-name6.domain.com", "1.1.1.6", "aws-ec2");

    // Linked map, so hosts come back in order from myHost1 to myHost6, each paired with a
    // different health summary.
    Map<DbHost, HealthTestResult.Summary> result = Maps.newLinkedHashMap();
    result.put(host1, HealthTestResult.Summary.DISABLED);

    result.put(host2, HealthTestResult.Summary.GREEN);

    result.put(host3, HealthTestResult.Summary.HISTORY_NOT_AVAIL);

    result.put(host4, HealthTestResult.Summary.NOT_AVAIL);

    result.put(host5, HealthTestResult.Summary.RED);

    result.put(host6, HealthTestResult.Summary.YELLOW);

    return result;
  }

  /**
   * Every status is commissioned, in both actual and effective maintenance mode, and has an empty
   * health results map. Each carries the value of its host's summary from getHealthByHost. The
   * linked map keeps host order.
   */
  public static Map<DbHost, HostStatus> getHostStatus(Instant now) {
    Map<DbHost, HostStatus> status = Maps.newLinkedHashMap();
    Map<DbHost, HealthTestResult.Summary> healthByHost = getHealthByHost(now);
    for (DbHost host : healthByHost.keySet()) {
      // The commission state is stored as the enum's ordinal, not its name.
      status.put(host, new HostStatus(AvroHostStatus.newBuilder().setCommissionState(CommissionState.COMMISSIONED.ordinal()).setHostHealthSummary(healthByHost.get(host).value).setMaintenanceModeStatus(AvroMaintenanceModeStatus.newBuilder().setInActualMaintenanceMode(true).setInEffectiveMaintenanceMode(true).build()).setHealthResults(AvroHealthResults.newBuilder().setResults(Maps.newHashMap()).build()).build()));
    }

    return status;
  }
}
