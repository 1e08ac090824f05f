/*
 * Checks that the monitoring model built by MonitoringTypes answers lookups consistently. Metrics
 * found by name, by enum or by user-facing rate name resolve to one shared MetricInfo. Subject
 * types map to entity types, health-test prefixes, descriptors and releases. A one-time class
 * setup loads MonitoringTypes before either test queries MetricSchema or SubjectType.
 */
package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the built-in monitoring model: metrics looked up by name and entity type, and the subject
 * types of health monitoring with their entity types.
 */
public class MonitoringTypesTest {

  @BeforeClass
  public static void setUp() {
    // Calling a static method makes Java initialize MonitoringTypes before any test runs, whatever
    // order the tests take.
    MonitoringTypes.touch();
  }

  @Test
  public void testMetricLookupByNameAndEntityType() {
    MetricSchema schema = MetricSchema.getCurrentSchema();
    MetricInfo load = schema.getMetricInfoByName("load_1");
    assertEquals(MetricEnum.LOAD_1, load.getMetricEnum());
    // The check uses assertSame, not assertEquals, because lookups by name and by enum must yield
    // one instance.
    assertSame(load, schema.getMetricInfo(MetricEnum.LOAD_1));
    assertTrue(load.isApplicableToEntity(MonitoringTypes.HOST_ENTITY_TYPE, CdhReleases.CDH6_0_0));
    assertFalse(load.isApplicableToEntity(MonitoringTypes.DATANODE_ENTITY_TYPE,
        CdhReleases.CDH6_0_0));
    assertTrue(load.hasContext("HOST"));

    // A counter is read as a rate per second under its rate name.
    MetricInfo bytesRead = schema.getMetricInfoByName("bytes_read");
    assertTrue(bytesRead.isCounter());
    // The rate name used on the user-facing read path resolves to the same counter entry, and that
    // entry's rate denominator is seconds.
    assertSame(bytesRead, schema.getMetricInfoByNameForUserFacingReadPath("bytes_read_rate"));
    assertEquals("seconds", bytesRead.getDenominatorForUserFacingRead());
    assertTrue(bytesRead.isApplicableToAnyVersionOfEntity(MonitoringTypes.DATANODE_ENTITY_TYPE));

    // A generic role metric applies to every role type.
    MetricInfo fdOpen = schema.getMetricInfoByName("fd_open");
    // The role type is the assertion message, so a failure names the role that the metric misses.
    for (TimeSeriesEntityType roleType : TimeSeriesEntityType.getRoleTypes()) {
      assertTrue(roleType.toString(), fdOpen.isApplicableToAnyVersionOfEntity(roleType));
    }
    // An unknown name yields null rather than an exception.
    assertNull(schema.getMetricInfoByName("no_such_metric"));
  }

  @Test
  public void testHealthTestSubjectTypes() {
    SubjectType datanode = SubjectType.fromRoleType("HDFS", "DATANODE");
    assertSame(MonitoringTypes.DATANODE_SUBJECT_TYPE, datanode);
    assertTrue(datanode.isRoleSubjectType());
    assertSame(MonitoringTypes.HDFS_SUBJECT_TYPE, datanode.getAssociatedServiceSubjectType());
    assertEquals("DATA_NODE", datanode.getHealthTestPrefix());
    // toString and fromString round-trip to the very same instance.
    assertSame(datanode, SubjectType.fromString(datanode.toString()));
    assertEquals("datanode_fd_thresholds", datanode.getFileDescriptorThresholdsName());
    assertTrue(SubjectType.isMonitoredRoleType("HDFS", "DATANODE"));
    // The safe variant answers false, instead of failing, for an unknown role or a null service
    // type.
    assertFalse(SubjectType.safeIsMonitoredRoleType("HDFS", "NO_SUCH_ROLE"));
    assertFalse(SubjectType.safeIsMonitoredRoleType(null, "DATANODE"));

    // Two services with a role type of the same name have two subject and entity types.
    TimeSeriesEntityType hdfsFc = MonitoringTypes.entityTypeFromSubjectType(
        MonitoringTypes.HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE);
    TimeSeriesEntityType mrFc = MonitoringTypes.entityTypeFromSubjectType(
        MonitoringTypes.MAPREDUCE_FAILOVERCONTROLLER_SUBJECT_TYPE);
    // Each failover controller subject maps to its own entity type, and the two are told apart by
    // their service type.
    assertFalse(hdfsFc.equals(mrFc));
    assertEquals("MAPREDUCE", mrFc.getAssociatedServiceType());

    SubjectType hdfs = MonitoringTypes.HDFS_SUBJECT_TYPE;
    assertTrue(hdfs.isServiceSubjectType());
    assertTrue(hdfs.providesDfs());
    assertEquals(MonitoringTypes.HDFS_ENTITY_TYPE, MonitoringTypes.entityTypeFromSubjectType(hdfs));
    assertTrue(MonitoringTypes.HDFS_ENTITY_TYPE.isServiceType());
    // The cluster entity type is among a DataNode's ancestors.
    assertTrue(MonitoringTypes.DATANODE_ENTITY_TYPE.getAncestors().contains(
        MonitoringTypes.CLUSTER_ENTITY_TYPE));
    assertTrue(MonitoringTypes.HOST_SUBJECT_TYPE.isHostSubjectType());
    assertSame(MonitoringTypes.HOST_ENTITY_TYPE,
        MonitoringTypes.entityTypeFromSubjectType(MonitoringTypes.HOST_SUBJECT_TYPE));

    // Health tests are found by name on their subject type; unknown names and alarms get
    // descriptors of their own.
    assertSame(HdfsTestDescriptors.DATA_NODE_FILE_DESCRIPTOR,
        AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(datanode,
            "DATA_NODE_FILE_DESCRIPTOR"));
    // A name with no descriptor still gets a non-null placeholder, whose description key marks it
    // as deprecated.
    HealthTestDescriptor unknown =
        AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(datanode, "NO_SUCH_TEST");
    assertEquals("health.test.deprecated.description", unknown.getDescriptionKey().key);
    // The alarm: prefix gives an alarm descriptor, whose alarm name is the text after the prefix.
    assertEquals("cpu", AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
        MonitoringTypes.HOST_SUBJECT_TYPE, "alarm:cpu").getAlarmName());
    // The subject carries a release, so this asks which descriptors apply to a DataNode at CDH
    // 6.0.0.
    assertTrue(AllTestDescriptors.getApplicableDescriptors(
        new HealthTestSubject(datanode, "dn1", CdhReleases.CDH6_0_0))
        .contains(HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES));

    // Management roles are monitored for the management release only.
    assertTrue(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE.getApplicableReleases().size() == 1);
    assertEquals("AUTH_MGMT_SERVICE_CONFIG",
        MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE.getAuthority());
  }
}
