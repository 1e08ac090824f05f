/*
 * Handles Hue's Kerberos keytab renewer role. The role is optional, capped at one instance before
 * CDH5_0_0, and tied to the Kerberos feature. Through alwaysWith it is paired with the Hue server
 * role only when Hue needs credentials, and its resources add a credentials-cache directory.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class KtRenewerRoleHandler extends BaseHueRoleHandler {

  KtRenewerRoleHandler(HueServiceHandler serviceHandler,
                       ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // The role is optional; only releases older than CDH5_0_0 also cap it at one instance.
    this.minInstanceCount = 0;
    if (serviceHandler.getVersion().lessThan(CdhReleases.CDH5_0_0)) {
      this.maxInstanceCount = 1;
    }
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HueServiceHandler.RoleNames.KT_RENEWER;
  }

  @Override
  protected String getArgument() {
    return "kt_renewer";
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.KERBEROS;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(HueParams.KT_RENEWER_PARAMS, proposed);
  }

  @Override
  public RoleHandler alwaysWith(DbService s) {
    // Check if Hue requires credentials
    HueServiceHandler hsh = (HueServiceHandler) serviceHandler;
    // if s is null then return the Hue Server role handler
    if (null != s && !hsh.willRequireCredentials(s)) {
      // For a given service that needs no credentials, the renewer is not tied to any other role.
      return null;
    }
    // Reached when s is null or credentials are needed; the Hue server handler is looked up by its
    // role name.
    return serviceHandler.getRoleHandler(HueServiceHandler.RoleNames.HUE_SERVER.name());
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    List<ResourceUnion> resources = super.makeResources(role, configData);
    // Create a directory resource at the ccache path
    String cCachePath = HueParams.HUE_CCACHE_PATH.extract(configData);
    // The directory is owned by the process user and group from configData and uses the mode
    // declared on the ccache param.
    resources.add(ResourcesUtil.newDirectoryResource(cCachePath,
        this.getProcessUser(configData), this.getProcessGroup(configData),
        HueParams.HUE_CCACHE_PATH.getMode()));
    return resources;
  }

  @Override
  public boolean isSingletonForWizards() {
    return false;
  }
}
