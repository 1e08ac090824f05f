/*
 * Unit tests for HBaseReplicationValidator covering three checks: no duplicate source
 * peer/cluster/service schedule, cluster key format, and source peer existence as a replication
 * peer. Each helper builds an ApiReplicationSchedule with HBaseReplicationArgsBuilder, constructs
 * a fresh validator over mockEm and calls one validate method. Failure helpers must call
 * expectException before validating, because the ExpectedException rule only matches a throw that
 * happens after it is armed. mockSchedulesAndCmPeers must run first in the duplicate and peer
 * tests so mockEm is populated.
 */
package com.wellerix.api.dao.impl.replication;

import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CmPeerTestCommand;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.Mockito;

public class HBaseReplicationValidatorTest {

  /**
   * Armed by expectException; compares the thrown exception's type and the localized message text
   * against what the validator produces.
   */
  @Rule
  public final ExpectedException expectedEx = ExpectedException.none();

  /**
   * Assigned only by mockSchedulesAndCmPeers; the cluster key tests never call it, so their
   * validator is constructed with whatever mockEm holds, null in a fresh test instance.
   */
  private CmfEntityManager mockEm;

  @Test
  public void testValidateNoScheduleExistsWithSameSourceSuccess() {
    // Given
    mockSchedulesAndCmPeers();

    // When and then: Validation success
    validateNoScheduleExistsWithSameSource("existingPeer1", "cluster2", "service2");
    // Both triples are absent from the six mocked schedules: existingPeer1 has no
    // cluster2/service2 entry and existingPeer2 has no cluster1/service2 entry, so sharing a peer
    // or cluster alone is not a duplicate.
    validateNoScheduleExistsWithSameSource("existingPeer2", "cluster1", "service2");
  }

  @Test
  public void testValidateNoScheduleExistsWithSameSourceFailure() {
    // Given
    mockSchedulesAndCmPeers();

    // When and then: Should throw IllegalArgumentException

    // Existing cmPeerName and sources
    validateNoScheduleExistsWithSameSourceExpectException(
        "existingPeer1", "cluster1", "service1");

    // Each triple here matches one mocked schedule exactly, e.g. existingPeer1/cluster1/service2
    // is the second entry in mockSchedulesAndCmPeers.
    validateNoScheduleExistsWithSameSourceExpectException(
        "existingPeer1", "cluster1", "service2");

    validateNoScheduleExistsWithSameSourceExpectException(
        "existingPeer1", "cluster2", "service1");

    validateNoScheduleExistsWithSameSourceExpectException(
        "existingPeer2", "cluster2", "service1");
  }

  private void validateNoScheduleExistsWithSameSourceExpectException(
      String peerName, String clusterName, String serviceName) {
    // The expected message is formatted with peer, cluster and service in that order, so the
    // validator must pass the same arguments in the same order.
    expectException(HBaseReplicationValidator.I18nKeys.HBASE_REPLICATION_SCHEDULE_ALREADY_EXISTS,
        peerName, clusterName, serviceName);
    validateNoScheduleExistsWithSameSource(peerName, clusterName, serviceName);
  }

  private void validateNoScheduleExistsWithSameSource(String peerName, String clusterName,
                                                     String serviceName) {
    HBaseReplicationValidator hbaseReplicationValidator = new HBaseReplicationValidator(mockEm);
    ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder()
        .sourcePeerName(peerName)
        .sourceClusterName(clusterName)
        .sourceServiceName(serviceName)
        .toApiArgs();
    hbaseReplicationValidator.validateNoScheduleExistsWithSameSource(apiSchedule);
  }

  @Test
  public void testValidateHBaseClusterKeySuccess() {
    // Given
    // Just no exception thrown when invoked with valid inputs
    // validateHBaseClusterKey does not access internal state to figure out correctness so not
    // required.
    // When and then: Validation success
    validateHBaseClusterKey("zk1.vegas.example.com:2181:/hbase");
    // Valid keys are host list, colon, numeric port, colon, path starting with a slash; a
    // comma-separated host list and multi-segment paths such as /b/c/d are accepted.
    validateHBaseClusterKey("server1.cie.org:218:/hbase");
    validateHBaseClusterKey("zk1,zk2,zk3:21:/hbase-prod");
    validateHBaseClusterKey("zk4,zk5,zk6:11000:/hbase-test");
    validateHBaseClusterKey("a:1:/b");
    validateHBaseClusterKey("a:2:/b/c/d");
  }

  @Test
  public void testValidateHBaseClusterKeyFailure() {
    // When and then: Should throw IllegalArgumentException
    validateHBaseClusterKeyExpectException(" zk1.vegas.example.com:2181:/hbase");
    validateHBaseClusterKeyExpectException("zk1,zk2,zk3:21:/hbase-prod  ");
    validateHBaseClusterKeyExpectException(" zk1,zk2,zk3:21:/hbase-prod ");
    // The path lacks a leading slash, so it is rejected even though hosts and port are well
    // formed.
    validateHBaseClusterKeyExpectException("zk4,zk5,zk6:11000:hbase-test");
    // A non-numeric port is rejected.
    validateHBaseClusterKeyExpectException("domain.com:wrong_port:/hbase");
    // A fourth colon-separated segment is rejected, and the third segment lacks a slash.
    validateHBaseClusterKeyExpectException("a:125:c:extra_something");
    // An empty path after the second colon is rejected, as are keys missing the port or path
    // segments below.
    validateHBaseClusterKeyExpectException("t.org:2:");
    validateHBaseClusterKeyExpectException("r.com:15");
    validateHBaseClusterKeyExpectException("some.domain:");
    validateHBaseClusterKeyExpectException("some_domain:/hb");
    // An empty port between two colons is rejected.
    validateHBaseClusterKeyExpectException("some.domain.com::/h");
    validateHBaseClusterKeyExpectException("::/");
    validateHBaseClusterKeyExpectException(" : :/ "); // starts with space
    validateHBaseClusterKeyExpectException(" :1:/ "); // starts with space
    validateHBaseClusterKeyExpectException(" :2181:/ "); // starts with space
    validateHBaseClusterKeyExpectException("domain:2181:/ "); // ends with space
    validateHBaseClusterKeyExpectException(""); // empty
    validateHBaseClusterKeyExpectException("    "); // spaces only
    // Null is expected to fail with the same wrong-format key rather than a NullPointerException.
    validateHBaseClusterKeyExpectException(null); // null
  }

