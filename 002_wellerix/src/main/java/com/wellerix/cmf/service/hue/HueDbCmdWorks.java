/*
 * Defines three one-off process works that run hue/hue.sh on a Hue server role with dumpdata,
 * loaddata or syncdb. The shared base hooks in before the process is created. It sets the process
 * to run as the role, builds the role's configuration through its HueServerRoleHandler, asks the
 * subclass for script arguments from that configuration, and sets the program. Dump and load both
 * read the dump file path from the configuration and throw without it, while syncdb needs no
 * configuration value. After the process ends, the role is reported as STOPPED.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Classes for running the Hue db management commands.
 */
class HueDbCmdWorks {
  private abstract static class AbstractHueDbCmdWork extends OneOffRoleProcCmdWork {
    protected AbstractHueDbCmdWork(@JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    /**
     * Receives the map that prepareConfiguration produced for the role; throwing here stops the
     * work before the process is created.
     */
    protected abstract List<String> getScriptArguments(Map<String, Object> confData);

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process, DbRole role) {
      ctx.getServiceDataProvider().getProcessHelper().runAsRole(process, role);
      // The cast requires the role's registered handler to be a HueServerRoleHandler; a role of
      // another type fails here with ClassCastException.
      HueServerRoleHandler rh = (HueServerRoleHandler)ctx.getServiceDataProvider()
          .getServiceHandlerRegistry().getRoleHandler(role);
      Map<String,Object> confData = rh.prepareConfiguration(role);

      process.setArguments(getScriptArguments(confData));
      process.setProgram("hue/hue.sh");
    }

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
      // Reports STOPPED for the role whatever the output, so the one-off run leaves the role in
      // the stopped state.
      return RoleState.STOPPED;
    }
  }

  public static class HueDumpDbCmdWork extends AbstractHueDbCmdWork {
    public static final String PROCESS_NAME = "hue-server-dumpdb";

    private HueDumpDbCmdWork(@JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    @Override
    protected List<String> getScriptArguments(Map<String, Object> confData) {
      String fileName = HueParams.DATABASE_DUMP_FILE.extract(confData);
      // With the dump file set to /tmp/hue.json, the script gets ["dumpdata", "/tmp/hue.json"]; an
      // unset value throws IllegalArgumentException instead.
      if (fileName == null) {
        throw new IllegalArgumentException("Unspecified database dump file.");
      }
      return ImmutableList.of("dumpdata", fileName);
    }

    @Override
    public String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("Runs Hue's dumpdata command.");
    }

    static HueDumpDbCmdWork of(DbRole role) {
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(role.getId());
      return new HueDumpDbCmdWork(role.getId());
    }
  }

  public static class HueLoadDbCmdWork extends AbstractHueDbCmdWork {
    public static final String PROCESS_NAME = "hue-server-loaddb";

    private HueLoadDbCmdWork(@JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    @Override
    protected List<String> getScriptArguments(Map<String, Object> confData) {
      String fileName = HueParams.DATABASE_DUMP_FILE.extract(confData);
      // Reads the same file parameter as the dump, so a load reads back the path that a dump
      // writes to.
      if (fileName == null) {
        throw new IllegalArgumentException("Unspecified database dump file.");
      }
      return ImmutableList.of("loaddata", fileName);
    }

    @Override
    public String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("Runs Hue's loaddata command.");
    }

    static HueLoadDbCmdWork of(DbRole role) {
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(role.getId());
      return new HueLoadDbCmdWork(role.getId());
    }
  }

  public static class HueSyncDbCmdWork extends AbstractHueDbCmdWork {
    public static final String PROCESS_NAME = "hue-server-syncdb";

    private HueSyncDbCmdWork(@JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    @Override
    protected List<String> getScriptArguments(Map<String, Object> confData) {
      // syncdb takes no file, so the configuration map is not consulted.
      return ImmutableList.of("syncdb");
    }

    @Override
    public String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("Runs Hue's syncdb command.");
    }

    /**
     * Like the other factories, this checks only that the role and its id are present, not the
     * role's type.
     */
    static HueSyncDbCmdWork of(DbRole role) {
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(role.getId());
      return new HueSyncDbCmdWork(role.getId());
    }
  }
}
