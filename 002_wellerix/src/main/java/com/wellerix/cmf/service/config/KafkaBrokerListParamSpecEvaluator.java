/*
 * Produces one property whose value is a comma-separated host:port list of Kafka brokers. The
 * Kafka service comes from a service parameter, given directly or looked up from its ID through
 * the current service's handler, or else from the current service's KAFKA dependency. That
 * service's broker role handler then decides whether SSL is on and which port to use, and
 * generateBrokerListString joins the broker hosts with that port.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.server.common.Util;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Evaluates the kafka service config specified in the constructor, to a broker
 * list string. The port is taken from the Kafka broker role config (the SSL
 * port when SSL is enabled on the brokers).
 */
public class KafkaBrokerListParamSpecEvaluator extends
      AbstractGenericConfigEvaluator {

  /**
   * Only one of this and kafkaPsId is set by a constructor; evaluateConfig may fill this from
   * kafkaPsId on first use.
   */
  private ServiceParamSpec kafkaServicePs;

  private ParamSpecId<ServiceParamSpec> kafkaPsId;

  public KafkaBrokerListParamSpecEvaluator(String propertyName, ServiceParamSpec kafkaServicePs) {
    super(null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName));
    this.kafkaServicePs = kafkaServicePs;
  }

  public KafkaBrokerListParamSpecEvaluator(String propertyName, ParamSpecId<ServiceParamSpec> kafkaPsId) {
    super(null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName));
    this.kafkaPsId = kafkaPsId;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx,
      String propertyName) throws ConfigGenException {
    Long portNumber = null;
    boolean isSSLEnabled = false;
    
    // Resolves the ID once and stores the spec in the field, so later calls reuse the first result
    // and skip this lookup.
    if ((kafkaServicePs == null) && (kafkaPsId != null)) {
      ServiceHandler sh = ctx.getSdp().getServiceHandlerRegistry().get(ctx.getService());
      kafkaServicePs = sh.getConfigSpec().getParam(kafkaPsId);
    }

    DbService kafkaDbService = null;
    // Without a service parameter, fall back to the current service's KAFKA dependency.
    if (kafkaServicePs == null) {
      kafkaDbService = ConfigEvaluatorHelpers.getDependencyService(ctx
          .getSdp().getConfigHelper(), ctx.getService(),
          "KAFKA");
    }
    else {
      kafkaDbService = kafkaServicePs.extract(ctx.getConfigs());
    }
    // With no Kafka service the property is left out entirely rather than set to an empty value.
    if (kafkaDbService == null) {
      return ImmutableList.of();
    }
    
    ServiceHandlerRegistry shr = ctx.getSdp().getServiceHandlerRegistry();
    ServiceHandler kafkaSh = shr.get(kafkaDbService);
    RoleHandler brokerRh = kafkaSh.getRoleHandler("KAFKA_BROKER");
    // Broker settings are read in a context built for the Kafka service, not for the caller's
    // service.
    ConfigEvaluationContext kafkaCtx = ConfigEvaluationContext.of(ctx.getSdp(), kafkaDbService, null);
    ParamSpec<Boolean> sslEnabledPs = brokerRh.getConfigSpec().getParam(
        FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_SSL_ENABLED);
   
    // A broker spec without the SSL parameter counts as SSL disabled.
    isSSLEnabled = (null != sslEnabledPs && ConfigEvaluatorHelpers.getParamSpecValue(kafkaCtx, sslEnabledPs).booleanValue());
    ParamSpec<Long> portPs = brokerRh.getConfigSpec().getParam(
        (isSSLEnabled) ? FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_SSL_PORT : FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_PORT);
    // The chosen port parameter must exist on the broker spec, or this throws
    // NullPointerException.
    Preconditions.checkNotNull(portPs);
    
    portNumber = ConfigEvaluatorHelpers.getParamSpecValue(kafkaCtx, portPs);
    return ImmutableList.of(new EvaluatedConfig(propertyName,
        generateBrokerListString(kafkaDbService, portNumber)));
  }

  /**
   * Pairs each KAFKA_BROKER role's host name with the one shared port, in the order
   * Util.sortRolesByHostNames returns. For example, hosts h1 and h2 with port 9092 give
   * "h1:9092,h2:9092", and no brokers give an empty string.
   */
  private String generateBrokerListString(DbService kafkaDbService, Long port) {
    Preconditions.checkNotNull(kafkaDbService);
    Preconditions.checkNotNull(port);
    List<String> hostsList = Lists.newArrayList();
    List<DbRole> roles = Lists.newArrayList(
        kafkaDbService.getRolesWithType("KAFKA_BROKER"));

    roles = Util.sortRolesByHostNames(roles);
    for (DbRole role : roles) {
      hostsList.add(role.getHost().getName() + ":" + port);
    }
    return Joiner.on(",").join(hostsList);
  }
}
