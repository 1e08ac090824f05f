/*
 * Sets one property to the Kafka security protocol name, derived from the current service's KAFKA
 * dependency. Both flags are evaluated in a context built for the Kafka service, and together they
 * pick one of four protocol names.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaBrokerSecurityProtocolEvaluator
    extends AbstractGenericConfigEvaluator {

  private static final Logger LOG =
      LoggerFactory.getLogger(KafkaBrokerSecurityProtocolEvaluator.class);

  public KafkaBrokerSecurityProtocolEvaluator(String propertyName) {
    super(null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName));
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    context.getSdp().getServiceHandlerRegistry().get(context.getService());
    boolean isSSLEnabled = false;
    boolean isKerberosEnabled = false;
    DbService kafkaDbService = ConfigEvaluatorHelpers.getDependencyService(context
            .getSdp().getConfigHelper(), context.getService(),
        "KAFKA");
    // With no Kafka dependency no config is returned, so the property is omitted.
    if (kafkaDbService == null) {
      LOG.warn("Unable to fetch KafkaDBService :: {}", kafkaDbService);
      return ImmutableList.of();
    }
    ServiceHandlerRegistry shr = context.getSdp().getServiceHandlerRegistry();
    ServiceHandler kafkaSh = shr.get(kafkaDbService);
    RoleHandler brokerRh =
        kafkaSh.getRoleHandler("KAFKA_BROKER");
    ConfigEvaluationContext kafkaCtx =
        ConfigEvaluationContext.of(context.getSdp(), kafkaDbService, null);
    ParamSpec<Boolean> sslEnabledPs = brokerRh
        .getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_SSL_ENABLED);
    // The Kerberos flag is looked up on the Kafka service-level spec, while the SSL flag comes
    // from the broker role spec.
    ParamSpec<Boolean> kerberosEnabledPs = kafkaSh
        .getConfigSpec().getParam(
            FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED);

    // A parameter missing from its spec counts as false.
    isSSLEnabled = (null != sslEnabledPs && ConfigEvaluatorHelpers
        .getParamSpecValue(kafkaCtx, sslEnabledPs).booleanValue());
    isKerberosEnabled = null != kerberosEnabledPs && ConfigEvaluatorHelpers
        .getParamSpecValue(kafkaCtx, kerberosEnabledPs).booleanValue();
    // Neither flag gives PLAINTEXT, Kerberos only gives SASL_PLAINTEXT, SSL only gives SSL, and
    // both give SASL_SSL.
    String kafkaSecurityProtocol = "PLAINTEXT";
    if (isKerberosEnabled && !isSSLEnabled) {
      kafkaSecurityProtocol = "SASL_PLAINTEXT";
    } else if (!isKerberosEnabled && isSSLEnabled) {
      kafkaSecurityProtocol = "SSL";
    } else if (isKerberosEnabled && isSSLEnabled) {
      kafkaSecurityProtocol = "SASL_SSL";
    }
    LOG.debug(
        "KafkaBrokerSecurityProtocolEvaluator.evaluateConfig kafkaSecProtocol :: {} ",
        kafkaSecurityProtocol);
    return ImmutableList.of(new EvaluatedConfig(propertyName, kafkaSecurityProtocol));
  }
}
