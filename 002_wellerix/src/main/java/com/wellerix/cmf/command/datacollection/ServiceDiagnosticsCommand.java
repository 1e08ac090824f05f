/*
 * Builds a service-level diagnostics command that runs each selected role's own diagnostics
 * command and then records which runs produced files. The constructor indexes the service
 * descriptor's role descriptors by name and keeps those that declare a support bundle.
 * constructWork resolves the requested role names to stored roles and groups them by role type. It
 * then turns each supported type into role command steps, all run together as one scatter work.
 * When the command finishes, onFinish walks the child commands and stores a JSON list of
 * ServiceDiagnosticsResult entries as the command's result data.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.supportBundle.SupportBundleDescriptor;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service diagnostics command. Collects diagnostics for roles that support
 * service diagnostics and stores a list of results as the command's result data.
 */
public class ServiceDiagnosticsCommand extends AbstractServiceCmdWorkCommand<ServiceDiagnosticsCmdArgs> {

  public static final String COMMAND_NAME = "ServiceDiagnostics";

  /**
   * isAvailable matches the service type against this set by exact, case-sensitive string
   * comparison, so any type not listed here never offers the command.
   */
  public static final ImmutableSet<String> SUPPORTED_SERVICE_TYPES  = ImmutableSet.of(
      "KUDU", "CDSW", "KAFKA", "KNOX", "RANGER", "ATLAS", "RANGER_KMS",
      "RANGER_KMS_KTS", "QUEUEMANAGER"
  );

  private static final Logger LOG = LoggerFactory.getLogger(ServiceDiagnosticsCommand.class);

  private final DynamicServiceHandler sh;
  private final ServiceDescriptor serviceDescriptor;
  /**
   * Keyed by role descriptor name; empty when there is no service descriptor or it lists no roles.
   */
  private final ImmutableMap<String, RoleDescriptor> name2roleDesc;
  /**
   * Keyed by role descriptor name but looked up with a stored role's role type, so a role type
   * only gets diagnostics when a descriptor of that exact name declares a support bundle.
   */
  private final ImmutableMap<String, SupportBundleDescriptor> roleType2SupportDesc;

  public ServiceDiagnosticsCommand(DynamicServiceHandler sh, ServiceDataProvider sdp, ServiceDescriptor serviceDescriptor) {
    super(sdp);
    this.sh = sh;
    this.serviceDescriptor = serviceDescriptor;
    // Must run before the next line, because initializeSupportBundleMapping reads name2roleDesc;
    // swapping them would read a null field and throw NullPointerException.
    this.name2roleDesc = initializeRoleMapping();
    this.roleType2SupportDesc = initializeSupportBundleMapping();
  }

  private ImmutableMap<String, SupportBundleDescriptor> initializeSupportBundleMapping() {
    ImmutableMap.Builder<String, SupportBundleDescriptor> builder = ImmutableMap.builder();

    // Descriptors without a support bundle are left out, which later makes
    // constructRoleCommandSteps skip their role type entirely.
    for (RoleDescriptor descriptor : name2roleDesc.values()) {
      if (descriptor.getSupportBundle() != null) {
        builder.put(descriptor.getName(), descriptor.getSupportBundle());
      }
    }

    return builder.build();
  }

  /**
   * Guava's ImmutableMap.Builder rejects duplicate keys at build(), so two role descriptors with
   * the same name make construction fail.
   */
  private ImmutableMap<String, RoleDescriptor> initializeRoleMapping() {
    if (serviceDescriptor == null) {
      return ImmutableMap.of();
    }
    ImmutableMap.Builder<String, RoleDescriptor> builder = ImmutableMap.builder();

    // A null or empty role list yields an empty map, so no role type can be matched and every run
    // produces an empty scatter.
    if (serviceDescriptor.getRoles() == null || serviceDescriptor.getRoles().isEmpty()) {
      return builder.build();
    }

    for (RoleDescriptor roleDescriptor : serviceDescriptor.getRoles()) {
      builder.put(roleDescriptor.getName(), roleDescriptor);
    }

    return builder.build();
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SERVICE_DIAGNOSTICS;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.DIAGNOSTICS;
  }

