/*
 * Enables Oozie Server high availability with a ZooKeeper service for failover, asking for at
 * least two Oozie Server assignments. getAutoConfigs offers the service's load balancer host name,
 * HTTP port and HTTPS port as editable settings, each starting from its current value or empty.
 * runFinalCommand recomputes these and applies the values the user submitted. It parses both ports
 * to numbers and sends everything, with the assigned hosts and ZooKeeper service, to the
 * EnableOozieHA command.
 */
package com.wellerix.server.web.cmf.wizard.service.oozie;

import com.wellerix.cmf.command.EnableOozieHaCmdArgs;
import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.EnableZKBasedHAWizard;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

public class EnableOozieHAWizard extends EnableZKBasedHAWizard {

  private static final String ROLE_TYPE =
      OozieServiceHandler.RoleNames.OOZIE_SERVER.name();

  public EnableOozieHAWizard(ServiceHandlerRegistry shr,
                             OperationsManager opsManager,
                             AutoConfigComparator cmp) {
    // The Oozie Server role type is the only entry in the limits map and needs at least two
    // assigned hosts.
    super(shr, opsManager, cmp, ImmutableMap.of(ROLE_TYPE,
                                                new WizardRoleAssignmentData.RoleTypeLimits().atLeast(2)), OozieParams.ZOOKEEPER);
  }

  /**
   * Extracts a parameter from the provider and renders it as config-file text. An unset value and
   * a ParamParseException both end as "", so callers never get null; for example, an unset HTTPS
   * port yields "".
   */
  private <T> String getValueCoercedToEmpty(ParamSpec<T> ps,
                                            ConfigValueProvider provider) {
    String convertedValue = null;
    try {
      T paramValue = ps.extract(provider);
      if( paramValue != null ) {
        convertedValue = ps.toConfigFileString(paramValue);
      }
    } catch ( ParamParseException e ) {
      // ignore (keep value as null)
    }
    if( convertedValue == null ) {
      convertedValue = "";
    }
    return convertedValue;    
  }

  @Override
  @Nonnull
  public AutoConfigCollection getAutoConfigs(HttpSession session,
                                             CmfEntityManager cmfEM,
                                             DbService oozie) {

    String hostname = getValueCoercedToEmpty(OozieParams.OOZIE_LOAD_BALANCER, 
                                               oozie);
    String port = getValueCoercedToEmpty(OozieParams.
        OOZIE_LOAD_BALANCER_HTTP_PORT, oozie);
    String sslPort = getValueCoercedToEmpty(OozieParams.
        OOZIE_LOAD_BALANCER_HTTPS_PORT, oozie);

    List<AutoConfig> acs = Lists.newLinkedList();
    // Every old value is "" and every new value is the current setting. A load balancer that is
    // already configured is therefore proposed unchanged.
    acs.add(AutoConfig.createServiceConfig(oozie, OozieParams.
        OOZIE_LOAD_BALANCER, "", hostname));
    acs.add(AutoConfig.createServiceConfig(oozie, OozieParams.
        OOZIE_LOAD_BALANCER_HTTP_PORT, 
        "", port));
    acs.add(AutoConfig.createServiceConfig(oozie, OozieParams.
        OOZIE_LOAD_BALANCER_HTTPS_PORT, 
        "", sslPort));
    return new AutoConfigCollection(acs, cmp);
  }

  @Override
  public DbCommand runFinalCommand(HttpSession session,
                                   CmfEntityManager cmfEM,
                                   DbService service) {
    EnableHAWizardState state = getWizardState(session, service);
    AutoConfigCollection acc = getAutoConfigs(session, cmfEM, service);
    acc.updateWithCustomizedValues(state.getParameterMap(),
                                   getExcludedRequestParamNames());
    EnableOozieHaCmdArgs args = new EnableOozieHaCmdArgs();
    Set<String> hostIds =
        state.getAssignedHostIdsByServiceRoleType(cmfEM,
                                                  service.getServiceType(),
                                                  ROLE_TYPE);
    // Every host ID assigned to the Oozie Server type is passed, copied from the set into a list.
    args.setNewOozieServerHostIds(Lists.newLinkedList(hostIds));
    args.setZkServiceId(state.getZkForAutoFailoverId());
    // Each auto-config is matched by its parameter spec. The host name is passed as text, while
    // both ports are parsed from their final string values into Long.
    try {
      for (AutoConfig ac : acc.getAutoConfigs()) {
        if (ac.getParamSpec().equals(OozieParams.
            OOZIE_LOAD_BALANCER)) {
          args.setLoadBalancerHostname(ac.getNewValue());
        } else if (ac.getParamSpec().equals(OozieParams.
            OOZIE_LOAD_BALANCER_HTTP_PORT)) {
          Long value = OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT.
              parse(ac.getNewValue());
          args.setLoadBalancerPort(value);
        } else if (ac.getParamSpec().equals(OozieParams.
            OOZIE_LOAD_BALANCER_HTTPS_PORT)) {
          Long value = OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT.
              parse(ac.getNewValue());
          args.setLoadBalancerSslPort(value);
        }
      }
    } catch ( ParamParseException e ) {
      // A port that fails to parse is rethrown unchecked, so the command is never started with an
      // unparsed port.
      throw new RuntimeException(e);
    }
    return opsManager.executeServiceCmd(cmfEM, service, 
        "EnableOozieHA", args);
  }
}
