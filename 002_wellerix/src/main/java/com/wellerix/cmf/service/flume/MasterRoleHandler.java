/*
 * Flume master role, limited to exactly one instance. It runs the base process with the master
 * argument and a status link on the role's host. Its config spec renders a master site template
 * plus the shared log4j template, and declares both the ZooKeeper service name and the derived
 * connection string as parameters.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileSpec;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.VelocityFileSpec;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Flume master role.
 */
public class MasterRoleHandler extends BaseFlumeRoleHandler {

  /**
   * Built once per class load and shared by every master handler.
   */
  private static final ConfigSpec CONFIG_SPEC = makeRoleConfigSpec();

  MasterRoleHandler(AbstractServiceHandler serviceHandler,
                          ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);

    // Min and max both 1, so a service has exactly one master.
    minInstanceCount = 1;
    maxInstanceCount = 1;
  }

  @Override
  public Enum getRoleTypeEnum() {
    return FlumeServiceHandler.RoleNames.MASTER;
  }

  @Override
  protected String getStatusLink(DbRole role) {
    return String.format("http://%s:%d/",
        role.getHost().getName(), 35871);
  }

  @Override
  protected String getArgument() {
    return "master_nowatch";
  }

  @Override
  public ConfigSpec getConfigSpec() {
    return CONFIG_SPEC;
  }

  private static ConfigSpec makeRoleConfigSpec() {
    // A linked set keeps the files in the order they are added.
    Set<ConfigFileSpec> cfss = Sets.newLinkedHashSet();
    cfss.add(new VelocityFileSpec("flume/master/flume-site.xml.vm", "flume-site.xml",
        ConfigFileSpec.FORMATS.XML, "desc"));
    cfss.add(new VelocityFileSpec("flume/log4j.properties.vm",
        "log4j.properties", ConfigFileSpec.FORMATS.PROPERTIES, "desc"));

    Set<ParamSpec> pss = Sets.newLinkedHashSet();
    // The user supplies this name, and createConfiguration looks it up to find the ZooKeeper
    // service.
    pss.add(new StringParamSpec("ZooKeeper Service Name",
        "Name of the ZooKeeper service in CMF",
        ZOOKEEPER_SERVICE_NAME, null, true, false));
    // Its value is not entered by the user; createConfiguration puts it into the template
    // properties.
    pss.add(new StringParamSpec("ZooKeeper Connection String",
        "Comma separated list of host:port pairs",
        ZOOKEEPER_CONNECTION_STRING, null, true, true));

    ConfigSpec rcs = new ConfigSpecImpl(pss, cfss);
    return rcs;
  }
}
