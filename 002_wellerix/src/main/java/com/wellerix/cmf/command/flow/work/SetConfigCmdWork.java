package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This CmdWork sets config params:
 * <ul>
 *   <li>If the value is null, it uses OperationsManager.deleteConfigIfFound to delete it if it exists</li>
 *   <li>If the value is same as the role config group value, it deletes it if it exists</li>
 *   <li>Otherwise, it sets the value</li>
 * </ul>
 */
public class SetConfigCmdWork extends AbstractCmdWork {
  private static final Logger LOG = LoggerFactory.getLogger(SetConfigCmdWork.class);
  private final Long serviceId; // service config, or null if role is non null
  private final Long rcgId; // rcg config, or null if serviceId is non null
  private final CmdWorkRoleGetter roleGetter; // role config, or null if serviceId is non null
  private final String templateName;
  private final String value; // string value to use in the config file rendering for the param
  private final MessageWithArgs message; // an optional message to use as the commit message
  // If true, don't override config if already set.
  private final boolean noClobber;

  /**
   * Jackson calls this constructor when the work item is deserialized. Only one of serviceId,
   * rcgId and roleGetter is meant to be set, and the factory methods below enforce that.
   */
  private SetConfigCmdWork(@JsonProperty("serviceId") Long serviceId,
                           @JsonProperty("rcgId") Long rcgId,
                           @JsonProperty("roleId") CmdWorkRoleGetter roleGetter,
                           @JsonProperty("templateName") String templateName,
                           @JsonProperty("value") String value,
                           @JsonProperty("message") MessageWithArgs message,
                           @JsonProperty("noClobber") boolean noClobber) {
    this.serviceId = serviceId;
    this.rcgId = rcgId;
    this.roleGetter = roleGetter;
    this.templateName = templateName;
    this.value = value;
    this.message = message;
    this.noClobber = noClobber;
  }

  @VisibleForTesting
  public Long getServiceId() {
    return serviceId;
  }

  @VisibleForTesting
  public Long getRcgId() {
    return rcgId;
  }

  @VisibleForTesting
  public CmdWorkRoleGetter getRoleGetter() {
    return roleGetter;
  }

  @VisibleForTesting
  public String getTemplateName() {
    return templateName;
  }

  @VisibleForTesting
  public String getValue() {
    return value;
  }

  @Override
  public void onFinish(WorkOutput output,
                       CmdWorkCtx ctx) {
    // Nothing to do.
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.setConfigCmdWork.desc");
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    CmfEntityManager cmfEM = ctx.getCmfEM();
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    // Get the service, param spec and "context name" for the commit.
    DbService service;
    ConfigSpec cs;
    DbRoleConfigGroup rcg = null;
    DbRole role = null;
    String omMsg;
    boolean skipSetConfig;
    // The target is picked in the order service, RCG, role. If both ids are null, roleGetter must
    // be non-null or this method throws a NullPointerException.
    if (serviceId != null) {
      service = cmfEM.findService(serviceId);
      ctx.addContext(service);
      cs = shr.get(service).getConfigSpec();
      omMsg = "service " + service.getName();
      // With noClobber set, any existing value at this level makes the work a no-op. The value
      // does not need to be equal to the new one.
      skipSetConfig = noClobber && service.getServiceConfig(templateName) != null;
    } else if (rcgId != null) {
      rcg = cmfEM.findRoleConfigGroup(rcgId);
      service = rcg.getService();
      cs = shr.getRoleHandler(rcg).getConfigSpec();
      omMsg = "RCG " + rcg.getName();
      skipSetConfig = noClobber && service.getServiceConfig(rcg, templateName) != null;
    } else {
      role = roleGetter.getRoleFromCtx(ctx);
      ctx.addContext(role);
      service = role.getService();
      cs = shr.getRoleHandler(role).getConfigSpec();
      omMsg = "role " + role.getDisplayName();
      skipSetConfig = noClobber && service.getServiceConfig(role, templateName) != null;
    }

    // The param is looked up even when the work will be skipped. An unknown template name
    // therefore fails every time, whether or not noClobber is set.
    ParamSpec<?> ps = cs.getParam(templateName);
    if (ps == null) {
      throw new IllegalStateException(
          String.format("ParamSpec with template name %s not found", templateName));
    }

    if (skipSetConfig) {
      LOG.info("Not overwriting existing value of {}", templateName);
      return WorkOutputs.success("message.setConfigCmdWork.success");
    }

    OperationsManager om = sdp.getOperationsManager();
    // The default commit message reads, for example, "Set foo to 5 for role r1". A null value
    // shows up as the text "null".
    String commitMessage = (message == null)
        ? String.format("Set %s to %s for %s", templateName, value, omMsg)
        : I18n.t(message);
    // The config work has to begin before any delete or set call on the OperationsManager.
    om.beginConfigWork(cmfEM, commitMessage, false);
    // A null value means the override is removed, and whatever is inherited takes effect.
    if (value == null) {
      om.deleteConfigIfFound(cmfEM, ps, service, role, rcg,
          null /* no new restart version */, null /* no new restart reason */);
      return WorkOutputs.success("message.setConfigCmdWork.success");
    }
    boolean deleteForRole = false;
    // Only role overrides are compared against the group value. Service and RCG targets are always
    // set directly.
    if (role != null) {
      DbRoleConfigGroup roleRCG = role.getRoleConfigGroup();
      try {
        // The comparison uses parsed values, so two strings that differ but mean the same thing,
        // such as "5" and "05" for a number, also remove the role override.
        if (Objects.equal(ps.extract(roleRCG), ps.parse(value))) {
          deleteForRole = true;
        }
      } catch (ParamParseException e) {
        // The value is expected to parse. forRoleUnsafe checks it up front, and the other
        // factories produce it with toConfigFileString.
        throw new RuntimeException(e);
      }
    }
    if (deleteForRole) {
      // rcg is always null on this path, because deleteForRole is only set when a role is the
      // target.
      om.deleteConfigIfFound(cmfEM, ps, service, role,
          null /* rcg */,
          null /* new restart version */,  null /* new restart reason */);
    } else {
      om.setConfigUnsafe(cmfEM, ps, value, service, role, rcg, null, null);
    }
    return WorkOutputs.success("message.setConfigCmdWork.success");
  }

