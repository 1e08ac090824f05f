/*
 * Provides the HDFS directory-creation command for the Ranger plugin audit location, plugging into
 * AbstractCreateDirCommand through overrides for path, permissions, naming and event codes. The
 * path comes from the service's ranger_audit_hdfs_dir parameter spec. Availability is refused when
 * the config spec yields no such parameter. Otherwise the path is evaluated against the service's
 * first role, and the evaluator switches to an inverted context when some RANGER service depends
 * on this one.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import java.util.List;

/**
 * Command to create the Ranger plugin HDFS audit directory in HDFS.
 */
public class RangerPluginCreateAuditDirCommand extends
    AbstractCreateDirCommand {
  public static final String COMMAND_NAME = "RangerPluginCreateAuditDir";
  /**
   * Mode string returned by getPerms for every service, whatever its configuration.
   */
  private static final String DEFAULT_PERMS = "755";

  public RangerPluginCreateAuditDirCommand(
      AbstractServiceHandler serviceHandler, ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbService service) {
    URIParamSpec ps = getAuditDirPs(service);
    // Services without the audit-dir parameter get a not-supported message, and the base class
    // checks are skipped.
    if (ps == null) {
      return MessageWithArgs.of("message.command.service.createDir.notSupported");
    }
    return super.checkAvailabilityImpl(service);
  }

  @Override
  public String getDirectoryName(DbService service) {
    // The role is null when the service has no roles; the evaluation context is built from it
    // either way.
    DbRole role = Iterables.getFirst(service.getRoles(), null);
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, role);
    URIParamSpec ps = getAuditDirPs(service);
    GenericConfigEvaluator eval = RangerPluginConfigGenerators.getBaseAuditUrlEval(ps, useInvertedContext(service));
    try {
      // getOnlyElement throws unless evaluation yields exactly one config, so a single audit URL
      // is required.
      EvaluatedConfig ec = Iterables.getOnlyElement(eval.evaluateConfig(ctx));
      return ec.getValue();
    } catch (ConfigGenException e) {
      // The checked generation error is rethrown unchecked because the overridden method declares
      // no exceptions.
      throw new RuntimeException(e);
    }
  }

  private URIParamSpec getAuditDirPs(DbService service) {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    // The cast assumes the parameter is a URIParamSpec; any other spec type fails with
    // ClassCastException.
    return (URIParamSpec) sh.getConfigSpec().getParam(
        "ranger_audit_hdfs_dir");
  }

  @Override
  public String getPerms(DbService service) {
    return DEFAULT_PERMS;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.RANGER_CREATE_AUDIT_DIR;
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "Ranger plugin HDFS audits directory";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_RANGER_CREATE_AUDIT_DIR;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.rangerPlugin.createAuditDir.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.rangerPlugin.createAuditDir.help");
  }

  public boolean useInvertedContext(DbService service) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbService>  dependents = DependencyUtils.getDependentServicesOfType(em, sdp.getServiceHandlerRegistry(), service, "RANGER");
    // True when at least one dependent service of type RANGER exists; getDirectoryName passes this
    // flag to select the inverted evaluation context.
    return !dependents.isEmpty();
  }

}
