/*
 * Adds KAFKA-specific behaviour for services whose descriptor is named exactly KAFKA: an SDX
 * exporter, a simple importer and three replication-factor validators. The exporter is built on
 * AbstractSdxExporter with the KAFKA_BROKER role, the broker port, SSL port and SSL-enabled role
 * configs and the Kerberos-enabled service config. It reports the ZOOKEEPER service reached
 * through the dependency chain as its endpoint.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes.RoleTypes;
import com.wellerix.cmf.service.kafka.ReplicationFactorValidator;
import com.wellerix.cmf.service.sdx.AbstractSdxExporter;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.service.sdx.SimpleSdxImporter;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class KafkaCustomizer extends ServiceCustomizer {

  /**
   * Template names shared with the exporter; the port, SSL port and SSL-enabled names are passed
   * on their own and also inside roleConfigs.
   */
  private static String portStr = RoleTypes.KAFKA_BROKER_PORT.getTemplateName();
  private static String sslPortStr = RoleTypes.KAFKA_BROKER_SSL_PORT.getTemplateName();
  private static String sslEnabledStr = RoleTypes.KAFKA_BROKER_SSL_ENABLED.getTemplateName();
  private static List<String> roleConfigs = ImmutableList.of(KafkaCustomizer.portStr,
      KafkaCustomizer.sslPortStr, KafkaCustomizer.sslEnabledStr);
  private static List<String> svcConfigs = ImmutableList.of(
      RoleTypes.KAFKA_BROKER_KERB_ENABLED.getTemplateName());

  @Override
  public boolean supports(ServiceDescriptor descriptor) {
    // Exact, case-sensitive match on the descriptor name; the other methods do not read their
    // descriptor argument.
    return "KAFKA".equals(descriptor.getName());
  }

  @Override
  public SdxExporter getSdxExporter(ServiceDataProvider sdp, ServiceDescriptor descriptor) {
    return new KafkaSdxExporter(sdp);
  }

  @Override
  public SdxImporter getSdxImporter(ServiceDataProvider sdp, ServiceDescriptor descriptor) {
    return new SimpleSdxImporter(sdp);
  }

  @Override
  public List<Validator> getValidators(ServiceDescriptor descriptor) {
    // One validator each for the default, offsets-topic and transaction-state-log replication
    // factors.
    return ImmutableList.of(
        new ReplicationFactorValidator(RoleTypes.KAFKA_DEFAULT_REPLICATION_FACTOR),
        new ReplicationFactorValidator(RoleTypes.KAFKA_OFFSETS_TOPIC_REPLICATION_FACTOR),
        new ReplicationFactorValidator(RoleTypes.KAFKA_TRANSACTION_STATE_LOG_REPLICATION_FACTOR));
  }

  class KafkaSdxExporter extends AbstractSdxExporter {

    public KafkaSdxExporter(ServiceDataProvider sdp) {
      super(sdp, "KAFKA_BROKER", "http", portStr, sslPortStr,
          sslEnabledStr, roleConfigs, svcConfigs);
    }

    @Override
    public List<DbService> getDependencyEndpoints(CmfEntityManager cmf, DbService service) {
      // Returns a one-element list holding the ZOOKEEPER service found by following the service's
      // dependency chain through the handler registry.
      return ImmutableList.of(DependencyUtils
              .getDependencyTypeFromChain(service, sdp.getServiceHandlerRegistry(), cmf,
                  "ZOOKEEPER"));
    }
  }
}
