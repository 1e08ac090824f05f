/*
 * Builds an ApiEndPoint that describes one service so that another cluster can consume it. The
 * endpoint carries the service's name, type and version, its service-level configs, and one host
 * entry for each role of the configured type, with a URL and role configs. getEndPoint drives the
 * work. getConfigsForServiceParams gathers the dependency params whose target service has its own
 * exporter, getServiceConfigs adds the configured service templates, and getRoleConfigs fills each
 * host. Every value passes through getKV, which checks the current user's authority first.
 * Subclasses choose the role type, URL scheme, port params and template names through the
 * constructors.
 */
package com.wellerix.cmf.service.sdx;

import com.wellerix.api.model.ApiEndPoint;
import com.wellerix.api.model.ApiEndPointHost;
import com.wellerix.api.model.ApiMapEntry;
import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.ForbiddenException;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractSdxExporter implements SdxExporter {
  protected final ServiceDataProvider sdp;
  /**
   * When empty, the SSL flag is never read and getRestUrl always uses portParam.
   */
  protected final String sslEnabledParam;
  protected final String sslPortParam;
  protected final String portParam;
  protected final String roleType;
  protected final String schema;
  /**
   * Role template names, resolved against the role handler's config spec separately for each
   * exported role.
   */
  final Collection<String> roleConfigs;
  /**
   * Service template names, resolved against the service handler's config spec.
   */
  final Collection<String> svcStrings;

  protected AbstractSdxExporter(ServiceDataProvider sdp) {
    this(sdp, null, null, null, null, null, null, null);
  }

  protected AbstractSdxExporter(ServiceDataProvider sdp, String roleType, String schema,
      String portParam) {
    // Passes portParam as the SSL port as well, and an empty SSL flag name, so the plain port is
    // always used. It also passes empty template lists, so only dependency params are exported as
    // service configs and no role configs are exported.
    this(sdp, roleType, schema, portParam, portParam, "", ImmutableList.of(),
        ImmutableList.of());
  }

  protected AbstractSdxExporter(ServiceDataProvider sdp, String roleType,
      String schema, String portParam, String sslPortParam,
      String sslEnabledParam, Collection<String> roleConfigs,
      Collection<String> svcConfigs) {
    this.sdp = sdp;
    this.roleType = roleType;
    this.schema = schema;
    this.portParam = portParam;
    this.sslPortParam = sslPortParam;
    this.sslEnabledParam = sslEnabledParam;
    this.roleConfigs = roleConfigs;
    this.svcStrings = svcConfigs;
  }

  /**
   * Looks the name up on the service's config spec first and extracts it from the service. Only if
   * the service has no such param does it fall back to the role handler's spec and extract from
   * the role. A service param therefore shadows a role param of the same name.
   */
  private <T> T getSvcOrRoleParam(DbRole role, String paramName)
      throws ParamParseException {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(role.getService());
    ParamSpec<?> ps = sh.getConfigSpec().getParam(paramName);
    if (ps != null) {
      return (T) ps.extract(role.getService());
    }
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(role);
    ps = rh.getConfigSpec().getParam(paramName);
    return (T) ps.extract(role);
  }

  private String getRestUrl(DbRole role) throws ParamParseException {
    long port;
    // isNotEmpty short-circuits, so the SSL flag is looked up only when a flag name was
    // configured; when the flag is true the SSL port is read instead.
    if (StringUtils.isNotEmpty(sslEnabledParam) && (boolean) getSvcOrRoleParam(role, sslEnabledParam)) {
      port = (long) getSvcOrRoleParam(role, sslPortParam);
    } else {
      port = (long) getSvcOrRoleParam(role, portParam);
    }
    return String.format("%s://%s:%d", schema, role.getHost().getName(), port);
  }

  @Override public ApiEndPoint getEndPoint(CmfEntityManager cmf,
      DbService service) {

    ApiEndPoint endPoint = new ApiEndPoint();
    endPoint.setName(service.getName());
    endPoint.setServiceType(service.getServiceType());
    endPoint.setVersion(service.getServiceVersion().toString());
    try {
      ImmutableList.Builder<ApiMapEntry> configs =
          ImmutableList.<ApiMapEntry>builder();

      // Dependency params come first and the svcStrings templates follow, in one list, so that is
      // the order the importer sees them in.
      configs.addAll(getConfigsForServiceParams(service));
      configs.addAll(getServiceConfigs(service, svcStrings));
      endPoint.setServiceConfigs(configs.build());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    ImmutableList.Builder<ApiEndPointHost> uris = ImmutableList.builder();
    try {
      // One host entry per role of roleType; a service with no such roles yields an empty host
      // list.
      for (DbRole role : service.getRolesWithType(roleType)) {
        String url = getRestUrl(role);
        ApiEndPointHost endPointHost = new ApiEndPointHost();
        endPointHost.setUri(url);
        endPointHost.setType(roleType);
        endPointHost.setEndPointConfigs(getRoleConfigs(role, roleConfigs));
        uris.add(endPointHost);
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    endPoint.setEndPointHostList(uris.build());
    return endPoint;
  }

  @Override
  public List<DbService> getDependencyEndpoints(CmfEntityManager cmf,
      DbService service) {
    // By default an exported service reports no dependencies.
    return ImmutableList.of();
  }

  protected ApiMapEntry getKV(ParamSpec param, ConfigValueProvider provider)
      throws ParamParseException, ForbiddenException {
    // The user is fetched only to name them in the refusal message.
    DbUser requestUser = sdp.getCurrentUserManager()
        .getLoggedInUser(CmfEntityManager.currentCmfEntityManager());
    if (!sdp.getCurrentUserManager().hasAuthority(param.getAuthority())) {
      throw new ForbiddenException(String.format(
          "User %s does not have the required authority", requestUser.getName()));
    }

    // The key is the param's template name; the value is the extracted value rendered in
    // config-file string form.
    return new ApiMapEntry(param.getTemplateName(),
        param.toConfigFileString(param.extract(provider)));
  }

  protected List<ApiMapEntry> getRoleConfigs(DbRole role,
      Collection<String> templateNames) throws ParamParseException {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(role.getService());
    // The role handler is found through the service handler by role type.
    RoleHandler rh = sh.getRoleHandler(role.getRoleType());

    ImmutableList.Builder<ApiMapEntry> ret = ImmutableList.builder();
    for (String templateName : templateNames) {
      ParamSpec paramSpec = rh.getConfigSpec().getParam(templateName);
      // An unknown template name fails with a NullPointerException carrying this message, instead
      // of being skipped.
      Preconditions.checkNotNull(paramSpec,
          "Can't find role paramspec for " + templateName);
      ret.add(getKV(paramSpec, role));
    }

    return ret.build();
  }

  protected List<ApiMapEntry> getServiceConfigs(DbService service,
      Collection<String> templateNames) throws ParamParseException {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);

    ImmutableList.Builder<ApiMapEntry> ret = ImmutableList.builder();
    for (String templateName : templateNames) {
      ParamSpec paramSpec = sh.getConfigSpec().getParam(templateName);
      Preconditions.checkNotNull(paramSpec,
          "Can't find service paramspec for " + templateName);
      ret.add(getKV(paramSpec, service));
    }

    return ret.build();
  }

  protected List<ApiMapEntry> getConfigsForServiceParams(DbService service) throws
      ParamParseException {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ConfigSpec configSpec = shr.get(service).getConfigSpec();

    // Takes the service params for the service's version and keeps a param only if its extracted
    // dependency is non-null and that dependency's handler returns an exporter. The names are
    // sorted into a LinkedHashSet, so the result is alphabetical with no duplicates. For example,
    // exportable dependencies "zk" and "hdfs" give ["hdfs", "zk"].
    Set<String> serviceParams = configSpec
        .getServiceParams(service.getServiceVersion())
        .stream()
        .filter(sps -> {
          SdxExporter sdxExporter;
          try {
            sdxExporter = null;
            DbService dependency = sps.extract(service);
            if (dependency != null) {
              sdxExporter = (shr.get(dependency).getSdxExporter(dependency));
            }
          } catch (ParamParseException e) {
            // A lambda passed to filter cannot throw the checked ParamParseException, so it is
            // wrapped.
            throw new RuntimeException(e);
          }

          return sdxExporter != null;
        })
        .map(ParamSpecImpl::getTemplateName)
        .sorted()
        .collect(Collectors.toCollection(LinkedHashSet::new));

    return getServiceConfigs(service, serviceParams);
  }

}
