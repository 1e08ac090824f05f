/*
 * Supplies the settings an inherited create-directory command uses to make the Hive warehouse
 * directory for a Hue service. The directory name and group are read from the Beeswax server
 * role's configs, parsed against the service version, while the owner is the Hue process user from
 * the service-level config. Permissions are fixed at 775. Name nodes are found through the
 * service's MapReduce dependency, with the HDFS parameter picked by that dependency's service
 * type.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HueCreateWarehouseDirCommand extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "CreateWarehouseDir";
  
  static final String HIVE_GROUP = "hive";
  
  /**
   * The default warehouse directory permissions.
   */
  private static final String HIVE_WAREHOUSE_PERMS = "775";

  private static Logger LOG =
      LoggerFactory.getLogger(HueCreateWarehouseDirCommand.class);

  public HueCreateWarehouseDirCommand(
    HueServiceHandler serviceHandler, ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "Hive warehouse directory";
  }

  @Override
  public String getDirectoryName(DbService service) {
    // Read through getString, so a missing Beeswax role or an unparsable value ends in an
    // unchecked exception, not a null name.
    return getString(service, HueParams.BEESWAX_HIVE_WAREHOUSE_DIRECTORY);
  }

  @Override
  public String getGroup(DbService service) {
    return getString(service, HueParams.BEESWAX_HIVE_GROUP);
  }



  @Override
  public String getPerms(DbService service) {
    return HIVE_WAREHOUSE_PERMS;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HUE_CREATE_BEESWAX_WAREHOUSE;
  }

  @Override
  public String getUser(DbService service) {
    // Turns the service-level config entries into a typed map using the handler's config spec,
    // then extracts the process user from it, rather than reading the Beeswax role.
    Map<String, Object> configData =
        serviceHandler.getConfigSpec().toMap(service.getServiceConfigsMap());
    return HueParams.HUE_PROCESS_USER_NAME.extract(configData);
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hue.hueCreateWarehouseDir.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hue.hueCreateWarehouseDir.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HUE_CREATE_WAREHOUSE_DIR;
  }

  @Override
  public Set<DbRole> getNameNodes(DbService service, CmfEntityManager em) {
    DbService mr = HueServiceHandler.getMRDependency(service, sdp);
    // Returns null, not an empty set, when there is no MapReduce dependency, so callers must
    // handle null.
    if (mr == null) {
      return null;
    }

    AbstractServiceHandler mrSH = (AbstractServiceHandler) sdp.getServiceHandler(mr);
    // Any service type other than exactly "MAPREDUCE" is treated as YARN and uses its HDFS
    // parameter.
    ServiceParamSpec hdfsPS = mr.getServiceType().equals("MAPREDUCE") ?
        MapReduceParams.HDFS :
        YarnParams.HDFS;
    return DependencyUtils.getDependencyNameNodes(mr, mrSH, hdfsPS, em);
  }

  /**
   * Fails with a NullPointerException from checkNotNull when getSingleRoleWithType yields no
   * Beeswax server role. A ParamParseException is logged and rethrown wrapped in a
   * RuntimeException, so it surfaces from getDirectoryName and getGroup.
   */
  private String getString(DbService service, StringParamSpec param) {
    DbRole beeswaxRole =
        service.getSingleRoleWithType(HueServiceHandler.RoleNames.BEESWAX_SERVER.name());
    Preconditions.checkNotNull(beeswaxRole);
    try {
      return param.extractFromStringMap(beeswaxRole.getConfigsMap(),
          service.getServiceVersion().longValue());
    } catch (ParamParseException e) {
      LOG.warn("Exception while creating Beeswax's Hive warehouse directory", e);
      throw new RuntimeException(
          "Exception while creating Beeswax's Hive warehouse directory", e);
    }
  }
}
