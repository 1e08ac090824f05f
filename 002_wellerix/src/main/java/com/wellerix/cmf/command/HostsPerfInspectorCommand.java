/*
 * Builds a command that checks a list of source hosts and a list of target hosts, then fans out
 * one host-level "HostPerfInspector" job per source host. Each job gets the same arguments: the
 * full target list, the ping arguments and fresh bandwidth arguments. constructWork must pass
 * validateArgs first, so that every host lookup after it can expect one record per name. Once the
 * command ends, onFinish hands the stored command to PerfInspectorCommandUtil to build and persist
 * the result.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecHostCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Util;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCM Server Command for the HostsPerfInspector command
 *
 */
public class HostsPerfInspectorCommand
    extends AbstractGlobalCmdWorkCommand<HostsPerfInspectorCmdArgs> {

  private static final Logger LOG = LoggerFactory.getLogger(HostsPerfInspectorCommand.class);

  public static final String COMMAND_NAME = "HostsPerfInspector";
  /**
   * Used both in each I18nKeys key and in getMsgKeyInfix, so the command's messages share one key
   * prefix.
   */
  private static final String MSG_KEY_INFIX = "hostsPerfInspector";

  // Upper limit on number of hostnames to include in user facing error messages
  private static final Integer HOSTS_ERROR_REPORTING_SIZE_LIMIT = 10;

  /**
   * argc is the number of message arguments each key expects: the empty-list keys take none, and
   * the rest take one string of host names.
   */
  enum I18nKeys implements I18nKey {
    SOURCE_HOSTLIST_EMPTY(0),
    SOURCE_HOSTS_NOT_FOUND(1),
    SOURCE_HOSTS_DUPLICATE(1),
    TARGET_HOSTLIST_EMPTY(0),
    TARGET_HOSTS_NOT_FOUND(1),
    TARGET_HOSTS_DUPLICATE(1),
    DUPLICATE_HOSTS(1);

    private final int argc;
    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // For example, SOURCE_HOSTLIST_EMPTY gives
      // "message.command.hostsPerfInspector.source_hostlist_empty".
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, this.name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }

  }

  public HostsPerfInspectorCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  private static String getConcatLimitedHostsForErrorReporting(Collection<String> hosts) {
    // Host names are joined with ", ", and HOSTS_ERROR_REPORTING_SIZE_LIMIT is passed as the
    // limit.
    return Util.joinStringsWithLimit(hosts, ", ", HOSTS_ERROR_REPORTING_SIZE_LIMIT);
  }

  /**
   * Each name is reported once however often it repeats; for example, ["a","b","a","a"] gives
   * {"a"}.
   */
  private static Set<String> getDuplicateHosts(List<String> hostList) {
    Set<String> duplicateHosts = Sets.newHashSet();
    Set<String> uniqueHosts = Sets.newHashSet();

    for (String host : hostList) {
      if (uniqueHosts.contains(host)) {
        duplicateHosts.add(host);
      } else {
        uniqueHosts.add(host);
      }
    }
    return duplicateHosts;
  }

  private static void validateHostList(List<String> validationHostList,
                                       I18nKeys duplicateKey,
                                       I18nKeys notFoundKey) {

    Set<String> validationHostSet = Sets.newHashSet(validationHostList);

    // A repeated name makes the set smaller than the list: three entries with one repeat give a
    // set of two.
    if (validationHostSet.size() != validationHostList.size()) {
      // Find duplicate hosts in the list and throw an exception
      MessageWithArgs duplicateHostsErrorMsg = MessageWithArgs.of(
          duplicateKey, getConcatLimitedHostsForErrorReporting(getDuplicateHosts(validationHostList)));
      throw new CmdWorkCreationException(duplicateHostsErrorMsg);
    }

    // Validate that the hosts can be identified
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbHost> availableHostList = em.findHostsByHostNames(validationHostList);
    Set<String> availableHostNameSet = availableHostList.stream()
        .map(DbHost::getName)
        .collect(Collectors.toSet());

    // These are names that were asked for but not found by the lookup, so any result left here
    // means at least one unknown host.
    Set<String> remainderHosts = Sets.difference(validationHostSet, availableHostNameSet);
    if (!remainderHosts.isEmpty()) {
      MessageWithArgs hostNotFoundErrMsg = MessageWithArgs.of(
          notFoundKey, getConcatLimitedHostsForErrorReporting(remainderHosts));
      throw new CmdWorkCreationException(hostNotFoundErrMsg);
    }
  }

  /**
   * Checks run in this order: null arguments, empty lists, then duplicates and unknown names in
   * the source list, the same for the target list, and last any overlap between the two lists. The
   * first failure throws CmdWorkCreationException.
   */
  private static void validateArgs(HostsPerfInspectorCmdArgs args) {
    LOG.debug("Validating arguments");
    Preconditions.checkNotNull(args);
    Preconditions.checkNotNull(args.pingArgs);

    if (CollectionUtils.isEmpty(args.sourceHostList)) {
      throw new CmdWorkCreationException(
          MessageWithArgs.of(I18nKeys.SOURCE_HOSTLIST_EMPTY));
    }
    if (CollectionUtils.isEmpty(args.targetHostList)) {
      throw new CmdWorkCreationException(
          MessageWithArgs.of(I18nKeys.TARGET_HOSTLIST_EMPTY));
    }

    // Validate source and target hosts
    validateHostList(
        args.sourceHostList, I18nKeys.SOURCE_HOSTS_DUPLICATE, I18nKeys.SOURCE_HOSTS_NOT_FOUND);
    validateHostList(
        args.targetHostList, I18nKeys.TARGET_HOSTS_DUPLICATE, I18nKeys.TARGET_HOSTS_NOT_FOUND);

    // A host may not appear in both lists; for example, source [a,b] and target [b,c] fail on b.
    Collection<String> commonHosts = CollectionUtils.intersection(args.sourceHostList, args.targetHostList);
    if (!commonHosts.isEmpty()) {
      MessageWithArgs commonHostsErrMsg = MessageWithArgs.of(
          I18nKeys.DUPLICATE_HOSTS, getConcatLimitedHostsForErrorReporting(commonHosts));
      throw new CmdWorkCreationException(commonHostsErrMsg);
    }
  }

  @Override
  public CmdWork constructWork(DbNull target, HostsPerfInspectorCmdArgs args) throws CmdNoopException{
    validateArgs(args);

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbHost> srcHostList  = em.findHostsByHostNames(args.sourceHostList);
    // Validation has already rejected duplicate and unknown names, so the lookup should return
    // exactly one host for each source name.
    Preconditions.checkArgument(srcHostList.size() == args.sourceHostList.size());

    List<CmdStep> steps = Lists.newArrayList();
    // One argument object is built once and shared by every per-host step.
    HostPerfInspectorCmdArgs hostArgs =
        HostPerfInspectorCmdArgs.of(
            args.targetHostList, args.pingArgs, new PerfInspectorBandwidthArgs());

    for (DbHost srcHost : srcHostList) {
      // Create a 'execHostCmd' corresponding to each srcHost and add it to the scatter
      // command
      ExecHostCmdWork hostCmdWork = ExecHostCmdWork.of(
          srcHost, "HostPerfInspector", hostArgs);
      steps.add(CmdStep.of(hostCmdWork));
    }

    // The steps are wrapped in a ScatterCmdWork, one step for each source host.
    return ScatterCmdWork.ofSteps(steps);
  }

  @Override
  protected void onFinish(CmfEntityManager em, DbCommand command) {
    PerfInspectorCommandUtil.prepareAndPersistCommandResult(em, command);
  }


  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbNull target) {
    // Gives no message for any target, so availability never blocks this command here.
    return null;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOSTS_PERF_INSPECTOR_RUN;
  }


}
