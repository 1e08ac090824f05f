package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.flume.FlumeParams;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Custom config evaluator for a Flume config file.
 */
public class FlumeConfigFileEvaluator extends AbstractConfigEvaluator
    implements ConfigEvaluator {
  /**
   * Passes the raw agent configuration file through as name/value pairs before placeholder
   * substitution.
   */
  private final RawPropertiesEvaluator propertiesEval =
      new RawPropertiesEvaluator(FlumeParams.AGENT_CONFIG_FILE, false);

  /**
   * "_HOST" is passed so the principal keeps the host placeholder form for substitution on the
   * agent host.
   */
  private final KerberosPrincEvaluator princEval =
      new KerberosPrincEvaluator(
          null,
          "FLUME",
          FlumeServiceHandler.RoleNames.AGENT,
          ImmutableMap.of(
              KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "unused"),
          "_HOST");

  public FlumeConfigFileEvaluator() {
    super(null, null);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    List<EvaluatedConfig> evals =
        propertiesEval.evaluateConfig(
          sdp, service, role, rh, configs);
    // Kafka security lines are derived from the raw values first, then Kerberos placeholders are
    // replaced over the combined list.
    List<EvaluatedConfig> kafkaEvals = replaceKafkaVariables(
      sdp, service, role, rh, configs, evals);
    List<EvaluatedConfig> finalEvals = replaceKerberosVariables(
        sdp, service, role, rh, configs, kafkaEvals);
    return finalEvals;
  }

  private List<EvaluatedConfig> replaceKerberosVariables(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh, Map<String, Object> configs,
      List<EvaluatedConfig> evals) throws ConfigGenException {
    List<EvaluatedConfig> finalEvals = Lists.newArrayList();

    for (EvaluatedConfig eval : evals) {
      // Any value containing $KERBEROS_KEYTAB is replaced as a whole by "flume.keytab", not just
      // the token.
      if (eval.getValue().contains("$KERBEROS_KEYTAB")) {
        finalEvals.add(new EvaluatedConfig(eval.getName(), "flume.keytab"));
      } else if (eval.getValue().contains("$KERBEROS_PRINCIPAL")) {
        // getOnlyElement throws unless the principal evaluator yields exactly one config.
        EvaluatedConfig princEC = Iterables.getOnlyElement(
            princEval.evaluateConfig(
                sdp, service, role, rh, configs));
        finalEvals.add(new EvaluatedConfig(eval.getName(), princEC.getValue()));
      } else {
        finalEvals.add(eval);
      }
    }

    return finalEvals;
  }

  /*
   * This method looks at the Kafka dependency of this Flume service, as well as its Kerberos and SSL
   * settings, and -if appropriate- adds the correct configuration for Flume to authenticate with that kafka service.
   * This code inspects the incoming set of EvaluatedConfig's looking for these specific configurations,
   * adding in the appropriate EvaluatedConfig's where:
   *    The flume service has a Kafka dependency
   *    The appropriate role is a Kafka Channel / Kafka Source / Kafka Sink
   *    Kerberos is enabled on the Kafka service side
   * Note the semantics of channels configured as KafkaSink or KafkaChannel - we only allow producers configured
   * if a flume channel is declared the KafkaSink, only Consumers configured if its a KafkaSource, and both if its a KafkaChannel
   *
   * The added configs are, for the producer and/or consumer prefix:
   *
   * <prefix>security.protocol=SASL_PLAINTEXT (or SASL_SSL when SSL is enabled on the broker)
   * <prefix>sasl.kerberos.service.name=kafka
   *
   * The generated configs are placed before the original ones, which are all passed through unaltered.
   */
  private List<EvaluatedConfig> replaceKafkaVariables(ServiceDataProvider sdp, DbService flumeService, DbRole role,
                                                            RoleHandler rh, Map<String, Object> configs,
                                                     List<EvaluatedConfig> evals) throws ConfigGenException {
    List<EvaluatedConfig> kafkaEvals = Lists.newArrayList();

    // If the Flume service version doesn't support Kafka config inheritance, we've got nothing to add.
    if (flumeService.getServiceVersion().atLeast(
          FlumeServiceHandler.KAFKA_CONFIG_INHERITANCE_SUPPORTED_SINCE)) {
      ConfigEvaluationContext context =
        ConfigEvaluationContext.of(sdp, flumeService, role, rh, configs);
      // The agent name template value selects which agent's Kafka components get security
      // settings.
      String agentName = (String)context.getConfigs()
          .get(FlumeParams.AGENT_NAME.getTemplateName());
      try {
        DbService kafka = FlumeParams.KAFKA.extract(flumeService);
        if (null != kafka) { // if flume has a Kafka Dependency declared...
          ConfigLocator configLocator  = ConfigLocator.getConfigLocator("KAFKA");
          ConfigLocator configLocatorBroker = ConfigLocator.getConfigLocator("KAFKA", "KAFKA_BROKER");

          // Depending on if Kerberos is enabled, configure the producers/consumers for the flume channels / sinks / sources
          ParamSpec<Boolean> kerberosEnabledPramSpec = ConfigEvaluatorHelpers
            .findParamSpec(context, configLocator, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED);
          Boolean kerberosEnabled = ConfigEvaluatorHelpers.getParamSpecValue(context, kerberosEnabledPramSpec);

          ParamSpec<Boolean> sslEnabledParamSpec = ConfigEvaluatorHelpers
            .findParamSpec(context, configLocatorBroker, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_SSL_ENABLED);
          Boolean sslEnabled = ConfigEvaluatorHelpers.getParamSpecValue(context, sslEnabledParamSpec);

          // Unboxing throws NullPointerException if the Kerberos parameter has no value;
          // sslEnabled is likewise unboxed later.
          if (kerberosEnabled) { // since kafka has kerberos enabled, add in configs.
            kafkaEvals.addAll(addKafkaConfigParts(agentName, evals, sslEnabled));
          }
        }
      } catch (ParamParseException e) {
        throw new ConfigGenException(e);
      }
    }
    // Generated security lines come first; the original configs follow unchanged.
    kafkaEvals.addAll(evals);
    return kafkaEvals;
  }

  // given the list of config's and extra information identifying which agent we're talking about and if ssl is enabled,
  // - see if the config is one of the 3 types of kafka channels/sources/sinks for the agent we're interested in.
  private List<EvaluatedConfig> addKafkaConfigParts(String agentName, List<EvaluatedConfig> evals, Boolean sslEnabled) {
    List<EvaluatedConfig> evaluatedConfigs = new ArrayList<>();
    for (EvaluatedConfig eval : evals) {
      // The first dot-separated segment of a key is its agent name, e.g. "a1.sources.s1" gives
      // "a1".
      String agentNameFromEval = eval.getName().split("[.]")[0];
      Set<String> prefixes = Sets.newHashSet();

      // Matches on the exact class name value; a KafkaChannel matches both checks and gets
      // producer and consumer prefixes.
      if (
        // A Channel/Sink that is a KafkaSink or KafkaChannel, both of which produce to Kafka
        eval.getValue().equals("org.apache.flume.sink.kafka.KafkaSink") ||
            eval.getValue().equals("org.apache.flume.channel.kafka.KafkaChannel")) {
          prefixes.add("kafka.producer.");
      }
      if (
        // A Channel/Source that is either a KafkaSource or KafkaChannel, both of which consume from Kafka
        eval.getValue().equals("org.apache.flume.source.kafka.KafkaSource") ||
            eval.getValue().equals("org.apache.flume.channel.kafka.KafkaChannel")) {
          prefixes.add("kafka.consumer.");
      }
      if (!prefixes.isEmpty() && agentName.equals(agentNameFromEval)) {
        // we've got one (or two!) configs... add lines to add kerberos security to channel/source/sink as needed
        evaluatedConfigs.addAll(
          generateConfigPartsForKafkaSource(eval, sslEnabled, prefixes));
      }
    }
    return evaluatedConfigs;
  }

  private List<EvaluatedConfig> generateConfigPartsForKafkaSource(
      EvaluatedConfig eval, Boolean sslEnabled, Set<String> prefixes) {
    List<EvaluatedConfig> evaluatedConfigs = new ArrayList<>();
    // Example: for "a1.channels.c1" with SSL on, adds
    // "a1.channels.c1.kafka.producer.security.protocol=SASL_SSL" and the service name line, and
    // the same for the consumer prefix.
    String protocol = sslEnabled ? "SASL_SSL" : "SASL_PLAINTEXT";
    for (String suffix : prefixes) {
      String key = keyBaseFromName(eval.getName()) + suffix;
      // We want to add two lines - the prefix, with either control set to the appropriate kafka value:
      evaluatedConfigs.add(
        new EvaluatedConfig(key + "security.protocol", protocol));
      evaluatedConfigs.add(
        new EvaluatedConfig(key + "sasl.kerberos.service.name", "kafka"));
    }
    return evaluatedConfigs;
  }

  // for a given evaluated config, remove anything beyond the last "." and return.
  // if our evaluateconfig's looked like these:
  // "agent.sources.source1", "org.apache.flume.source.kafka.KafkaSource"
  // "agent.sinks.sink1", "org.apache.flume.sink.kafka.KafkaSink"
  // "agent.channels.chan2", "org.apache.flume.channel.kafka.KafkaChannel"
  // it'll return respectively
  // "agent.sources.source1."
  // "agent.sinks.sink1."
  // "agent.channels.chan2."
  // which allows easy appending of config names later.
  private String keyBaseFromName(String name) {
    int index = name.lastIndexOf(".");
    // With no dot, lastIndexOf gives -1 and the result is the empty string.
    return name.substring(0, index+1);
  }
}
