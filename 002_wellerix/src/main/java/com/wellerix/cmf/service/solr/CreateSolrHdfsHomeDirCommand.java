/*
 * Adapts the shared AbstractCreateDirCommand to Solr's HDFS home directory. The path is read from
 * the service's HDFS data directory setting, parsed for the service's own version. The permission
 * string is fixed. The name, display text, help, event code and purpose mark it as a Solr command;
 * all other behavior is inherited.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;

/**
 * Create the HDFS home directory for Solr data.
 */
public class CreateSolrHdfsHomeDirCommand extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "CreateSolrHdfsHomeDir";

  /**
   * Octal mode 775 gives read, write and execute to owner and group and read and execute to
   * others; it is returned for every service whatever its configuration.
   */
  private static final String DIR_PERM = "775";

  public CreateSolrHdfsHomeDirCommand(SolrServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.solr.createSolrHdfsHomeDir.name");
  }


  @Override
  public String getHelp() {
    return I18n.t("message.command.service.solr.createSolrHdfsHomeDir.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SOLR_CREATE_HDFS_HOME_DIR;
  }

  @Override
  public String getDirectoryName(DbService service) throws ParamParseException {
    // The setting is parsed against the service's own version; a value that cannot be parsed
    // reaches the caller as ParamParseException.
    return SolrParams.HDFS_DATA_DIR
        .extractFromStringMap(service.getServiceConfigsMap(),
            service.getServiceVersion());
  }

  @Override
  public String getPerms(DbService service) {
    return DIR_PERM;
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "Solr HDFS home directory";
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SOLR_CREATE_HDFS_HOME_DIR;
  }
}