  /**
   * Turns a typed value into its config-file string so that the serialized work stores only
   * strings. A null value is kept as null, which later means delete.
   */
  @VisibleForTesting
  static <T> SetConfigCmdWork forEntity(
      Long serviceId,
      Long rcgId,
      CmdWorkRoleGetter roleGetter,
      ParamSpec<T> ps,
      T value,
      MessageWithArgs message,
      boolean noClobber) {
    Preconditions.checkNotNull(ps);
    Preconditions.checkNotNull(ps.getTemplateName());
    return new SetConfigCmdWork(serviceId, rcgId, roleGetter,
        ps.getTemplateName(),
        value == null ? null : ps.toConfigFileString(value), message,
        noClobber);
  }

  public static <T> SetConfigCmdWork forService(DbService service,
      ParamSpec<T> ps,
      T value,
      MessageWithArgs message) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(service.getId());
    return forEntity(service.getId(), null, null, ps, value, message, false);
  }

  public static <T> SetConfigCmdWork forRCG(DbRoleConfigGroup rcg,
      ParamSpec<T> ps,
      T value,
      MessageWithArgs message) {
    Preconditions.checkNotNull(rcg);
    Preconditions.checkNotNull(rcg.getId());
    return forEntity(null, rcg.getId(), null, ps, value, message, false);
  }

  public static <T> SetConfigCmdWork forRole(DbRole role,
      ParamSpec<T> ps,
      T value,
      MessageWithArgs message) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getId());
    return forEntity(null, null, new CmdWorkRoleGetterById(role.getId()), ps, value, message, false);
  }

  @SuppressWarnings("unused")
  public static <T> SetConfigCmdWork forRole(String roleIdKey,
      ParamSpec<T> ps,
      T value,
      MessageWithArgs message) {
    Preconditions.checkNotNull(roleIdKey);
    return forEntity(null, null, new CmdWorkRoleGetterByKey(roleIdKey), ps, value, message, false);
  }

  /**
   * Takes a value that is already a string. It is parsed once here so a bad value is rejected
   * before the work is queued. noClobber can be set only through this factory.
   */
  @SuppressWarnings("unused")
  public static SetConfigCmdWork forRoleUnsafe(String roleIdKey,
      ParamSpec<?> ps,
      String value,
      MessageWithArgs message,
      boolean noClobber) throws ParamParseException {
    Preconditions.checkNotNull(roleIdKey);
    Preconditions.checkNotNull(ps.getTemplateName());
    if (value != null) {
      // Will make sure that the value is valid - note that we could infer the
      // type from the param spec, but we just use strings in the work item.
      ps.parse(value);
    }
    return new SetConfigCmdWork(null, null, new CmdWorkRoleGetterByKey(roleIdKey),
        ps.getTemplateName(), value, message, noClobber);
  }

  /**
   * Returning the same instance on retry is enough: running the work again sets or deletes the
   * same value.
   */
  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // This is an idempotent operation - if you set the config it remains the same...
    return this;
  }

}
