/*
 * Flume node role, which needs at least one instance and runs the base process with the node
 * argument. Its status link is on the role's host with a node-specific port. The config spec
 * renders a node site template and the shared log4j template, and declares no parameters.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileSpec;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.VelocityFileSpec;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Flume node role.
 */
public class NodeRoleHandler extends BaseFlumeRoleHandler {

  /**
   * Created once for the class and returned to every node handler.
   */
  private static final ConfigSpec CONFIG_SPEC = makeRoleConfigSpec();

  NodeRoleHandler(AbstractServiceHandler serviceHandler,
                          ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // No maximum is set here, only the lower bound of one.
    minInstanceCount = 1;
  }

  @Override
  public Enum getRoleTypeEnum() {
    return FlumeServiceHandler.RoleNames.NODE;
  }

  @Override
  protected String getStatusLink(DbRole role) {
    return String.format("http://%s:%d/",
        role.getHost().getName(), 35862);
  }

  @Override
  protected String getArgument() {
    return "node_nowatch";
  }

  @Override
  public ConfigSpec getConfigSpec() {
    return CONFIG_SPEC;
  }

  private static ConfigSpec makeRoleConfigSpec() {
    Set<ConfigFileSpec> cfss = Sets.newLinkedHashSet();
    // Node-specific site template; the log4j template below is the same one the master uses.
    cfss.add(new VelocityFileSpec("flume/node/flume-site.xml.vm", "flume-site.xml",
        ConfigFileSpec.FORMATS.XML, "desc"));
    cfss.add(new VelocityFileSpec("flume/log4j.properties.vm",
        "log4j.properties", ConfigFileSpec.FORMATS.PROPERTIES, "desc"));

    // Left empty: no parameters are declared for nodes.
    Set<ParamSpec> pss = Sets.newLinkedHashSet();

    ConfigSpec rcs = new ConfigSpecImpl(pss, cfss);
    return rcs;
  }
}
