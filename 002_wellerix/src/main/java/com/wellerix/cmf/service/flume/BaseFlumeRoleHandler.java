/*
 * Shared base for Flume roles that builds the one process a role runs, from a fixed program with a
 * subclass-chosen argument, an optional status link and generated config files. Before rendering
 * those files, createConfiguration resolves the ZooKeeper service named in the role's config. It
 * rejects a missing or non-ZooKeeper service or a stopped one, then writes a host:port connection
 * string into the template properties. Subclasses supply the status link, the argument and the
 * config spec.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileSpec;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.zookeeper.ZkQuorumPeer;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Flume common configs and code.
 */
public abstract class BaseFlumeRoleHandler extends AbstractRoleHandler
                                          implements AbstractBringUpBringDownCommands.SingleProcessSupplier {


  /**
   * Property key the base class fills at configuration time; it is never read from user config.
   */
  protected static final String ZOOKEEPER_CONNECTION_STRING = "zookeeper_connection_string";
  /**
   * Property key whose value names the ZooKeeper service this role depends on.
   */
  protected static final String ZOOKEEPER_SERVICE_NAME = "zookeeper_service_name";

  BaseFlumeRoleHandler(AbstractServiceHandler serviceHandler,
                          ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);

    // Passing this twice makes the handler serve both as the role handler and as the
    // SingleProcessSupplier that builds the process.
    commands = HandlerUtil.makeRoleCommandMap(
      new AbstractBringUpBringDownCommands.GenericBringUpRoleCommand(this, this, false),
      new AbstractBringUpBringDownCommands.GenericBringDownRoleCommand(this),
      new AbstractRestartCommands.GenericRestartRoleCommand(this));
  }

  @Override
  public Set<String> getRoleStates() {
    return HandlerUtil.UP_DOWN;
  }

  @Override
  public DbProcess makeProcess(DbRole role)
    throws AbstractBringUpBringDownCommands.SingleProcessSupplier.ProcessSupplierException {
    DbProcess process = new DbProcess();
    process.setUser("test");
    process.setGroup("test");
    process.setName(makeProcessName(role));
    process.setProgram("flume/flume.sh");
    process.setArguments(Lists.newArrayList(getArgument()));
    // A null link is allowed, in which case the process gets no status links.
    String statusLink = getStatusLink(role);
    if (statusLink != null) {
      process.setStatusLinks(ImmutableMap.of("status", statusLink));
    }
    process.setConfigurationData(createConfiguration(role));
    process.initWithRole(role);
    return process;
  }

  @Override
  public String makeProcessName(DbRole role) {
    return "flume-" + role.getRoleType();
  }

  protected abstract String getStatusLink(DbRole role);

  protected abstract String getArgument();

  /**
   * Turns role config into rendered file bytes, and throws the supplier's checked exceptions when
   * the ZooKeeper dependency cannot be used.
   */
  protected byte[] createConfiguration(DbRole role)
    throws AbstractBringUpBringDownCommands.SingleProcessSupplier.ProcessSupplierException {
    ConfigSpec roleConfigSpec = getConfigSpec();
    Map<String, Object> props = roleConfigSpec.toMap(role.getConfigsMap());
    String zookeeper_service_name = (String) props.get(ZOOKEEPER_SERVICE_NAME);
    // The service name must be present, because everything below depends on finding that service.
    if (zookeeper_service_name == null) {
      throw new AbstractBringUpBringDownCommands.SingleProcessSupplier.InvalidConfigException(
          "Missing config " + ZOOKEEPER_SERVICE_NAME);
    }

    // The session is closed in the finally block on every path, including each dependency
    // exception thrown below.
    ServiceDataProvider.ServiceDataSession session = serviceProvider.begin();
    try {
      // Find the ZooKeeper service this role depends on.
      DbService dbservice = session.findServiceByName(zookeeper_service_name);
      if (dbservice == null) {
        throw new AbstractBringUpBringDownCommands.SingleProcessSupplier.MissingDependencyException(
            "Unknown service " + zookeeper_service_name);
      } else if (!dbservice.getServiceType().equals("ZOOKEEPER")) {
        throw new AbstractBringUpBringDownCommands.SingleProcessSupplier.InvalidConfigException(
            "Invalid service type " +
            dbservice.getServiceType() + " expecting " + "ZOOKEEPER");
      }
      // Verify that the zookeeper service instance is started.
      ZooKeeperServiceHandler zksh =
          (ZooKeeperServiceHandler) serviceProvider.getServiceHandler(
              "ZOOKEEPER");
      // Any state other than STOPPED is accepted here.
      if (zksh.computeServiceState(dbservice) == Enums.ServiceState.STOPPED) {
        throw new AbstractBringUpBringDownCommands.SingleProcessSupplier.MissingDependencyException(
            "Service " + dbservice.getName() +
            " is STOPPED.");
      }

      // Each quorum peer adds "host:port", e.g. peers zk1 and zk2 on port 2181 give
      // "zk1:2181,zk2:2181".
      ArrayList<String> zkConnList = new ArrayList<String>();
      for (ZkQuorumPeer qp : zksh.getQuorumPeers(dbservice)) {
        zkConnList.add(qp.getHostName() + ":" +
            qp.getClientPort());
      }
      props.put(ZOOKEEPER_CONNECTION_STRING, Joiner.on(",").join(zkConnList));


      // Create the configuration files
      byte[] bytes;
      try {
        // A fresh map copy of props is passed to template processing.
        bytes = HandlerUtil.processTemplates(
            roleConfigSpec, Maps.newHashMap(props));
      } catch (ConfigFileSpec.GenerateException e) {
        // Template failures are rethrown unchecked rather than as a supplier exception.
        throw new RuntimeException(e);
      }
      return bytes;
    } finally {
      session.close();
    }
  }

  @Override
  public HostResources computeHostResources(DbRole role) {
    // Flume roles report an empty HostResources.
    return new HostResources();
  }
}