  @Override
  public boolean isAvailable(DbService service) {
    return SUPPORTED_SERVICE_TYPES.contains(service.getServiceType());
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "datacollection.serviceDiagnosticsCommand";
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.SERVICE_DIAGNOSTICS;
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService service, ServiceDiagnosticsCmdArgs args) {
    // The service display name is the only message argument, the same for success and failure
    // messages.
    return ImmutableList.of(service.getDisplayName());
  }

  @Override
  protected List<String> getFailureMsgArgs(DbService service, ServiceDiagnosticsCmdArgs args) {
    return ImmutableList.of(service.getDisplayName());
  }

  @Override
  public CmdWork constructWork(DbService service, ServiceDiagnosticsCmdArgs args) throws CmdNoopException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Requested names with no matching stored role are dropped, so a request naming only unknown
    // roles yields a scatter with no steps rather than an error.
    HashMultimap<String, DbRole> roleType2Roles = targetRoleType2Roles(em, args.getRoles());
    return constructRoleCommandSteps(roleType2Roles);
  }

  /**
   * Groups found roles by role type, e.g. roles a and b of type X and c of type Y give {X: [a, b],
   * Y: [c]}. A HashMultimap stores a role only once per type, and the iteration order within a
   * type is not defined.
   */
  private HashMultimap<String, DbRole> targetRoleType2Roles(CmfEntityManager em, Set<String> targetRoles) {
    HashMultimap<String, DbRole> roleType2Roles = HashMultimap.create();
    for (String targetRole : targetRoles) {
      DbRole role = em.findRoleByName(targetRole);
      if (role != null) {
        roleType2Roles.put(role.getRoleType(), role);
      }
    }
    return roleType2Roles;
  }

  private ScatterCmdWork constructRoleCommandSteps(HashMultimap<String, DbRole> roleType2Roles) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    List<CmdStep> roleCmdSteps = Lists.newArrayList();
    for (Map.Entry<String, Collection<DbRole>> entry : roleType2Roles.asMap().entrySet()) {
      String roleType = entry.getKey();
      SupportBundleDescriptor supportBundleDescriptor = roleType2SupportDesc.get(roleType);

      // A role type with no support bundle descriptor gets no step and no log entry.
      if (supportBundleDescriptor == null) {
        continue;
      }

      SupportBundleDescriptor.RunMode runMode = supportBundleDescriptor.getRunMode();
      Collection<DbRole> roles = entry.getValue();
      switch (runMode) {
        case ALL:
          for (DbRole role : roles) {
            // getRoleCommand returning null means the role's handler has no diagnostics command,
            // so that role is skipped without an error.
            RoleCommandHandler<? extends CmdArgs> rch = shr.getRoleHandler(role)
                .getRoleCommand(CommandPurpose.DIAGNOSTICS);
            if (rch != null) {
              roleCmdSteps.add(constructRoleCommand(role, rch.getName()));
            }
          }
          break;
        // SINGLE schedules at most one role per type: the first role, in the multimap's unordered
        // iteration, whose handler offers a diagnostics command.
        case SINGLE:
          for (DbRole role : roles) {
            RoleCommandHandler<? extends CmdArgs> rch = shr.getRoleHandler(role)
                .getRoleCommand(CommandPurpose.DIAGNOSTICS);
            if (rch != null) {
              roleCmdSteps.add(constructRoleCommand(role, rch.getName()));
              // This break leaves only the inner for loop; the switch's own break follows below.
              break;
            }
          }
          break;
        default:
          // Any other run mode is only logged, so that role type adds no step and the command
          // still proceeds.
          LOG.error(String.format("Unexpected run mode: %s for role %s.", runMode, roleType));
      }
    }

    // The list may be empty when nothing matched.
    return ScatterCmdWork.ofSteps(roleCmdSteps);
  }

  /**
   * Fails with NullPointerException for a null role and IllegalStateException for a blank command
   * name. Each step runs the named command on one role with empty BasicCmdArgs.
   */
  private CmdStep constructRoleCommand(DbRole role, String commandName) {
    Preconditions.checkNotNull(role);
    Preconditions.checkState(StringUtils.isNotBlank(commandName));

    ExecRoleCmdWork roleCmdWork = ExecRoleCmdWork.of(role, commandName, BasicCmdArgs.of(), true);
    return CmdStep.of(roleCmdWork, null, true);
  }

  @Override
  protected void onFinish(CmfEntityManager em, DbCommand command) {
    // Built inside the try block but serialized in the finally block, so whatever was gathered
    // before a failure is still stored.
    List<ServiceDiagnosticsResult> serviceDiagnosticsResults = Lists.newArrayList();
    try {
      CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);

      // Each child command contributes exactly one result entry, holding a single-key files map.
      for (DbCommand child : command.getChildren()) {
        Map<String, String> files = Maps.newHashMap();
        // An entry counts as success only if the child succeeded and has both a result data file
        // name and a path. Any other child, including a successful one missing either value, is
        // recorded as a failure.
        if (child.isSuccess() && child.getResultDataFilename() != null &&
            child.getResultDataPath() != null) {
          File file = storage.getTempFile(em, command, child.getResultDataFilename());
          // The key is the name of the temp file that storage returns for the child's result file
          // name. The value is the child's stored result data path.
          files.put(file.getName(), child.getResultDataPath());
          serviceDiagnosticsResults.add(new ServiceDiagnosticsResult(true, files));
        } else {
          // The failure key is role name, command name and command id joined by hyphens; for
          // example role r1, command Collect and id 42 give "r1-Collect-42", mapped to null. This
          // needs the child to have a role and an id.
          String errorFileName = String.format("%s-%s-%s",
              child.getRole().getName(), child.getName(), String.valueOf(child.getId().longValue()));
          files.put(errorFileName, null);
          serviceDiagnosticsResults.add(new ServiceDiagnosticsResult(false, files));
        }
      }
    } catch (IOException exception) {
      LOG.error(String.format("Failed to retrieve result file from command storage for '%s' with id '%s'.",
          getName(), String.valueOf(command.getId())), exception);
      // The IOException is logged with the command name and id, then rethrown unchecked. The
      // finally block still writes the entries collected so far.
      throw new CommandException(exception);
    } finally {
      // Runs on every exit path, including unchecked exceptions, so result data is always replaced
      // with the JSON list, possibly partial or empty.
      command.setResultData(JsonUtil2.valueAsBytes(serviceDiagnosticsResults));
    }
  }

  public static class ServiceDiagnosticsResult {
    private Boolean success;
    private Map<String, String> files = Maps.newHashMap();

    public ServiceDiagnosticsResult() {
    }

    @JsonCreator
    public ServiceDiagnosticsResult(@JsonProperty("success") Boolean success, @JsonProperty("files") Map<String, String> files) {
      this.success = success;
      // Stores the caller's map itself, so changes the caller makes to it afterwards show up here
      // and in equals and hashCode.
      this.files = files;
    }

    public Boolean getSuccess() {
      return success;
    }

    public Map<String, String> getFiles() {
      return files;
    }

    @Override
    public boolean equals(Object obj) {
      // instanceof is false for null, so equals(null) returns false without a separate check.
      if (!(obj instanceof ServiceDiagnosticsResult)) {
        return false;
      }

      ServiceDiagnosticsResult that = (ServiceDiagnosticsResult) obj;

      return Objects.equal(this.success, that.success) &&
          Objects.equal(this.files, that.files);
    }

    @Override
    public int hashCode() {
      // Uses the same two fields as equals, keeping equal results in the same hash bucket.
      return Objects.hashCode(success, files);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("success", success)
          .add("files", files)
          .toString();
    }
  }

}
