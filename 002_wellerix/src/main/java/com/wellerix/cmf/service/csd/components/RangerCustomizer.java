/*
 * Matches the RANGER service descriptor and supplies its SDX export and import: the importer is a
 * stock SimpleSdxImporter, while the inner exporter builds an ApiEndPoint by hand. The exporter
 * first reads the service-level configs. It then adds one host entry per RANGER_ADMIN role, with a
 * scheme and port chosen from that role's SSL flag, followed by plain host entries for the
 * usersync and tagsync roles. The Solr ZooKeeper quorum gathered in the admin loop is written to
 * the service configs after the loop, and SOLR is named as the dependency whose endpoint goes with
 * this one.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.api.model.ApiEndPoint;
import com.wellerix.api.model.ApiEndPointHost;
import com.wellerix.api.model.ApiMapEntry;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.service.sdx.AbstractSdxExporter;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.service.sdx.SimpleSdxImporter;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Ranger customizations.
 */
public class RangerCustomizer extends ServiceCustomizer {

  @Override
  public boolean supports(ServiceDescriptor descriptor) {
    // The comparison is on the exact, case-sensitive descriptor name; calling equals on the
    // literal means a null name returns false rather than throwing.
    return "RANGER".equals(descriptor.getName());
  }

  @Override
  public SdxExporter getSdxExporter(ServiceDataProvider sdp,
      ServiceDescriptor descriptor) {
    return new RangerSdxExporter(sdp);
  }

  @Override
  public SdxImporter getSdxImporter(ServiceDataProvider sdp,
      ServiceDescriptor descriptor) {
    return new SimpleSdxImporter(sdp, true);
  }

  /**
   * Role types that get a host entry after the admin roles, in this order; the list is immutable,
   * so the export order is fixed.
   */
  private static final List<String> rolesToExport =
          ImmutableList.of(
                  "RANGER_USERSYNC",
                  "RANGER_TAGSYNC"
          );

  /**
   * Exports an endpoint for every Ranger admin and sync role, together with the
   * Solr ZooKeeper quorum used for auditing.
   */
  class RangerSdxExporter extends AbstractSdxExporter {

    public RangerSdxExporter(ServiceDataProvider sdp) {
      super(sdp);
    }

    @Override
    public ApiEndPoint getEndPoint(CmfEntityManager cmf, DbService service) {
      ApiEndPoint endPoint = new ApiEndPoint();
      endPoint.setName(service.getName());
      endPoint.setServiceType(service.getServiceType());
      endPoint.setVersion(service.getServiceVersion().toString());

      ImmutableList.Builder<ApiEndPointHost> uris = ImmutableList.builder();
      ImmutableList.Builder<ApiMapEntry> serviceConfigs = ImmutableList.builder();

      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      ServiceHandler sh = shr.get(service);
      RangerConnector rangerConnector = shr.createServiceConnector(RangerConnector.TYPE, service);
      // Starts empty and is replaced by each admin role in turn, so the last RANGER_ADMIN role
      // decides the exported quorum, and a service with no admin role exports an empty string.
      String solrZk = "";

      try {
        // Service configs accumulate in a fixed order: the general service params, the audit URL
        // and the load balancer URL, then the two admin port values after the loop, and finally
        // the ZooKeeper entry.
        serviceConfigs.addAll(getConfigsForServiceParams(service));
        ParamSpec<?> paramSpec = sh.getConfigSpec()
                .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_HDFS_AUDIT_URL);
        ParamSpec<?> loadBalancerParamSpec = sh.getConfigSpec()
                .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_LOAD_BALANCER_URL);
        serviceConfigs.add(getKV(paramSpec, service));
        serviceConfigs.add(getKV(loadBalancerParamSpec, service));

        for (DbRole role : service.getRolesWithType("RANGER_ADMIN")) {
          RoleHandler rh = sh.getRoleHandler(role.getRoleType());
          String urlScheme;
          Long rangerAdminPort;
          // The SSL flag is read per role, but the chosen port comes from the service-level
          // config, so every admin role with the same flag gets the same port.
          if (rh.getConfigSpec()
                  .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_SSL_ENABLED).extract(role)) {
            urlScheme = "https";
            rangerAdminPort = (Long) sh.getConfigSpec()
                    .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTPS_PORT.getTemplateName())
                    .extract(service);
          } else {
            urlScheme = "http";
            rangerAdminPort = (Long) sh.getConfigSpec()
                    .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTP_PORT.getTemplateName())
                    .extract(service);

          }

          String rangerAdminUrl = String.format("%s://%s:%d", urlScheme, role.getHost().getName(), rangerAdminPort);
          ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, role);

          ApiEndPointHost endPointHost = new ApiEndPointHost();
          endPointHost.setUri(rangerAdminUrl);
          endPointHost.setType(role.getRoleType());

          // Each admin host entry carries only that role's SSL-enabled setting.
          endPointHost.setEndPointConfigs(getRoleConfigs(role, ImmutableList.of(
                  FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_SSL_ENABLED.getTemplateName()
          )));

          uris.add(endPointHost);

          // zookeeper for ranger audits
          solrZk = rangerConnector.getZkQuorumForSolrAuditing(ctx, false);
        }

        serviceConfigs.addAll(getServiceConfigs(service,
                ImmutableList.of(FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTP_PORT.getTemplateName(),
                        FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTPS_PORT.getTemplateName())));

      } catch (ParamParseException e) {
        // A config that cannot be parsed aborts the whole export as an unchecked exception instead
        // of returning a partial endpoint.
        throw new RuntimeException(e);
      }
      // Added unconditionally, so the key is present even when it holds an empty string.
      serviceConfigs.add(new ApiMapEntry("xasecure.audit.destination.solr.zookeepers", solrZk));

      for (String roleType : rolesToExport) {
        for (DbRole role : service.getRolesWithType(roleType)) {
          // Sync role URLs carry only the scheme and host name, with no port; for usersync the
          // port travels separately as a role config.
          String url = String.format("http://%s", role.getHost().getName());

          ApiEndPointHost endPointHost = new ApiEndPointHost();
          endPointHost.setUri(url);
          endPointHost.setType(roleType);
          ImmutableList.Builder<ApiMapEntry> roleConfigs = ImmutableList.builder();
          // Only usersync roles get a config entry; tagsync hosts are exported with an empty
          // config list.
          if (roleType.equals("RANGER_USERSYNC")){
            RoleHandler rh = sh.getRoleHandler(roleType);
            ParamSpec<?> ps = rh.getConfigSpec()
                    .getParam("ranger.usersync.port");
            try {
              roleConfigs.add(getKV(ps, role));
            } catch (ParamParseException e) {
              throw new RuntimeException(e);
            }
          }
          endPointHost.setEndPointConfigs(roleConfigs.build());
          uris.add(endPointHost);
        }
      }

      endPoint.setServiceConfigs(serviceConfigs.build());
      endPoint.setEndPointHostList(uris.build());
      return endPoint;
    }

    @Override
    public List<DbService> getDependencyEndpoints(CmfEntityManager cmf,
                                                  DbService service) {
      // Returns the single SOLR service found by following this service's dependency chain.
      return ImmutableList.of(DependencyUtils.getDependencyTypeFromChain(
              service,
              sdp.getServiceHandlerRegistry(),
              cmf,
              "SOLR"));
    }
  }
}
