/*
 * Command that packs an HBase client configuration into a zip and attaches it to a finished
 * command. isAvailable lets it run only when the service has a master, a NameNode dependency and a
 * ZooKeeper dependency with at least one server. executeImpl builds the zip through buildConfig,
 * which merges service config with derived values and renders the client templates. Any build
 * failure becomes a failed command instead of an exception.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractGenerateServiceClientCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.config.ConfigFileSpec;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 * Generates a client configuration for an HBase service.
 */
public class HbaseGenerateClientCommand extends AbstractGenerateServiceClientCommand {
  /**
   * Used to reach the service's masters, its own config spec and the data provider.
   */
  private final HbaseServiceHandler serviceHandler;
  /**
   * Spec of the client templates to render, kept apart from the service's own config spec.
   */
  private final ConfigSpec configSpec;

  public HbaseGenerateClientCommand(HbaseServiceHandler serviceHandler,
                                    ConfigSpec configSpec) {
    this.serviceHandler = serviceHandler;
    this.configSpec = configSpec;
  }

  /**
   * Checks run in order and stop at the first failure, so the cheaper master count comes before
   * the dependency lookups.
   */
  @Override
  public boolean isAvailable(DbService service) {
    // Requires at least one master.
    if (serviceHandler.getMasters(service).size() == 0) {
      return false;
    }

    // Requires a NameNode dependency.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    if (DependencyUtils.getDependencyNameNode(service, serviceHandler,
            em) == null) {
      return false;
    }

    // Requires a ZooKeeper dependency with at least one server.
    String zkType = "ZOOKEEPER";
    DependencyUtils.Service<ZooKeeperServiceHandler> zkService =
        DependencyUtils.getDependencyService(service, serviceHandler,
            zkType, em);
    if (zkService == null) {
      return false;
    }
    // A ZooKeeper dependency with no servers also makes the command unavailable.
    if (zkService.handler.getServers(zkService.service).size() == 0) {
      return false;
    }
    return true;
  }

  @Override
  protected DbCommand executeImpl(DbService service, List<String> arguments) {
    byte[] configData = null;
    try {
      // The zip is written in memory; buildConfig writes its entries with an empty prefix, so they
      // sit at the archive root.
      HandlerUtil.ByteBackedZipFile zip = new HandlerUtil.ByteBackedZipFile();
      buildConfig(service, zip.getZipOutputStream(), "");
      configData = zip.getBytes();
    } catch (Exception e) {
      // Any exception, checked or not, gives a failed command whose message includes the
      // exception.
      return createFailedCommand(service, "Could not create configuration: " + e);
    }

    // The command only exists once the config bytes were built.
    DbCommand command = new DbCommand(service, getName());
    command.finish(Enums.CommandState.FINISHED, true, "Successfully created client configuration");

    // Attach the generated configuration to the command.
    setResultData(command, configData);
    // Recorded on the service only on success; the failure path returns before this.
    service.addCommand(command);
    return command;
  }

  /**
   * Build the set of client configs for the specified service and write them
   * to the given zip stream under the given prefix.
   */
  public void buildConfig(DbService service, ZipOutputStream zos,
                                  String prefix)
      throws AbstractBringUpBringDownCommands.SingleProcessSupplier.ProcessSupplierException, IOException,
      ConfigFileSpec.GenerateException {
    Map<String, Object> props = Maps.newHashMap();
    // Starts from the service's own config values, which addDerivedConfigs then extends in place.
    props.putAll(serviceHandler.getConfigSpec().toMap(service.getConfigsMap()));
    BaseHbaseRoleHandler.addDerivedConfigs(
        serviceHandler.getServiceDataProvider(), props, null);
    // Renders with the client spec, not the service spec, passing a copy of the merged properties.
    HandlerUtil.processTemplates(configSpec, Maps.newHashMap(props), prefix, zos);
  }
}
