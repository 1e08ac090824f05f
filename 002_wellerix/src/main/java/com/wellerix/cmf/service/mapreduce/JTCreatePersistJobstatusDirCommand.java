/*
 * Creates the JobTracker persistent jobstatus directory by filling in the hooks of
 * AbstractCreateDirCommand. The path comes from the service-level jobstatus dir param, and the
 * permissions are fixed at 755. The command is marked internal. The display name and help come
 * from I18n keys.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JTCreatePersistJobstatusDirCommand extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "JTCreatePersistJobstatusDir";

  /**
   * In Unix mode terms: rwx for the owner, r-x for group and others.
   */
  private static final String PERSIST_DIR_PERMS = "755";

  private static Logger LOG =
      LoggerFactory.getLogger(JTCreatePersistJobstatusDirCommand.class);

  public JTCreatePersistJobstatusDirCommand(
      MapReduceServiceHandler serviceHandler, ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "JobTracker jobstatus directory";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public String getDirectoryName(DbService service) {
    // The directory path comes from service-wide config, not from any role's config.
    return getString(service, MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_DIR);
  }

  @Override
  public String getPerms(DbService service) {
    return PERSIST_DIR_PERMS;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.mapreduce.jtCreatePersistJobstatusDir.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.mapreduce.jtCreatePersistJobstatusDir.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_MR_CREATE_JOBSTATUS_DIR;
  }

  /**
   * Reads the param from the service's config map, using the service version. A parse failure is
   * logged and rethrown unchecked, so a bad value aborts the command rather than yielding a null
   * path.
   */
  private String getString(DbService service, StringParamSpec param) {
    Preconditions.checkNotNull(service);
    try {
      Map<String, String> configs = service.getServiceConfigsMap();
      Release version = service.getServiceVersion();
      return param.extractFromStringMap(configs, version);
    } catch (ParamParseException e) {
      String errMsg = "Exception while creating JT jobstatus directory";
      LOG.warn(errMsg, e);
      throw new RuntimeException(errMsg, e);
    }
  }
}
