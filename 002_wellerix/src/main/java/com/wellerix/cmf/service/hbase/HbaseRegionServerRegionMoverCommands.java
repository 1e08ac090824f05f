/*
 * Defines two internal RegionServer commands that run the HBase region mover: one unloads regions,
 * and the other loads them back. Each command checks that the target role is RUNNING, then builds
 * a serializable work object that carries the role id and a list of string arguments. When the
 * process is created, the work regenerates the RegionServer's configuration files plus any extra
 * generator output. It then builds an environment using the gateway's client Java heap and
 * options, and launches hbase/hbase.sh with "region_mover", a verb and the host. On CDH 6.0.0 and
 * later, hosts are written as host:port using the RegionServer port parameter. Message keys for
 * both commands and works come from getMsgInfix applied to the command name.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.python.google.common.collect.Maps;

public class HbaseRegionServerRegionMoverCommands {
  /**
   * Converts an UpperCamel command name to lowerCamel and adds a fixed prefix; for example
   * "HbaseReloadRegionServer" becomes "service.hbase.hbaseReloadRegionServer".
   */
  private static String getMsgInfix(String name) {
    return "service.hbase."
        + CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, name);
  }

  /**
   * Shared base for both commands: the name, event code and message-key infix are fixed per
   * subclass, and each command is reported as internal.
   */
  private static abstract class AbstractRegionMoverCommand extends
      AbstractRoleCmdWorkCommand<CmdArgs> {
    protected final String cmdName;
    protected final CommandEventCode eventCode;
    protected final String msgInfix;

    protected AbstractRegionMoverCommand(ServiceDataProvider sdp,
        String cmdName, CommandEventCode eventCode) {
      super(sdp);
      this.cmdName = cmdName;
      this.eventCode = eventCode;
      // Computed once here and reused for the unavailable-message key and getMsgKeyInfix, so both
      // always agree with cmdName.
      this.msgInfix = getMsgInfix(cmdName);
    }

    @Override
    public String getName() {
      return cmdName;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return eventCode;
    }

    @Override
    public boolean isInternal() {
      return true;
    }

    @Override
    protected MessageWithArgs getUnavailableMessage() {
      // For the unload command this yields
      // "message.command.service.hbase.hbaseDecommissionRegionServer.unavailable".
      return MessageWithArgs.of("message.command." + msgInfix + ".unavailable");
    }

    @Override
    protected String getMsgKeyInfix() {
      return msgInfix;
    }

    /**
     * Require the RegionServer to be in the RUNNING state.
     */
    @Override
    public boolean isAvailable(DbRole target) {
      return target.getConfiguredStatusEnum() == RoleState.RUNNING;
    }
  }

  public static class HbaseUnloadRegionServerCommand extends
      AbstractRegionMoverCommand {

    /**
     * The unload work's MSG_INFIX is also derived from this value, so renaming it changes the
     * message keys of both the command and the work.
     */
    public static final String COMMAND_NAME = "HbaseDecommissionRegionServer";

    HbaseUnloadRegionServerCommand(ServiceDataProvider sdp) {
      super(sdp, COMMAND_NAME, CommandEventCode.EV_HBASE_UNLOAD_RS);
    }

    @Override
    public CmdWork constructWork(DbRole target, CmdArgs args)
        throws CmdNoopException {
      // On CDH 6.0.0 and later, each argument must be the host name of a RegionServer in the
      // target's service, and it is rewritten as host:port. An unknown host fails checkNotNull
      // with a NullPointerException. Older versions pass the arguments through unchanged. The
      // unload work later rejects an empty argument list.
      ServiceHandler sh =
          sdp.getServiceHandlerRegistry().get(target.getService());
      ImmutableList.Builder<String> argsBuilder = ImmutableList.builder();
      // Stays null below CDH 6.0.0, and that null is what selects the pass-through branch in the
      // loop.
      Map<String, DbRole> hostNameToRsMap = null;
      if (sh.getVersion().atLeast(CdhReleases.CDH6_0_0)) {
        hostNameToRsMap = makeHostName2RsMap(target.getService());
      }
      for (String arg : args.getArgs()) {
        if (hostNameToRsMap != null) {
          DbRole rs = hostNameToRsMap.get(arg);
          Preconditions.checkNotNull(rs, "Role host not found: %s", arg);
          argsBuilder.add(AbstractRegionMoverCmdWork.addPortToHostname(rs));
        } else {
          argsBuilder.add(arg);
        }
      }
      return new HbaseUnloadRegionServerCmdWork(target.getId(),
          argsBuilder.build());
    }

    /**
     * Keyed by host name; if two RegionServers in the service share a host, the later one in
     * iteration order overwrites the earlier one.
     */
    private Map<String, DbRole> makeHostName2RsMap(DbService service) {
      Map<String, DbRole> map = Maps.newHashMap();
      for (DbRole role : service
          .getRolesWithType(HbaseServiceHandler.RoleNames.REGIONSERVER
              .toString())) {
        map.put(role.getHost().getName(), role);
      }
      return map;
    }
  }

  public static class HbaseReloadRegionServerCommand extends
      AbstractRegionMoverCommand {

    public static final String COMMAND_NAME = "HbaseReloadRegionServer";

    HbaseReloadRegionServerCommand(ServiceDataProvider sdp) {
      super(sdp, COMMAND_NAME, CommandEventCode.EV_HBASE_RELOAD_SINGLE_RS);
    }

    @Override
    public CmdWork constructWork(DbRole target, CmdArgs args)
        throws CmdNoopException {
      // Arguments are copied unchanged with no host:port rewriting; the reload work adds no
      // generators, so they do not affect the generated files.
      return new HbaseReloadRegionServerCmdWork(target.getId(),
          ImmutableList.<String> builder().addAll(args.getArgs()).build());
    }
  }

  /**
   * Builds the one-off region mover process; subclasses supply only the process name, message
   * infix, verb and any extra config generators.
   */
  public static abstract class AbstractRegionMoverCmdWork extends
      OneOffRoleProcCmdWork {

    private final String processName;
    private final String msgInfix;
    private final List<String> args;
    private final String regionMoverCmd;

    protected AbstractRegionMoverCmdWork(Long roleId, String processName,
        String msgInfix, List<String> args, String regionMoverCmd) {
      super(roleId);
      this.processName = processName;
      this.msgInfix = msgInfix;
      this.args = args;
      this.regionMoverCmd = regionMoverCmd;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("message.command." + msgInfix + ".name");
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process,
        DbRole role) {
      // Steps: base RegionServer config files, then extra files, then the environment, then the
      // host argument, then the process fields. The extra files must be added before
      // emitConfigFiles is called, or they would not reach the process.
      byte[] configBytes = null;
      Map<String, String> env = null;
      RegionServerRoleHandler roleHandler =
          (RegionServerRoleHandler) ctx.getServiceDataProvider()
              .getServiceHandlerRegistry().getRoleHandler(role);
      Map<String, Object> confData = roleHandler.prepareConfiguration(role);
      Map<ConfigFile, ConfigFileGenerator> configFiles =
          roleHandler.generateConfigFiles(role.getService(), role, confData);
      try {
        for (ConfigFileGenerator additional : getAdditionalGenerators(args)) {
          ConfigFile cf = null;
          try {
            cf =
                additional.generateConfigFile(ConfigEvaluationContext.of(
                    ctx.getServiceDataProvider(), role.getService(), role,
                    roleHandler, confData));
          } catch (SkippedConfigGenerationException cnge) {
            // A generator that signals it should be skipped is left out, and the loop continues
            // with the remaining generators.
            continue;
          }
          configFiles.put(cf, additional);
        }
        configBytes = HandlerUtil.emitConfigFiles(configFiles, false);
      } catch (ConfigGenException e) {
        // Wrapped unchecked, so a config generation failure aborts process creation instead of
        // launching with partial files.
        throw new RuntimeException(e);
      }
      env = roleHandler.getEnvironment(role, confData);
      // The region mover runs with the gateway (client) Java heap and options.
      HbaseServiceHandler hbaseSH =
          (HbaseServiceHandler) ctx.getServiceDataProvider()
              .getServiceHandlerRegistry().get(role.getService());
      // Gateway configuration is looked up with a null role, so the heap size and Java options
      // come from the client settings, not from the RegionServer's.
      Map<String, Object> clientConfig =
          HandlerUtil.getConfigs(hbaseSH, role.getService(), (DbRole) null,
              hbaseSH.getRoleHandler(HbaseServiceHandler.RoleNames.GATEWAY.name()));
      // The heap size and options come from the client config, while the heap dump file path still
      // comes from the RegionServer handler.
      env.put("HBASE_REGIONSERVER_OPTS",
          HadoopCommonHelpers
              .makeJavaOpts(HbaseParams.HBASE_CLIENT_CONFIG_JAVA_HEAPSIZE,
                  HbaseParams.HBASE_CLIENT_CONFIG_JAVA_OPTS,
                  roleHandler.getHeapDumpFile(role), clientConfig,
                  roleHandler, role, role.getService(),
                  ctx.getServiceDataProvider()));

      if (hbaseSH.requiresAuthentication(role.getService())) {
        HadoopCommonHelpers.addKerberosEnvironments(roleHandler, role, env);
      }

      // The thread-count variable is set only when the service version supports that parameter;
      // otherwise the script's default applies.
      if (HbaseParams.HBASE_REGIONSERVER_REGIONMOVER_THREAD_COUNT
          .supportsVersion(hbaseSH.getVersion())) {
        env.put("REGION_MOVER_MAX_THREADS",
            HbaseParams.HBASE_REGIONSERVER_REGIONMOVER_THREAD_COUNT
                .extract(confData).toString());
      }
      String hostName = role.getHost().getName();
      ServiceHandler sh =
          ctx.getServiceDataProvider().getServiceHandlerRegistry()
              .get(role.getService());
      if (sh.getVersion().atLeast(CdhReleases.CDH6_0_0)) {
        // For example, a host named h with a configured port of 16020 becomes "h:16020", matching
        // the form the unload command wrote into excludes.txt.
        hostName = addPortToHostname(role);
      }
      process.setUser(roleHandler.getProcessUser(confData));
      process.setGroup(roleHandler.getProcessGroup(confData));
      process.setProgram("hbase/hbase.sh");
      process.setArguments(Lists.newArrayList("region_mover", regionMoverCmd,
          hostName));
      process.setConfigurationData(configBytes);
      process.setEnvironment(env);
    }

    /**
     * Fails with NullPointerException on a null role, and wraps a ParamParseException from reading
     * the port in a RuntimeException.
     */
    static String addPortToHostname(DbRole role) {
      Preconditions.checkNotNull(role);
      try {
        long port = HbaseParams.HBASE_REGIONSERVER_PORT.extract(role);
        return role.getHost().getName() + ":" + String.valueOf(port);
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output,
        CmdWorkCtx ctx) {
      // The role is reported as RUNNING after the mover finishes, whatever the process output.
      return RoleState.RUNNING;
    }

    @Override
    public String getProcessName() {
      return processName;
    }

    protected abstract Set<ConfigFileGenerator> getAdditionalGenerators(
        List<String> args);

  }

  /**
   * This {@link CmdWork} runs the region mover "unload" command, moving all
   * regions off the RegionServer.
   */
  public static class HbaseUnloadRegionServerCmdWork extends
      AbstractRegionMoverCmdWork {
    public static final String PROCESS_NAME = "hbase-REGIONSERVER-decommission";
    public static final String MSG_INFIX = getMsgInfix(HbaseUnloadRegionServerCommand.COMMAND_NAME);

    protected HbaseUnloadRegionServerCmdWork(
        @JsonProperty("roleId") Long roleId,
        @JsonProperty("args") List<String> args) {
      super(roleId, PROCESS_NAME, MSG_INFIX, args, "unload");
    }

    @Override
    protected Set<ConfigFileGenerator> getAdditionalGenerators(List<String> args) {
      // Throws IllegalArgumentException on null or empty args. Otherwise it writes them one per
      // line, so ["a:1","b:1"] becomes "a:1\nb:1" in excludes.txt.
      Preconditions.checkArgument(args != null && !args.isEmpty());
      ConfigFileGenerator excludesGen =
          new TextConfigFileGenerator(new HardcodedConfigEvaluator(Joiner.on(
              '\n').join(args)), "excludes.txt");
      return ImmutableSet.of(excludesGen);
    }
  }

  public static class HbaseReloadRegionServerCmdWork extends
      AbstractRegionMoverCmdWork {
    public static final String PROCESS_NAME = "hbase-REGIONSERVER-reload";
    public static final String MSG_INFIX = getMsgInfix(HbaseReloadRegionServerCommand.COMMAND_NAME);

    protected HbaseReloadRegionServerCmdWork(@JsonProperty("roleId") Long roleId,
        @JsonProperty("args") List<String> args) {
      // Uses the "load" verb and adds no extra configuration files.
      super(roleId, PROCESS_NAME, MSG_INFIX, args, "load");
    }

    @Override
    protected Set<ConfigFileGenerator> getAdditionalGenerators(List<String> args) {
      // Returning an empty set means only the RegionServer's own generated files are emitted for
      // reload.
      return ImmutableSet.of();
    }
  }
}
