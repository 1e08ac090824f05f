/*
 * Tests ReplicationFactorValidator against a Kafka service that has fewer brokers than a
 * configured replication factor. Each test builds a fresh mock cluster and writes a replication
 * factor value into the kafka1 service. It then runs either the single validator directly or the
 * full validation pass of the service handler. A test passes when exactly one WARNING with the
 * invalid replication factor message names the parameter being tested.
 */
package com.wellerix.cmf.service.kafka;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test for Replication Factor Validation.
 */
public class ReplicationFactorValidatorTest extends MockBaseTest {

  /**
   * Runs before every test and registers handlers for both the CDH7 and CDH5 Kafka bundles, so a
   * cluster of either release gets a working DynamicServiceHandler from shr.
   */
  @Before
  public void setupServiceHandlers() {
    CsdTestUtils.createServiceHandlerFromBundle(
        CsdTestUtils.getKafkaBundle(), sdp, CdhReleases.LATEST_CDH7_RELEASE);
    CsdTestUtils.createServiceHandlerFromBundle(
        CsdTestUtils.getKafkaC5Bundle(), sdp, CdhReleases.LATEST_CDH5_RELEASE);
  }

  /**
   * Builds two separate Kafka services. kafka1 has brokers on host1 and host2, and kafka2 has
   * brokers on host3, host4 and host5. Only kafka1 is returned, so tests compare against its two
   * brokers, and the second service shows that brokers of another service are not counted.
   */
  private DbService setupKafkaService(Release cdhRelease) {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(cdhRelease)
        .services("ZOOKEEPER", "ZOOKEEPER", "KAFKA", "KAFKA")
        .hostCount(5)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("kafka1", "host2", "KAFKA_BROKER")
        .roles("zookeeper2", "host3", MockTestCluster.ZKSERVER_RT)
        .roles("kafka2", "host3", "KAFKA_BROKER")
        .roles("kafka2", "host4", "KAFKA_BROKER")
        .roles("kafka2", "host5", "KAFKA_BROKER")
        .build();
    return cluster.getService("kafka1");
  }

  @Test
  public void testValidatorIsRegistered() {
    DbService kafka = setupKafkaService(CdhReleases.LATEST_CDH7_RELEASE);
    // Fetched from the registry so that the test checks the validators wired in by the bundle, not
    // ones built by hand.
    DynamicServiceHandler sh = (DynamicServiceHandler) shr.get(kafka);

    Assert.assertTrue(sh.getValidators().stream()
        .anyMatch(v -> v instanceof ReplicationFactorValidator));
  }

  @Test
  public void testValidatorIsExecuted() {
    DbService kafka = setupKafkaService(CdhReleases.LATEST_CDH7_RELEASE);
    DynamicServiceHandler sh = (DynamicServiceHandler) shr.get(kafka);
    // default replication factor higher than the number of brokers of the service
    createConfigUnsafe(kafka,
        FirstPartyCsdServiceTypes.RoleTypes.KAFKA_DEFAULT_REPLICATION_FACTOR.getTemplateName(), "4");

    Collection<Validation> allValidations = sh.validateModel(shr, kafka).getAllValidations();

    Assert.assertTrue(containsReplicationFactorValidation(
        allValidations, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_DEFAULT_REPLICATION_FACTOR));
  }

  @Test
  public void testReplicationFactorValidationWhenParameterDoesNotExist() {
    // On a CDH5 cluster the transaction state log replication factor is expected to be
    // unsupported, so even a value of 99 must produce no warning.
    DbService kafkaService = setupKafkaService(CdhReleases.LATEST_CDH5_RELEASE);
    ParamSpecId<ParamSpec<Long>> notSupportedReplicationFactorParamSpecId =
        FirstPartyCsdServiceTypes.RoleTypes.KAFKA_TRANSACTION_STATE_LOG_REPLICATION_FACTOR;

    Assert.assertFalse(setReplicationFactorAndValidate(
        kafkaService, notSupportedReplicationFactorParamSpecId, 99));
  }

  @Test
  public void testDefaultReplicationFactorVsNumberOfBrokers() {
    testReplicationFactorVsNumberOfBrokers(
        FirstPartyCsdServiceTypes.RoleTypes.KAFKA_DEFAULT_REPLICATION_FACTOR);
  }

  @Test
  public void testOffsetsTopicReplicationFactorVsNumberOfBrokers() {
    testReplicationFactorVsNumberOfBrokers(
        FirstPartyCsdServiceTypes.RoleTypes.KAFKA_OFFSETS_TOPIC_REPLICATION_FACTOR);
  }

  @Test
  public void testTransactionStateLogReplicationFactorVsNumberOfBrokers() {
    testReplicationFactorVsNumberOfBrokers(
        FirstPartyCsdServiceTypes.RoleTypes.KAFKA_TRANSACTION_STATE_LOG_REPLICATION_FACTOR);
  }

  /**
   * For kafka1 with two brokers, values 1 and 2 are expected to pass and 3 is expected to warn.
   * This marks exactly where the warning starts to appear for each parameter.
   */
  private void testReplicationFactorVsNumberOfBrokers(
      ParamSpecId<ParamSpec<Long>> replicationFactorParamSpecId) {

    DbService kafkaService = setupKafkaService(CdhReleases.LATEST_CDH7_RELEASE);

    Assert.assertFalse(setReplicationFactorAndValidate(
        kafkaService, replicationFactorParamSpecId, 1));
    Assert.assertFalse(setReplicationFactorAndValidate(
        kafkaService, replicationFactorParamSpecId, 2));
    Assert.assertTrue(setReplicationFactorAndValidate(
        kafkaService, replicationFactorParamSpecId, 3));
  }

  /**
   * Writes the value, builds a new validator for that parameter and runs it on a ValidationContext
   * of the service alone, without the handler's other validators.
   */
  private boolean setReplicationFactorAndValidate(
      DbService kafkaService,
      ParamSpecId<ParamSpec<Long>> replicationFactorParamSpecId,
      long replicationFactorToSet) {

    createConfigUnsafe(kafkaService,
        replicationFactorParamSpecId.getTemplateName(),
        String.valueOf(replicationFactorToSet));

    ReplicationFactorValidator validator =
        new ReplicationFactorValidator(replicationFactorParamSpecId);
    Collection<Validation> validations = validator.validate(shr, ValidationContext.of(kafkaService));
    return containsReplicationFactorValidation(validations, replicationFactorParamSpecId);
  }

  private static boolean containsReplicationFactorValidation(Collection<Validation> allValidations,
      ParamSpecId<ParamSpec<Long>> replicationFactorParamSpecId) {
    // A count of exactly one is required, so a missing warning and a duplicated warning both
    // return false.
    return allValidations.stream()
        .filter(v -> isReplicationFactorValidation(v,
            replicationFactorParamSpecId.getTemplateName()))
        .count() == 1;
  }

  private static boolean isReplicationFactorValidation(Validation v, String replicationFactorParamName) {
    // The message check on the template name tells the warnings for the three replication factor
    // parameters apart, because they share a single message id.
    return v.getState().equals(Validation.ValidationState.WARNING)
        && v.getMessageWithArgs().messageId.equals(
            "message.kafka.validation.invalidReplicationFactor")
        && v.getMessage().contains(replicationFactorParamName);
  }

}