  private void validateHBaseClusterKeyExpectException(String hbaseClusterKey) {
    expectException(HBaseReplicationValidator.I18nKeys.HBASE_CLUSTER_KEY_WRONG_FORMAT,
        hbaseClusterKey);
    validateHBaseClusterKey(hbaseClusterKey);
  }

  private void validateHBaseClusterKey(String hbaseClusterKey) {
    ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder()
        .hbaseClusterKey(hbaseClusterKey)
        .toApiArgs();
    HBaseReplicationValidator hbaseReplicationValidator = new HBaseReplicationValidator(mockEm);
    hbaseReplicationValidator.validateHBaseClusterKey(apiSchedule);
  }

  @Test
  public void testValidateSourcePeerAddedAsCmPeerSuccess() {
    // Given
    mockSchedulesAndCmPeers();

    // When and then: Validation success
    validateSourcePeerAddedAsCmPeer("existingPeer1");
    validateSourcePeerAddedAsCmPeer("existingPeer2");
    validateSourcePeerAddedAsCmPeer("existingPeer3");
  }

  @Test
  public void testValidateSourcePeerAddedAsCmPeerFailure() {
    // Given
    mockSchedulesAndCmPeers();

    // When and then: Should throw IllegalArgumentException
    validateSourcePeerAddedAsCmPeerExpectException("nonExistingPeer1");
    validateSourcePeerAddedAsCmPeerExpectException("nonExistingPeer2");
  }

  private void validateSourcePeerAddedAsCmPeerExpectException(String peerName) {
    // A missing peer is reported with CmPeerTestCommand's NOT_FOUND message, not a key owned by
    // HBaseReplicationValidator.
    expectException(CmPeerTestCommand.I18nKeys.NOT_FOUND, peerName);
    validateSourcePeerAddedAsCmPeer(peerName);
  }

  private void validateSourcePeerAddedAsCmPeer(String peerName) {
    ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder()
        .sourcePeerName(peerName)
        .toApiArgs();
    HBaseReplicationValidator
        hbaseReplicationValidator = new HBaseReplicationValidator(mockEm);
    hbaseReplicationValidator.validateSourcePeerAddedAsCmPeer(apiSchedule);
  }

  private void mockSchedulesAndCmPeers() {
    // A new mock per test keeps stubbings from leaking between tests.
    mockEm = Mockito.mock(CmfEntityManager.class);
    List<DbCommandSchedule> schedules = Arrays.asList(
        createDbCommandSchedule("existingPeer1", "cluster1", "service1"),
        createDbCommandSchedule("existingPeer1", "cluster1", "service2"),
        createDbCommandSchedule("existingPeer1", "cluster2", "service1"),
        createDbCommandSchedule("existingPeer2", "cluster1", "service1"),
        createDbCommandSchedule("existingPeer2", "cluster2", "service1"),
        createDbCommandSchedule("existingPeer3", "cluster1", "service1")
    );
    // The validator is expected to look up existing schedules by this exact command name; a
    // different name would return Mockito's empty default list and no duplicate would be found.
    Mockito.when(mockEm.findCommandSchedulesByName("hbase replication remote command")).
        thenReturn(schedules);
    mockCmPeer("existingPeer1");
    mockCmPeer("existingPeer2");
    mockCmPeer("existingPeer3");

    // These names are stubbed too, but mockCmPeer returns null for them, so lookups for them find
    // no peer.
    mockCmPeer("nonExistingPeer1");
    mockCmPeer("nonExistingPeer2");
  }

  private DbCommandSchedule createDbCommandSchedule(String peerName, String clusterName, String serviceName) {
    String commandArgsStr = HBaseReplicationArgsBuilder.builder()
        .sourcePeerName(peerName)
        .sourceClusterName(clusterName)
        .sourceServiceName(serviceName)
        .toCmdArgsJsonStr();
    // Stored schedules carry their arguments as a JSON string, so the validator has to parse them
    // to compare sources.
    DbCommandSchedule schedule = new DbCommandSchedule("hbase replication remote command");
    schedule.setCommandArguments(commandArgsStr);
    return schedule;
  }

  private void mockCmPeer(String peerName) {
    DbCmPeer mockPeer = null;
    // Case-insensitive prefix match: any name starting with nonExist gets a null peer, every other
    // name gets a mock DbCmPeer.
    if (!StringUtils.startsWithIgnoreCase(peerName, "nonExist")) {
      mockPeer = Mockito.mock(DbCmPeer.class);
    }
    // Stubbed only for the REPLICATION peer type; a lookup with another type would return null
    // from the unstubbed mock.
    Mockito.when(mockEm.findCmPeerByNameAndType(peerName, CmPeerType.REPLICATION)).thenReturn(mockPeer);
  }

  private void expectException(I18nKey key, Object... args) {
    expectedEx.expect(IllegalArgumentException.class);
    // The message is rendered through I18n with the same arguments, so the expectation tracks the
    // current localized text instead of a hard-coded string.
    String errorMessage = I18n.t(key, args);
    expectedEx.expectMessage(errorMessage);
  }

}
