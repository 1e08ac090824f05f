package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * One-off role process works that run the Oozie database tool through oozie/oozie.sh with a
 * "db-command" first argument.
 */
public class OozieDbCmdWorks {

  /**
   * Base class for Oozie work commands to be run as Oozie role
   * processes. Basically, the work sets up the script execution
   * of the appropriate oozie command line command with required
   * config files and arguments.
   */
  private static abstract class AbstractOozieDbCmdWork extends OneOffRoleProcCmdWork {
    protected AbstractOozieDbCmdWork(@JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    /**
     * Return any arguments specific to the particular
     * oozie command being executed by the work.
     * @param confData the role's configuration data
     * @return the arguments that should be passed to the processes
     */
    protected abstract List<String> getScriptArguments(Map<String, Object> confData);

    /**
     * Constructs process configuration for the associated oozie role.
     * The role handler for the target role is used, which has access
     * to specific parameters and variable values to be used during
     * the oozie command execution.
     */
    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process, DbRole role) {
      // The cast assumes the role is an Oozie server; any other role type fails here with
      // ClassCastException.
      OozieServerRoleHandler rh =
          (OozieServerRoleHandler)ctx.getServiceDataProvider().getServiceHandlerRegistry().getRoleHandler(role);
      byte[] configBytes = null;

      // The same confData feeds the generated config, user, group, environment, resources and
      // script arguments, so all of them agree for one run.
      Map<String, Object> confData = rh.prepareConfiguration(role);
      configBytes = rh.generateConfiguration(role, confData);

      process.setUser(rh.getProcessUser(confData));
      process.setGroup(rh.getProcessGroup(confData));
      process.setProgram("oozie/oozie.sh");
      // "db-command" always comes first; subclasses only append to it, e.g. ["db-command",
      // "dump_db", file].
      List<String> args = Lists.newArrayList("db-command");
      args.addAll(getScriptArguments(confData));

      process.setArguments(args);
      process.setConfigurationData(configBytes);
      try {
        process.setEnvironment(rh.getEnvironment(role, confData));
      } catch (DaemonRoleHandler.ProcessSupplierException e) {
        // The checked exception is rethrown unchecked because beforeProcessCreation cannot declare
        // it.
        throw new RuntimeException(e);
      }
      process.setResources(rh.makeResources(role, confData));
    }

    /**
     * These processes are one-shot tools, so the role is reported STOPPED once the process ends,
     * whatever the outcome.
     */
    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
      return RoleState.STOPPED;
    }
  }

  /**
   * Class to instantiate an Oozie db table creation command work.
   */
  static class CreateOozieDbTablesCmdWork extends AbstractOozieDbCmdWork {

    private static final String MSG_INFIX = "service.oozie.createDbTables";

    private CreateOozieDbTablesCmdWork(@JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      // The key is "message.command." + infix + ".name", the same form AbstractOozieDbCommand uses
      // for its keys.
      return MessageWithArgs.of("message.command." + MSG_INFIX + ".name");
    }

    @Override
    public String getProcessName() {
      return "oozie-OOZIE-SERVER-createdbtables";
    }

    @Override
    protected List<String> getScriptArguments(Map<String, Object> confData) {
      return ImmutableList.of("create");
    }

    /**
     * Build a new work to create the Oozie database specific
     * to the provided input Oozie service role.
     */
    static CreateOozieDbTablesCmdWork of(DbRole role) {
      // Both checks fail fast: a role that has not yet been persisted has no id, and the work is
      // stored by roleId alone.
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(role.getId());
      return new CreateOozieDbTablesCmdWork(role.getId());
    }
  }

  /**
   * Class to instantiate any Oozie db upgrade work commands.
   */
  static class UpgradeOozieDbCmdWork extends AbstractOozieDbCmdWork {
    private static final String MSG_INFIX = "service.oozie.upgradeDbTables";

    private UpgradeOozieDbCmdWork(@JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("message.command." + MSG_INFIX + ".name");
    }

    @Override
    public String getProcessName() {
      return "oozie-OOZIE-SERVER-upgradedbtables";
    }

    @Override
    protected List<String> getScriptArguments(Map<String, Object> confData) {
      return ImmutableList.of("upgrade");
    }

    /**
     * Build a new work to upgrade the Oozie database specific
     * to the provided input Oozie service role.
     */
    static UpgradeOozieDbCmdWork of(DbRole role) {
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(role.getId());
      return new UpgradeOozieDbCmdWork(role.getId());
    }
  }

  /**
   * Class to instantiate any Oozie db dump work.
   */
  public static class DumpOozieDbCmdWork extends AbstractOozieDbCmdWork {
    public static final String PROCESS_NAME = "oozie-server-dumpdb";
    private static final String MSG_INFIX = "service.oozie.oozieDumpDb";

    private DumpOozieDbCmdWork(@JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    @Override
    protected List<String> getScriptArguments(Map<String, Object> confData) {
      // Dump and load both read the same OOZIE_DATABASE_DUMP_FILE parameter, so a load by default
      // reads back what a dump wrote.
      String fileName = OozieParams.OOZIE_DATABASE_DUMP_FILE.extract(confData);
      // A missing file name fails process setup with a NullPointerException rather than starting
      // the script without a path.
      Preconditions.checkNotNull(fileName, "Unspecified database dump file.");
      return ImmutableList.of("dump_db", fileName);
    }

    @Override
    public String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      // Unlike the create and upgrade works, this key has no "message.command." prefix.
      return MessageWithArgs.of(MSG_INFIX + ".name");
    }

    /**
     * Build a new work to dump the contents of the Oozie database specific
     * to the provided input Oozie service role.
     */
    static DumpOozieDbCmdWork of(DbRole role) {
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(role.getId());
      return new DumpOozieDbCmdWork(role.getId());
    }
  }

  /**
   * Class to instantiate any Oozie db load work.
   */
  public static class LoadOozieDbCmdWork extends AbstractOozieDbCmdWork {
    public static final String PROCESS_NAME = "oozie-server-load-db";
    private static final String MSG_INFIX = "service.oozie.oozieLoadDb";

    private LoadOozieDbCmdWork(@JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    @Override
    protected List<String> getScriptArguments(Map<String, Object> confData) {
      String fileName = OozieParams.OOZIE_DATABASE_DUMP_FILE.extract(confData);
      Preconditions.checkNotNull(fileName, "Unspecified database dump file.");
      return ImmutableList.of("load_db", fileName);
    }

    @Override
    public String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      // As with the dump work, this key omits the "message.command." prefix.
      return MessageWithArgs.of(MSG_INFIX + ".name");
    }

    /**
     * Build a new work to load the contents of the Oozie database specific
     * to the provided input Oozie service role.
     */
    static LoadOozieDbCmdWork of(DbRole role) {
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(role.getId());
      return new LoadOozieDbCmdWork(role.getId());
    }
  }
}
