/*
 * Recreates a service from an ApiEndPoint produced by an exporter. It creates the service in the
 * given cluster from the endpoint's name and type, then applies the endpoint's service configs.
 * Next it creates one role per endpoint host, on the host named in that host's URI, and applies
 * that host's role configs. Config keys that match no param spec are skipped. includeInDataContext
 * is fixed at construction and is false with the one-argument constructor.
 */
package com.wellerix.cmf.service.sdx;

import com.wellerix.api.model.ApiEndPoint;
import com.wellerix.api.model.ApiEndPointHost;
import com.wellerix.api.model.ApiMapEntry;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.server.cmf.OperationsManager;

import java.net.URI;
import java.net.URISyntaxException;

public class SimpleSdxImporter implements SdxImporter {
  protected ServiceDataProvider sdp;
  protected boolean includeInDataContext;

  public SimpleSdxImporter(ServiceDataProvider sdp) {
    this(sdp, false);
  }

  public SimpleSdxImporter(ServiceDataProvider sdp,
      boolean includeInDataContext) {
    this.sdp = sdp;
    this.includeInDataContext = includeInDataContext;
  }

  @Override public boolean includeInDataContext() {
    return includeInDataContext;
  }

  @Override public void createService(CmfEntityManager cmf, DbCluster cluster,
      ApiEndPoint endPoint) {
    OperationsManager om = sdp.getOperationsManager();
    String serviceName = endPoint.getName();
    DbService service = om.createService(cmf, cluster, serviceName, endPoint
        .getServiceType());
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);

    for (ApiMapEntry entry : endPoint.getServiceConfigs()) {
      ParamSpec paramSpec = sh.getConfigSpec().getParam(entry.getKey());
      // Keys that this service type has no param for are ignored silently.
      if (paramSpec == null) {
        continue;
      }

      try {
        // Service-reference params pass the raw string to setConfigUnsafe without parsing; every
        // other param is parsed first and set with setConfig.
        if (paramSpec instanceof ServiceParamSpec) {
          om.setConfigUnsafe(cmf, paramSpec, entry.getValue(), service, null,
              null, null, null);
        } else {
          om.setConfig(cmf, paramSpec, paramSpec.parse(entry.getValue()), service,
              null, null, null, null);
        }
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }

    for (ApiEndPointHost endPointHost : endPoint.getEndPointHostList()) {
      URI uri;
      try {
        uri = new URI(endPointHost.getUri());
      } catch (URISyntaxException e) {
        throw new IllegalArgumentException(e);
      }
      DbRole role = om
          .createRole(cmf, serviceName, uri.getHost(), endPointHost.getType(),
              true);
      // The same endpoint type string selects both the created role's type and the handler whose
      // spec resolves its configs.
      RoleHandler rh = sh.getRoleHandler(endPointHost.getType());

      for (ApiMapEntry entry : endPointHost.getEndPointConfigs()) {
        ParamSpec paramSpec = rh.getConfigSpec().getParam(entry.getKey());

        if (paramSpec == null) {
          continue;
        }

        try {
          // Role configs are set against both the new service and the new role.
          om.setConfig(cmf, paramSpec, paramSpec.parse(entry.getValue()), service,
              role, null, null, null);
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
}
