/*
 * Computes the port for an alert publisher. The protocol parameter picks a default of 25 for
 * exactly "smtp" and 465 otherwise. A user-set port replaces that default only when it is numeric
 * and within 1 to 65535. The result is always a single evaluated config with a null name and the
 * port as a string.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A config evaluator for AlertPublisher ports that returns the configured
 * port if it is valid, otherwise port 25 if SMTP protocol is specified, or
 * port 465 for any other protocol.
 */
public class AlertPublisherPortConfigEvaluator extends AbstractConfigEvaluator
  implements ConfigEvaluator {

  private final ParamSpec<String> protocolParamSpec;
  private final ParamSpec<Long> portParamSpec;

  public AlertPublisherPortConfigEvaluator(
    ParamSpec<String> protocolParamSpec, ParamSpec<Long> portParamSpec) {
    super(null, null);
    this.protocolParamSpec = protocolParamSpec;
    this.portParamSpec = portParamSpec;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
    ServiceDataProvider sdp, DbService service, DbRole role, RoleHandler rh,
    Map<String, Object> configs, String propertyName)
    throws ConfigGenException {
    // getOnlyElement throws unless the protocol evaluates to exactly one config. The match on
    // "smtp" is case-sensitive, so "SMTP" or a null protocol gets 465.
    String protocol =
      Iterables.getOnlyElement(
        new ParamSpecEvaluator<String>(protocolParamSpec).evaluateConfig(
          sdp, service, role, rh, configs)
      ).getValue();
    int defaultPort = "smtp".equals(protocol) ? 25 : 465;

    // If the user overrode the default port, then use that value.
    ParamSpecEvaluator<Long> portEvaluator =
      new ParamSpecEvaluator<Long>(portParamSpec);
    List<EvaluatedConfig> evaluatedPortConfig =
      portEvaluator.evaluateConfig(sdp, service, role, rh, configs);
    String overriddenPort;
    if (evaluatedPortConfig == null || evaluatedPortConfig.isEmpty()) {
      overriddenPort = null;
    } else {
      overriddenPort =
        Iterables.getOnlyElement(evaluatedPortConfig).getValue();
    }

    // isNumeric rejects signs and spaces, so "-25" falls back to the default. A numeric value such
    // as "0" or "70000" parses but fails the range check and also gives the default, while "2525"
    // is kept.
    String port;
    if (StringUtils.isBlank(overriddenPort) ||
        !StringUtils.isNumeric(overriddenPort)) {
      port = Integer.toString(defaultPort);
    } else {
      int parsedPort = Integer.parseInt(overriddenPort);
      if (parsedPort > 0 && parsedPort <= 65535) {
        port = Integer.toString(parsedPort);
      } else {
        port = Integer.toString(defaultPort);
      }
    }
    return ImmutableList.of(new EvaluatedConfig(null, port));
  }
}
