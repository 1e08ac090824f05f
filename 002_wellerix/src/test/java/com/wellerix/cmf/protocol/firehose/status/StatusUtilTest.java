/*
 * Checks that StatusUtil.decodeResult turns an encoded status back into the status class for the
 * subject's type. The encoded status arrives wrapped in a SubjectStatusResult with a schema
 * version. It also checks that createUnknownStatus picks the class by subject type. Two statuses
 * are round-tripped at version 9: a NameNode role status and a nameservice status carrying a
 * nested HDFS status. A cluster status labelled version 8 is expected to be refused with an
 * IOException.
 */
package com.wellerix.cmf.protocol.firehose.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroNameServiceStatusV2;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResult;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.SubjectRecordId;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

public class StatusUtilTest {

  @BeforeClass
  public static void initSubjectTypes() {
    // Called once before any test, so the class and its subject type constants are initialized
    // before ids and statuses are built from them.
    MonitoringTypes.touch();
  }

  /**
   * Wraps encoded bytes with a schema version; when is fixed at 0 because none of these tests
   * reads it.
   */
  private static SubjectStatusResult result(byte[] status, long version) {
    return SubjectStatusResult.newBuilder()
        .setStatus(ByteBuffer.wrap(status)).setVersion(version).setWhen(0L).build();
  }

  /** A role's status is read back as the status class of its kind, with what was set on it. */
  @Test
  public void testRoleStatusRoundTrip() throws IOException {
    NameNodeStatus status = NameNodeStatus.createUnknownNameNodeStatus();
    status.setRoleHealthSummary(Summary.YELLOW);
    status.setScmRoleState(RoleState.RUNNING);
    status.setInEffectiveMaintenanceMode(true);
    // The id is built for the NameNode subject type, turned into its string form and parsed back,
    // so decoding works from a parsed id.
    SubjectRecordId id = SubjectRecordId.createFromSubjectId(SubjectRecordId.createForSubjectType(
        "nn1", MonitoringTypes.NAMENODE_SUBJECT_TYPE).toString());

    NameNodeStatus read = (NameNodeStatus) StatusUtil.decodeResult(id,
        result(status.encode(), 9L)).status;
    assertEquals(Summary.YELLOW, read.getRoleHealthSummary());
    assertEquals(RoleState.RUNNING, read.getScmRoleState());
    assertTrue(read.isInEffectiveMaintenanceMode());
    // The active status was never set, so it reads back as the UNKNOWN value that
    // createUnknownNameNodeStatus starts with.
    assertEquals(SingleMasterHighlyAvailableRole.ActiveStatus.UNKNOWN, read.getActiveStatus());

    assertSame(JobTrackerStatus.class,
        StatusUtil.createUnknownStatus(MonitoringTypes.JOBTRACKER_SUBJECT_TYPE).getClass());
    assertSame(HostStatus.class,
        StatusUtil.createUnknownStatus(MonitoringTypes.HOST_SUBJECT_TYPE).getClass());
  }

  /** Changes to a nameservice's HDFS status are encoded with the nameservice. */
  @Test
  public void testNameServiceStatusCarriesHdfsStatus() throws IOException {
    NameServiceStatus status = NameServiceStatus.createUnknownNameServiceStatus();
    status.getHdfsStatus().setScmServiceState(ServiceState.RUNNING);
    // Encoded through the V2 Avro record of the nameservice, which holds the HDFS status inside
    // it.
    byte[] bytes = NameServiceStatus.encode(status.getAvroRecord(AvroNameServiceStatusV2.class));

    NameServiceStatus read = (NameServiceStatus) StatusUtil.decodeResult(
        SubjectRecordId.createForNameService("hdfs1", "ns1"), result(bytes, 9L)).status;
    assertEquals(ServiceState.RUNNING, read.getHdfsStatus().getScmServiceState());
    // Only the HDFS status was changed, so the nameservice's own health summary keeps its unknown
    // value, NOT_AVAIL.
    assertEquals(Summary.NOT_AVAIL, read.getNameServiceHealthSummary());
  }

  @Test(expected = IOException.class)
  public void testOtherSchemaVersionRejected() throws IOException {
    // These bytes are a valid cluster status but are labelled version 8, while 9 decodes in the
    // other tests, so the refusal comes from the version alone.
    StatusUtil.decodeResult(SubjectRecordId.createForCluster("1"),
        result(ClusterStatus.createUnknownClusterStatus().encode(), 8L));
  }
}
