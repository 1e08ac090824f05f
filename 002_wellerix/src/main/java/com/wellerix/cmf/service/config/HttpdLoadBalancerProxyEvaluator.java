package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for Httpd Balancer Proxy configuration file generation.
 */
public class HttpdLoadBalancerProxyEvaluator extends
    AbstractGenericConfigEvaluator {

  private String roleType;
  private BooleanParamSpec sslEnabledPS;
  private PortNumberParamSpec portPS;
  
  public HttpdLoadBalancerProxyEvaluator(String roleType,
      BooleanParamSpec sslEnabledPS, PortNumberParamSpec portPS) {
    super(null, null);
    this.roleType = roleType;
    this.sslEnabledPS = sslEnabledPS;
    this.portPS = portPS;
  }
  
  private boolean isHueLBCookieRefresh(DbService service) throws ConfigGenException {
    boolean isHueLBCookieRefresh = false;
    Set<DbRole> roles = service.getRolesWithType(HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name());
    // Requires at least one load balancer role; only the first found is read, so with several the
    // choice follows the set's iteration order.
    Preconditions.checkArgument(!roles.isEmpty());
    DbRole hueLBRole = roles.iterator().next();
    try {
      isHueLBCookieRefresh = HttpdParams.HUELB_COOKIE_REFRESH.extractFromStringMapNoVersion(hueLBRole.getConfigsMap());
    } catch (ParamParseException e) {
    // Parse failures here are checked, unlike the per-role failures below which become runtime
    // exceptions.
    throw new ConfigGenException(e);
    }
    return isHueLBCookieRefresh;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    DbService service = context.getService();
    List<DbRole> roles =
        Lists.newArrayList(service.getRolesWithType(roleType));
    // An empty balancer pool would produce an invalid proxy section, so this throws instead.
    Preconditions.checkArgument(!roles.isEmpty());

    boolean isCookieRefresh = isHueLBCookieRefresh(service);
    // Sorting by host keeps BalancerMember lines in a stable order.
    roles.sort(DbRole.COMPARE_BY_HOSTNAME);
    Release cdhVersion = service.getCluster().getCdhVersion();
    
    try {
      Release version = service.getServiceVersion();
      
      List<EvaluatedConfig> hosts = Lists.newArrayList();
      for (DbRole role : roles) {
        Map<String, String> roleConfigs = role.getConfigsMap();
        StringBuilder builder = new StringBuilder();

        String host = role.getHost().getName();
        Preconditions.checkNotNull(host);

        // Is it protocol http or https
        Boolean isSSLEnabled =
            sslEnabledPS.extractFromStringMap(roleConfigs, version);
        // Unboxing throws NullPointerException if the SSL param yields null.
        if (isSSLEnabled) {
          builder.append("https://");
        } else {
          builder.append("http://");
        }
        builder.append(host);
        
        // Optional port for explicit balance member dispatch
        Long port = portPS.extractFromStringMap(roleConfigs, version);
        // Without a port the member URL relies on the scheme's default port.
        if (port != null) {
          // Add specified port to config setting.
          builder.append(String.format(":%d", port));
        }

        // Optional retry option as timeout in seconds
        builder.append(" " + "retry=10");
        builder.append(" " + "route=" + role.getName());

        // Add suffix to each route with different random strings.
        // Apache balancer requires each route must be singular across each of the 
        // used proxy/BalancerMember. In case of cookie loadbalancer refresh is 
        // activated we need to generate them.
        // On the other hand apache configration is loaded once after cookie loadbalancer
        // refresh generator replaces the placeholder {{RANDOMSTRING}} to randomly 
        // generated string. 
        if (isCookieRefresh && Constants.SERVICE_VERSIONS_SINCE_CDH7_2_0.contains(cdhVersion)) {
          // The suffix is added only when both cookie refresh is on and the cluster version is in
          // the listed range.
          builder.append("-{{RANDOMSTRING}}");
        }
        hosts.add(new EvaluatedConfig("BalancerMember", builder.toString()));
      }

      return ImmutableList.copyOf(hosts);
    } catch (ParamParseException ppe) {
      throw new RuntimeException(ppe);
    }
  }
}
