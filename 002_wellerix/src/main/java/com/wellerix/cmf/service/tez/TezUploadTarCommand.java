/*
 * Uploads the Tez tarball to the file system of the service's DFS dependency. constructWork finds
 * the DFS role used for storage operations and reads the Tez version from that role host's
 * heartbeat. It then sequences creation of /user/tez/<version> (0755) with a TezUploadWork that
 * puts tez.tar.gz there (0644) as the service's process user and group. After a successful finish,
 * onFinish reads the version again and stores it in the service's TEZ_VERSION_UPLOADED config.
 * checkAvailabilityImpl returns null, so the command is never reported unavailable.
 */
package com.wellerix.cmf.service.tez;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.CreateDirCmdWork;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.csd.components.TezCustomizer;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Tez Upload Tar command, which uploads tez.tar.gz to the default
 * file system.
 */

public class TezUploadTarCommand extends
    AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  /**
   * Command name.
   */
  public static final String COMMAND_NAME = "TezUploadTar";

  /**
   * Process name.
   */
  public static final String PROCESS_NAME = "tez-upload-tar";
  /**
   * Supplies the process user and group param specs read in constructWork.
   */
  private ServiceHandler sh;

  public TezUploadTarCommand(ServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService target) {
    return null;
  }

  private static final Logger LOG =
      LoggerFactory.getLogger(TezUploadTarCommand.class);

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args) throws
      CmdNoopException {
    CmfEntityManager cmf = CmfEntityManager.currentCmfEntityManager();
    DfsConnector dfs = DependencyUtils.getDfsConnectorForService(target,
        sdp.getServiceHandlerRegistry(), cmf);

    // Stops here if the service has no DFS dependency to upload to.
    Preconditions.checkNotNull(dfs);

    DbRole role = dfs.getRoleForStorageOperations();

    // Without a role for storage operations there is no host to run the upload on.
    if (role == null) {
      throw new RuntimeException("Unable to upload tez.tar.gz to the defaultfs.");
    }

    // A null or empty version means the host's heartbeat reported no component named tez.
    String version = getVersion(role);
    if (StringUtils.isEmpty(version)) {
      throw new RuntimeException("Tez component not found.");
    }

    // Fallback values, kept only if extracting a param throws ParamParseException. If the user
    // extracts but the group fails, the extracted user is kept along with the default group.
    String tezUser = "tez";
    String tezGroup = "group";

    try {
      tezUser = sh.getProcessUserParamSpec().extract(target);
      tezGroup = sh.getProcessGroupParamSpec().extract(target);
    } catch (ParamParseException e) {
      LOG.error("Unable to parse user or group from service. Using defaults.", e);
    }

    // Example: version 0.5.0-x gives directory /user/tez/0.5.0-x and file
    // /user/tez/0.5.0-x/tez.tar.gz.
    String dir = String.format("/user/tez/%s", version);
    String path = String.format("%s/tez.tar.gz", dir);

    // The sequence creates the directory with its owner and mode before the upload writes the
    // tarball into it.
    return SeqCmdWork.of(
        CreateDirCmdWork.of(role, dir, tezUser, tezGroup, "0755"),
        new TezUploadWork(role.getId(), path, tezUser, tezGroup, "0644"));
  }

  /**
   * Returns null when the heartbeat has no host status or no component named tez; if several
   * match, the last one wins. Each '+' becomes '-', so 1.2+3 yields 1.2-3, which is the form used
   * in the upload path and the stored config.
   */
  public String getVersion(DbRole role) {
    String version = null;
    HostStatus hostStatus = role.getHost().getHeartbeat().getHostStatus();

    if (hostStatus != null) {
      List<ComponentInfo> componentInfos = hostStatus.getComponentInfo();

      for (ComponentInfo componentInfo : componentInfos) {
        if (componentInfo.getName().equals("tez")) {
          version = componentInfo.getComponentVersion();
          // Use '-' in place of '+' in the version string
          version = version.replace('+','-');
        }
      }
    }
    return version;
  }

  @Override
  protected void onFinish(CmfEntityManager em, DbCommand command) {
    super.onFinish(em, command);

    // Only a finished, successful command records the version; active or failed commands leave the
    // config unchanged.
    if (!command.isActive() && command.isSuccess()) {
      String tez_version = null;

      DbService service = command.getService();

      DfsConnector dfs = DependencyUtils.getDfsConnectorForService(service,
          sdp.getServiceHandlerRegistry(), em);

      Preconditions.checkNotNull(dfs);

      DbRole role = dfs.getRoleForStorageOperations();

      Preconditions.checkNotNull(role);

      // The version is read again from the current heartbeat; it is not carried over from
      // constructWork.
      tez_version = getVersion(role);

      Preconditions.checkNotNull(tez_version);

      // Set the tez_version_uploaded field
      if (tez_version != null) {
        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        OperationsManager om = sdp.getOperationsManager();
        // The change is opened as config work with a description before setConfig writes the value
        // on the service.
        om.beginConfigWork(cmfEM,
            "Setting the value of tez_version_uploaded to " + tez_version);
        om.setConfig(cmfEM, TezCustomizer.TEZ_VERSION_UPLOADED, tez_version,
                     service, null, null, null, null);
      }
    }
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.tez.uploadTar";
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.tez.uploadTar.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.tez.uploadTar.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_TEZ_UPLOAD_TAR;
  }

}
