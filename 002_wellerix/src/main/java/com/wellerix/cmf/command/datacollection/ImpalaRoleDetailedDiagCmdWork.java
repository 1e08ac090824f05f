/*
 * Builds and reports one agent-side diagnostics run for a single role. The framework calls
 * getArguments to turn the role type and ImpalaRoleDiagArgs into the argument list for
 * impala/impala.sh, which the agent runs. onFinish then takes the downloaded result file and
 * stores its absolute path in the command context bag under ImpalaRoleDiagCommand's key, where the
 * upload work configured with that key can find it. Results are not saved to the command itself.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SingleRequestAgentResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractSimpleRoleDiagnosticCmdWork;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One CmdWork to collect Impala Role diagnostics information.
 */
public class ImpalaRoleDetailedDiagCmdWork extends AbstractSimpleRoleDiagnosticCmdWork {

  /**
   * Not final, and read in getArguments for the gcore, jmap, stack and minidump settings, so it
   * must be non-null by the time arguments are built.
   */
  private ImpalaRoleDiagArgs args;

  public ImpalaRoleDetailedDiagCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("serviceType") String serviceType,
      @JsonProperty("roleName") String roleName,
      @JsonProperty("args") ImpalaRoleDiagArgs args) {
    super(roleId, serviceType, roleName, true);

    this.args = args;
  }

  public static final Logger LOG = LoggerFactory.getLogger(ImpalaRoleDetailedDiagCmdWork.class);

  @Override
  protected String getName() {
    return "ImpalaDiag";
  }

  @Override
  protected boolean saveResultsToCommand() {
    return false;
  }

  @Override
  protected String getProgram() {
    return "impala/impala.sh";
  }

  @Override
  protected String getAgentDownloadUrlSuffix() {
    return "diagnostics_linked_data";
  }

  @Override
  protected ImmutableList<String> getArguments(CmdWorkCtx ctx, DbRole role) {
    // valueOf throws IllegalArgumentException when the stored role type has no matching RoleNames
    // constant.
    ImpalaServiceHandler.RoleNames roleType = ImpalaServiceHandler.RoleNames.valueOf(role.getRoleType());
    ParamSpec<String> breakpad = null;
    switch(roleType) {
    case CATALOGSERVER:
      breakpad = ImpalaParams.CATALOGSERVER_BREAKPAD_DUMP_DIR;
      break;
    case IMPALAD:
      breakpad = ImpalaParams.IMPALAD_BREAKPAD_DUMP_DIR;
      break;
    // LLAMA roles are rejected outright. Any unlisted role type falls to default and leaves
    // breakpad null, so the checkNotNull below throws NullPointerException.
    case LLAMA:
      throw new UnsupportedOperationException();
    case STATESTORE:
      breakpad = ImpalaParams.STATESTORE_BREAKPAD_DUMP_DIR;
      break;
    default:
      break;
    }

    Preconditions.checkNotNull(breakpad);
    try {
      ImmutableList.Builder<String> b = ImmutableList.builder();
      // Leading positional arguments for the script
      b.add("impala-diagnostics-collection");
      b.add("/dev/null");
      b.add("false");
      // First the impala-specific arguments
      b.add("--pid", Integer.toString(getRolePid(role)));
      b.add("--minidumps_dir", breakpad.extract(role));
      if (args.isGcore()) {
          b.add("--gcore");
      }
      if (args.isJmap()) {
          b.add("--jmap");
      }
      // --stacks and --minidumps each take two values, count first and interval seconds second.
      // For example, 5 stacks every 10 seconds gives --stacks 5 10.
      b.add("--stacks", Integer.toString(args.getStacksCount()),
          Integer.toString(args.getStacksIntervalSeconds()));
      b.add("--minidumps", Integer.toString(args.getMinidumpsCount()),
          Integer.toString(args.getMinidumpsIntervalSeconds()));

      if (roleType == ImpalaServiceHandler.RoleNames.IMPALAD) {
        // Only IMPALAD roles get a profiles directory, which is the role's configured log
        // directory plus /profiles.
        b.add("--profiles_dir", ImpalaParams.IMPALAD_LOG_DIR.extract(role) + "/profiles");
      }
      return b.build();
    } catch(ParamParseException e) {
      // Configuration values that fail to parse surface as CommandException, so the step fails
      // instead of running with missing options.
      throw new CommandException(e);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    super.onFinish(output, ctx);

    // Other output types, and runs that produced no file, leave the bag untouched, so nothing is
    // handed on for upload.
    if (!(output instanceof SingleRequestAgentResultFetcherWorkOutput)) {
      return;
    }

    SingleRequestAgentResultFetcherWorkOutput o =
        (SingleRequestAgentResultFetcherWorkOutput) output;

    if (o.getFile() == null) {
      return;
    }

    // The bag value is a JSON object mapping the fixed entry name impala.tar.gz to the local
    // absolute path of the fetched file.
    ctx.putIntoBag(ImpalaRoleDiagCommand.IMPALA_ROLE_DIAG_BAG_KEY,
        JsonUtil2.mapToJsonString(
            ImmutableMap.of("impala.tar.gz", o.getFile().getAbsolutePath())));
  }
}
