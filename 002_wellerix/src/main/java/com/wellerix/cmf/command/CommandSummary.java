/*
 * Builds a UI view of a stored command from its fields, handler, contexts and result, and decides
 * which action links, retries and diagnostic bundles the current user may use. The constructor
 * sets all state; Jackson serializes every instance field except the raw command, plus public
 * getters such as getActions. The static table maps command names to result-page links whose '%s'
 * is filled with the command id. Authority is checked against each wrapped context, and that
 * result also gates retry, action links and the bundle URL.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.command.datacollection.DiagnosticsBundleHelper;
import com.wellerix.cmf.command.flow.JsonDbClientConfigUtil;
import com.wellerix.cmf.command.flow.JsonDbProcess;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * Used by the UI.
 */
@JsonAutoDetect(fieldVisibility=Visibility.ANY,
    getterVisibility=Visibility.PUBLIC_ONLY)
public class CommandSummary {

  /**
   * Commands that support actions require a mapping from jobName to the display
   * name and url of the action. The command's id will be substituted for the
   * '%s' in that url by {@link Action#materialize(DbCommand)}. This will be
   * then be serialized to the client and used to create a dynamic action link.
   */
  private static final Map<String, Action> NAME2ACTION;

  static {
    // Each entry maps a command name to a result-page link; a name missing from this map yields no
    // actions in getActions, and the builder rejects duplicate keys when the class loads.
    ImmutableMap.Builder<String, Action> b = ImmutableMap.builder();
    b.put("ClusterInspector",
        new Action(
            MessageWithArgs.of("label.inspectorShowResults"),
            "/cmf/inspector?commandId=%s"));
    b.put("Inspector",
        new Action(
            MessageWithArgs.of("label.inspectorShowResults"),
            "/cmf/inspector?commandId=%s"));
    b.put(ClustersPerfInspectorCommand.COMMAND_NAME,
        new Action(
            MessageWithArgs.of("label.inspectorShowResults"),
            "/cmf/page?jsPath=cloudera/cmf/perfInspector/PerfInspectorResultPage&commandId=%s"));
    b.put("HostsPerfInspector",
        new Action(
            MessageWithArgs.of("label.inspectorShowResults"),
            "/cmf/page?jsPath=cloudera/cmf/perfInspector/PerfInspectorResultPage&commandId=%s"));
    b.put("ClusterPerfInspector",
        new Action(
            MessageWithArgs.of("label.inspectorShowResults"),
            "/cmf/page?jsPath=cloudera/cmf/perfInspector/PerfInspectorResultPage&commandId=%s"));
    NAME2ACTION = b.build();
  }

  /**
   * Kept only so getActions can put the command id into links; it is excluded from the JSON
   * output.
   */
  @JsonIgnore
  private final DbCommand cmd;
  private final Long id;
  private final String name;
  private final String displayName;
  private final Date start;
  private final Date end;
  private final boolean active;
  private final boolean success;
  private final List<TypedDbBase> contexts;
  private final String resultData;
  private final String resultFileName;
  private boolean resultDataReaped;
  private final String resultMimeType;
  private final String resultMessage;
  private final CommandReference parentCmd;
  private final List<ProgressSummary> steps;
  private final boolean parallel;
  private final boolean canDoActions; // ones on action links
  private final boolean canRetry;
  private final boolean diagBundleIsAllowed;
  private final String diagBundleUrl;

  // Largest result data, in bytes, that is inlined into the summary
  private static final int MAX_RESULT_DATA_SIZE = 100;

  /**
   * The steps list must be non-null; a null handler yields the deleted-command label, no contexts
   * and, through the authority check, no actions, retry or bundle.
   */
  public CommandSummary(ServiceHandlerRegistry shr,
                        OperationsManager opsMgr,
                        CurrentUserManager userMgr,
                        CmfEntityManager em,
                        DbCommand cmd,
                        List<ProgressSummary> steps,
                        boolean parallel) {
    this.cmd = cmd;
    this.id = cmd.getId();
    this.name = cmd.getName();
    CommandHandler ch = shr.getCommandHandler(cmd);
    this.displayName = ch == null ?
        I18n.t("message.command.deleted") :
        ch.getDisplayName();
    this.start = toDate(cmd.getStartInstant());
    this.end = toDate(cmd.getEndInstant());
    this.active = cmd.isActive();
    this.success = cmd.isSuccess();
    // Contexts come from the handler and are wrapped so that processes and client configs
    // serialize as JSON process views.
    this.contexts = ch == null ?
        ImmutableList.of() :
        wrapContexts(ch.getContext(em, cmd));
    this.resultFileName = cmd.getResultDataFilename();
    this.resultDataReaped = cmd.isResultDataReaped();
    // Must be assigned before wrapResultData runs below, because that method reads this field;
    // otherwise text results would never be inlined.
    this.resultMimeType = cmd.getResultDataMimeType();
    this.resultMessage = cmd.getResultMessage();
    this.resultData = wrapResultData(cmd.getResultData());
    this.parentCmd = cmd.getParent() == null ?
            null : new CommandReference(shr, cmd.getParent());
    this.steps = Preconditions.checkNotNull(steps);
    this.parallel = parallel;
    // Uses the wrapped contexts, so a client config is checked through each entry it expands to
    // rather than as itself.
    this.canDoActions = hasActionAuthorityForAllContexts(ch, contexts, userMgr);
    this.canRetry = opsMgr.canRetry(cmd) && canDoActions;
    // A bundle link is offered only for a finished, failed, top-level command; canDoActions being
    // true also guarantees ch is non-null before ch.getName() below.
    if (!active && !success && parentCmd == null && canDoActions &&
        DiagnosticsBundleHelper.canSubmitBundleForCommand(ch) &&
        DiagnosticsBundleHelper.canSubmitBundle()) {
      String comments =
        "Collected diagnostic bundle after the command " + ch.getName() +
        " (" + id + ") failed";
      org.joda.time.Instant fromTime = cmd.getStartInstant();
      org.joda.time.Instant toTime = cmd.getEndInstant();
      this.diagBundleUrl =
        DiagnosticsBundleHelper.getDiagBundleUrl(ch.getContext(em, cmd),
                                                 fromTime, toTime, comments);
      // The helper may still return no URL, in which case the bundle is reported as not allowed.
      this.diagBundleIsAllowed = diagBundleUrl != null;
    } else {
      this.diagBundleUrl = null;
      this.diagBundleIsAllowed = false;
    }
  }

