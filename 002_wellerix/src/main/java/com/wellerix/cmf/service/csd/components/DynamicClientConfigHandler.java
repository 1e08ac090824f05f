/*
 * Builds client configuration for a gateway role defined by a service descriptor, using the
 * service handler and gateway role handler given at construction. When the gateway descriptor
 * declares a script runner, three things change: the metadata carries an interpolated program
 * call, download is turned off, and the generated config zip is merged with the bundle's auxiliary
 * data files. Without a runner, the base class output is returned unchanged and the client config
 * can be downloaded.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RunnerStruct;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.GatewayDescriptor;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class DynamicClientConfigHandler extends AbstractClientConfigHandler {

  private final DynamicServiceHandler sh;
  private final DynamicGatewayRoleHandler gatewayRh;
  private final BundleData bundleData;
  private final StringInterpolator stringInterpolator;

  public DynamicClientConfigHandler(DynamicServiceHandler sh,
      ServiceDataProvider sdp,
      DynamicGatewayRoleHandler gatewayRh,
      BundleData bundleData,
      StringInterpolator stringInterpolator) {
    super(sdp);
    this.sh = sh;
    this.gatewayRh = gatewayRh;
    this.bundleData = bundleData;
    this.stringInterpolator = stringInterpolator;
  }

  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em,
      DbService service) {
    return true;
  }

  @Override
  public boolean isDownloadable(CmfEntityManager em, DbService service) {
    // Creating a client config is always allowed, but download is offered only when the gateway
    // declares no script runner.
    return isCreateClientConfigAvailable(em, service) && gatewayRh.getDescriptor().getScriptRunner() == null;
  }

  @Override
  public ClientConfigMetadata getClientConfigMetadata(DbService service,
      @Nullable DbRole role) {

    GatewayDescriptor desc = gatewayRh.getDescriptor();
    RunnerDescriptor runner = desc.getScriptRunner();
    RunnerStruct struct = null;
    if (runner != null) {
      CsdVariableProvider csdVariableProvider = CsdVariableProvider.of(sdp, service, role, gatewayRh);
      ReferencedVariableProvider referencedVariableProvider = ReferencedVariableProvider.of();
      // Descriptor environment values are interpolated against this service and role; referenced
      // values use a separate provider and are added second, so on a duplicate key the referenced
      // value replaces the first.
      Map<String, String> envs = Maps.newHashMap();
      envs.putAll(
          stringInterpolator.interpolateValues(runner.getEnvironmentVariables(), csdVariableProvider));
      envs.putAll(
          stringInterpolator.interpolateValues(runner.getReferencedEnvironmentVariables(), referencedVariableProvider));
      struct = new RunnerStruct(
          runner.getProgram(),
          stringInterpolator.interpolateList(runner.getArgs(), csdVariableProvider),
          envs
       );
    }
    // Copied into a local that is assigned once so the anonymous subclass below can capture it; it
    // stays null when no runner is declared.
    RunnerStruct runnerStruct = struct;

    return new ClientConfigMetadata() {
      {
        // The instance initializer fills inherited fields; source and alternatives names are both
        // the alternatives name, and the link is "conf" under the link root, e.g. link root /etc/x
        // gives /etc/x/conf.
        srcName = desc.getAlternatives().getName();
        altName = desc.getAlternatives().getName();
        altLink = new File(desc.getAlternatives().getLinkRoot(), "conf").getAbsolutePath();
        rootDir = gatewayRh.getRootDir();
        priority = gatewayRh.getAlternativesPriority();
        optionalScript = runnerStruct;
      }
    };
  }

  @Override
  public List<ResourceUnion> buildResources(DbService service, DbRole role) {
    Map<String, Object> configData = HandlerUtil.getConfigs(
        sh, service, role, gatewayRh);
    return gatewayRh.makeResources(role, configData);
  }

  @Override
  public byte[] buildClientConfig(ConfigEvaluationContext ctx)
      throws ConfigGenException {
    byte[] configBytes = super.buildClientConfig(ctx);
    // With no script runner there is nothing to bundle, so the base zip is returned as built.
    if (gatewayRh.getDescriptor().getScriptRunner() == null) {
      return configBytes;
    }

    // Bundle the aux data files together with the generated config files.
    Map<String, byte[]> name2bytes = Maps.newHashMap();
    try {
      // Aux files go in first and the unzipped generated files second, so a generated file with
      // the same name replaces an aux file; IOException is rethrown unchecked.
      name2bytes.putAll(bundleData.getAuxDataFiles());
      name2bytes.putAll(ZipUtil.unzipToBytes(configBytes));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return ZipUtil.toZipFromBytes(name2bytes);
  }

  @Override
  protected ServiceHandler getServiceHandler() {
    return sh;
  }

  @Override
  protected RoleHandler getGatewayRoleHandler() {
    return gatewayRh;
  }

}
