/*
 * Creates the HBase root directory with "755" permissions by supplying a path, a description and
 * permissions to the shared create-directory base class, which builds the work. The path is read
 * from the service's configuration rather than fixed. Help and display name come from literal
 * message keys instead of an enum.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;

public class HbaseCreateRootDirCommand extends AbstractCreateDirCommand {
  public static final String COMMAND_NAME = "CreateRootDir";

  public HbaseCreateRootDirCommand(HbaseServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hbase.hbaseCreateRootDir.help");
  }

  @Override
  public String getName() {
    return HbaseCreateRootDirCommand.COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_CREATE_ROOT_DIR;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hbase.hbaseCreateRootDir.name");
  }

  /**
   * Reads HDFS_ROOTDIR from the service's config map, resolved against the service version. A
   * malformed value propagates as ParamParseException to the caller because no handling is done
   * here.
   */
  @Override
  public String getDirectoryName(DbService service) throws ParamParseException {
    return HbaseParams.HDFS_ROOTDIR.extractFromStringMap(
        service.getServiceConfigsMap(), service.getServiceVersion());
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "HBase root directory";
  }

  @Override
  public String getPerms(DbService service) {
    return "755";
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HBASE_CREATE_ROOT;
  }
}