  /**
   * Creates a summary with no steps that is not parallel.
   *
   * @param shr the ServiceHandlerRegistry
   * @param opsMgr OperationsManager
   * @param userMgr CurrentUserManager
   * @param em Cmf Entity Manager
   * @param cmd Db Command structure
   */
  public CommandSummary(ServiceHandlerRegistry shr,
                        OperationsManager opsMgr,
                        CurrentUserManager userMgr,
                        CmfEntityManager em,
                        DbCommand cmd) {
    // Delegates with a fresh empty list, which satisfies the non-null steps check.
    this(shr, opsMgr, userMgr, em, cmd, Lists.<ProgressSummary>newArrayList(),
         false);
  }

  /**
   * Inlines a result only when it is at most 100 bytes and of type text/plain: a 100-byte plain
   * text result becomes a string, while a 101-byte one or any other type yields null.
   */
  private String wrapResultData(byte[] resultData) {
    if (resultData == null || resultData.length > MAX_RESULT_DATA_SIZE) {
      return null;
    } else if ("text/plain".equals(resultMimeType)) {
      return Utf8Utils.newString(resultData);
    }
    return null;
  }

  private Date toDate(Instant instant) {
    return instant == null ? null : instant.toDate();
  }

  /**
   * Looks up the action by command name and fills in the id, so a ClusterInspector command with id
   * 42 gets the link /cmf/inspector?commandId=42; without authority the list is empty.
   */
  public List<Action> getActions() {
    Action action = NAME2ACTION.get(name);
    if (action != null && canDoActions) {
      return ImmutableList.of(action.materialize(cmd));
    }
    return ImmutableList.of();
  }

  /**
   * Flattens handler contexts: each process becomes a JsonDbProcess, each client config expands
   * into the JSON processes the util returns, possibly several or none, and other entities pass
   * through unchanged.
   */
  private List<TypedDbBase> wrapContexts(Collection<? extends TypedDbBase> context) {
    ImmutableList.Builder<TypedDbBase> builder = ImmutableList.builder();
    for (TypedDbBase element : context) {
      if (element.getEntityType() == EntityType.PROCESS) {
        element = new JsonDbProcess((DbProcess) element);
        builder.add(element);
      } else if (element.getEntityType() == EntityType.CLIENTCONFIG) {
        builder.addAll(
            JsonDbClientConfigUtil.getJsonDbProcesses((DbClientConfig) element));
      } else {
        builder.add(element);
      }
    }
    return builder.build();
  }

  /**
   * Represents an action displayed to end users as a link that can be clicked.
   */
  @JsonAutoDetect(getterVisibility=Visibility.PUBLIC_ONLY)
  public static class Action {
    /**
     * Only the public getters are serialized, so clients see the localized display name rather
     * than the message key.
     */
    private final MessageWithArgs displayName;
    private final String url;

    Action(MessageWithArgs name, String url) {
      this.displayName = name;
      this.url = url;
    }

    public String getDisplayName() {
      return I18n.t(displayName);
    }

    public String getUrl() {
      return url;
    }

    /**
     * Returns a new Action instead of altering this one, so the shared template in the static map
     * keeps its '%s'.
     */
    Action materialize(DbCommand cmd) {
      String murl = String.format(url, cmd.getId());
      return new Action(this.displayName, murl);
    }
  }

  /**
   * Returns false for a null handler; with no contexts the handler's authority must hold globally,
   * otherwise it must hold in every context's scope, stopping at the first one that fails.
   */
  boolean hasActionAuthorityForAllContexts(CommandHandler ch,
      List<TypedDbBase> contexts, CurrentUserManager userManager) {
    if (ch != null) {
      String authority = ch.getAuthority();
      if (contexts == null || contexts.isEmpty()) {
        return userManager.hasAuthority(AuthScope.global(), authority);
      }
      for (TypedDbBase context : contexts) {
        AuthScope scope = Authorizer.getEntityAuthScope(context);
        if (!userManager.hasAuthority(scope, authority)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
}
