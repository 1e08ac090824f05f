/*
 * Runs a Kerberos compatibility check between this Cloudera Manager and a peer, then turns the
 * results into user-facing actions. doWork connects to the peer and reads its Kerberos info, which
 * the code calls the source. doKerberosCheck then runs two checks in order: whether both sides are
 * kerberized, and whether the realms or KDC hosts differ. When either check ends the work early,
 * it records a message through success(). When realms or KDC hosts differ, it starts a global
 * Inspector command and waits for it. onFinish later reads that command's children through
 * getResultData and stores the combined actions as JSON.
 */
package com.wellerix.cmf.service;

import com.wellerix.api.ApiClient;
import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.BasicCmdAction;
import com.wellerix.cmf.command.flow.CmdAction;
import com.wellerix.cmf.command.flow.CmdResultWithActions;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.inspector.HostInspectorCmdArgs;
import com.wellerix.cmf.inspector.Inspection;
import com.wellerix.cmf.inspector.InspectorOutput;
import com.wellerix.cmf.inspector.InspectorSerialization;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.ExceptionUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This command does a basic kerberos compatibility check on a CM peer. It checks whether
 * the CM peer has kerberos enabled and if it does, compares its realm and kdc
 * settings with the local CM.
 *
 * Checks are done in the following order:
 *  1. Whether local or target CM has kerberos enabled or not(If one of them does not have
 *     kerberos enabled, we can stop the check there)
 *  2. Have different kdc settings or have empty realm some where
 *  3. Local CM and target CM belong to the same realm
 *  4. Trusted realm or krb.domain.realm missing on the target CM
 */
public class CmPeerKerberosCheckCmdWork extends AbstractCmdWork {
  /**
   * Locally defined I18n keys.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /**
     * Recorded when the peer reports Kerberos enabled but no local cluster requires credentials.
     */
    NOT_KERBERIZED_LOCAL("notKerberizedLocal", 0),
    /**
     * Its single argument names which realm is empty: "Both", "Target" or "Source".
     */
    KERBEROS_REALM_EMPTY("kerberosRealmEmpty", 1),
    /**
     * Set when the realms match but the KDC hosts differ; the inspection still runs in that case.
     */
    ENSURE_UNIFIED_KDC("ensureUnifiedKdc", 0),
    CHECK_SUCCESS("checkSuccess", 0),
    /**
     * Its argument is the peer's name, passed by doWork.
     */
    INVALID_URL("invalidPeer", 1);

    private static final String TEST_RESULT_MESSAGE_PREFIX =
      "message.command.cmPeerTest.result.";

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      // The stored key is the prefix plus the short name, for example
      // "message.command.cmPeerTest.result.checkSuccess".
      this.key = TEST_RESULT_MESSAGE_PREFIX + key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return this.key;
    }
    @Override
    public int getNumArgs() { return this.argc; }
  }

  private static final Logger LOG = LoggerFactory.getLogger(CmPeerKerberosCheckCmdWork.class);

  /**
   * onFinish stores its actions as JSON under this key, and only when there is at least one
   * action.
   */
  public static final String CMD_RESULT_KEY = "kerberosCheckResult";

  /**
   * Inspector message id that onFinish maps to krbAction, meaning the peer realm is not trusted
   * locally.
   */
  @VisibleForTesting
  static final String TRUSTED_REALM_MESSAGE_KEY =
    "message.inspector.etcKrbConf.trustedRealmNotFound";
  /**
   * Inspector message id that onFinish maps to domainRealmAction.
   */
  @VisibleForTesting
  static final String TRUSTED_DOMAIN_MAPPING_NOT_FOUND_KEY =
    "message.inspector.etcKrbConf.trustedDomainMappingNotFound";
  /**
   * Inspector message id that onFinish turns into a warning, plus safety-valve advice when the
   * peer has no domains.
   */
  @VisibleForTesting
  static final String TRUSTED_DOMAIN_REALM_NOT_FOUND_KEY =
    "message.inspector.etcKrbConf.trustedDomainRealmNotFound";

  private DbCmPeer peer;
  /**
   * Stays null unless success() sets it; a null result makes doKerberosCheck report CHECK_SUCCESS.
   */
  private WorkOutputType result;
  @VisibleForTesting
  MessageWithArgs resultMessage;
  /**
   * Id of the launched Inspector command; while it is null, getResultData returns null and
   * onFinish adds no inspector actions.
   */
  private Long childCmdId;
  /**
   * Assigned only after both sides prove kerberized, so it is null in every early-exit path;
   * onFinish checks for that null before using it.
   */
  @VisibleForTesting
  ApiKerberosInfo sourceKerberosInfo;
  // target realm configured in this cluster
  @VisibleForTesting
  String targetRealm;

  public CmPeerKerberosCheckCmdWork() {
  }

  public CmPeerKerberosCheckCmdWork(DbCmPeer peer) {
    this.peer = peer;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    ApiClient client = null;
    try {
      // An IllegalArgumentException thrown here or during the check is reported as an invalid peer
      // URL rather than a connection failure.
      client = ApiClient.forBdr(peer.getUrl(), peer.getUsername(), peer.getPassword(),
        AppContext.getBeanByClass(SslHelper.class));
      return doKerberosCheck(client, ctx);
    } catch (IllegalArgumentException iae) {
      return WorkOutputs.of(WorkOutputType.FAILURE, MessageWithArgs.of(I18nKeys.INVALID_URL,
        new String[] {peer.getName()}));
    } finally {
      // The client is closed on every path, including after the inspection has been launched.
      if (client != null) {
        client.close();
      }
    }
  }

  private WorkOutput doKerberosCheck(ApiClient client, CmdWorkCtx ctx) {
    try {
      ApiKerberosInfo sourceKerberosInfo = client.getRootV17().getClouderaManagerResource()
        .getKerberosInfo();
      if (checkBothCMKerberized(sourceKerberosInfo, ctx)) {
        // The local realm must be read before checkDifferentRealmOrKdc, which compares against
        // this field.
        targetRealm = ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM,
          ctx.getCmfEM().getScmConfigProvider());
        this.sourceKerberosInfo = sourceKerberosInfo;
        if (checkDifferentRealmOrKdc(sourceKerberosInfo, ctx)) {
          return execKerberosInspectionCommand(sourceKerberosInfo, ctx);
        }
      }
    } catch (RuntimeException e) {
      LOG.error(e.getMessage(), e);
      // The message is converted from the exception, while the result field stays untouched.
      resultMessage = ExceptionUtil.handleClientConnectionException(e, peer.getUrl());
      return WorkOutputs.of(WorkOutputType.FAILURE, resultMessage);
    }
    // For example, when neither side is kerberized, nothing calls success(), so the plain
    // CHECK_SUCCESS key is returned.
    if (result == null) {
      return WorkOutputs.success(I18nKeys.CHECK_SUCCESS.getKey());
    }
    return WorkOutputs.of(result, resultMessage);
  }

  @VisibleForTesting
  boolean checkBothCMKerberized(ApiKerberosInfo sourceKerberosInfo, CmdWorkCtx ctx) {
    ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
    boolean targetKerberized = false;
    for (DbCluster c : ctx.getCmfEM().findAllClusters()) {
      ClusterHandler ch = shr.get(c);
      // One cluster that requires credentials is enough to count the local side as kerberized, so
      // the loop stops at the first one.
      if (ch.requiresCredentials(shr, ctx.getCmfEM(), c)) {
        targetKerberized = true;
        break;
      }
    }
    if (targetKerberized && sourceKerberosInfo.isKerberized()) {
      return true;
    }
    // Reached when the peer is kerberized and no local cluster is; if the peer is not kerberized,
    // no message is recorded.
    if (sourceKerberosInfo.isKerberized()) {
      success(I18nKeys.NOT_KERBERIZED_LOCAL);
    }
    return false;
  }

  @VisibleForTesting
  boolean checkTargetCMKerberized(ApiKerberosInfo sourceKerberosInfo, CmdWorkCtx ctx) {
    // Mirrors checkBothCMKerberized but returns true only when local clusters are kerberized and
    // the peer is not.
    ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
    boolean targetKerberized = false;
    for (DbCluster c : ctx.getCmfEM().findAllClusters()) {
      ClusterHandler ch = shr.get(c);
      if (ch.requiresCredentials(shr, ctx.getCmfEM(), c)) {
        targetKerberized = true;
        break;
      }
    }
    if (targetKerberized && !sourceKerberosInfo.isKerberized()) {
      return true;
    }
    if (sourceKerberosInfo.isKerberized()) {
      success(I18nKeys.NOT_KERBERIZED_LOCAL);
    }
    return false;
  }

  @VisibleForTesting
  boolean checkDifferentRealmOrKdc(ApiKerberosInfo sourceKerberosInfo, CmdWorkCtx ctx) {
    DbConfigContainerConfigProvider configProvider = ctx.getCmfEM().getScmConfigProvider();
    String sourceRealm = sourceKerberosInfo.getKerberosRealm();

    // If either realm is empty, the work ends as a success carrying a warning message, and no
    // inspection runs.
    if (StringUtils.isEmpty(sourceRealm) || StringUtils.isEmpty(targetRealm)) {
      if (StringUtils.isEmpty(sourceRealm) && StringUtils.isEmpty(targetRealm)) {
        success(I18nKeys.KERBEROS_REALM_EMPTY, "Both");
      } else if (StringUtils.isEmpty(targetRealm)) {
        success(I18nKeys.KERBEROS_REALM_EMPTY, "Target");
      } else {
        success(I18nKeys.KERBEROS_REALM_EMPTY, "Source");
      }
      return false;
    }
    if (StringUtils.equals(sourceRealm, targetRealm)) {
      // With the same realm, only the KDC host can differ: a mismatch returns true with
      // ENSURE_UNIFIED_KDC, and a match returns false with no message, giving CHECK_SUCCESS.
      String targetKdc = ScmHandler.getScmConfigValue(ScmParams.KDC_HOST, configProvider);
      if (!StringUtils.equals(targetKdc, sourceKerberosInfo.getKdcHost())) {
        resultMessage = MessageWithArgs.of(I18nKeys.ENSURE_UNIFIED_KDC);
        return true;
      }
      return false;
    }
    // Different realms always lead to an inspection, so the local hosts can check trust of the
    // peer realm.
    return true;
  }

  private WorkOutput execKerberosInspectionCommand(ApiKerberosInfo sourceKerberosInfo,
                                                   CmdWorkCtx ctx) {
    HostInspectorCmdArgs cmdArgs = HostInspectorCmdArgs.of(null, null,
      Inspection.Inspections.KERBEROS.name());
    // Trusted realm and domains are passed only for a cross-realm check; same-realm runs, caused
    // by a KDC mismatch, send just the KDC host.
    if (!StringUtils.equals(targetRealm, sourceKerberosInfo.getKerberosRealm())) {
      cmdArgs.getInspectorInput().trustedRealm = sourceKerberosInfo.getKerberosRealm();
      if (sourceKerberosInfo.getDomain() != null) {
        cmdArgs.getInspectorInput().trustedDomains = new HashSet<String>(sourceKerberosInfo.getDomain());
      }
    }
    cmdArgs.getInspectorInput().trustedKdcHost = sourceKerberosInfo.getKdcHost();
    DbCommand inspectorCmd = ctx.execGlobalCmd("Inspector", cmdArgs);
    // The id is kept so onFinish can find the inspector's child commands after the wait ends.
    childCmdId = inspectorCmd.getId();
    return WorkOutputs.waitFor(ctx, inspectorCmd);
  }

  /**
   * Each call overwrites the previous message, so the last check that calls it wins.
   */
  private void success(I18nKey key, String ...args) {
    resultMessage = MessageWithArgs.of(key, args);
    result = WorkOutputType.SUCCESS;
  }
  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.cmPeerTest.checkKerberos.name");
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Actions are collected in the order they are found; contains() uses the action's equals to
    // skip a duplicate message reported by several hosts.
    List<CmdAction> actions = new ArrayList<CmdAction>();

    List<InspectorOutput> resultData = getResultData(ctx);
    boolean krbAction = false;
    boolean domainRealmAction = false;
    if (resultData != null) {
      try {
        for (InspectorOutput inspectorOutput : resultData) {
          // Only the first two message ids set flags; their remedies are added once after the loop
          // instead of once per host.
          if (CollectionUtils.isNotEmpty(inspectorOutput.etcKrbConfMessages)) {
            for (MessageWithArgs message : inspectorOutput.etcKrbConfMessages) {
              if (StringUtils.equals(message.messageId, TRUSTED_REALM_MESSAGE_KEY)) {
                krbAction = true;
              } else if (StringUtils.equals(message.messageId,
                TRUSTED_DOMAIN_MAPPING_NOT_FOUND_KEY)) {
                domainRealmAction = true;
              } else if (StringUtils.equals(message.messageId,
                TRUSTED_DOMAIN_REALM_NOT_FOUND_KEY)) {
                BasicCmdAction kerbAction = new BasicCmdAction(I18n.t(message),
                  com.wellerix.cmf.model.Enums.MessageType.WARNING);
                if (!actions.contains(kerbAction)) {
                  actions.add(kerbAction);
                  // If the user had no domain setup, provide a message to let the user know
                  if (CollectionUtils.isEmpty(sourceKerberosInfo.getDomain())) {
                    actions.add(new BasicCmdAction(I18n.t(
                      CmPeerKerberosHelper.I18nKeys.PEER_DOMAIN_REALM_SAFETY_VALVE,
                      ScmParams.KRB_DOMAIN.getDisplayName(),
                      ScmParams.KRB_OTHER_SAFETY_VALVE.getDisplayName()),
                      com.wellerix.cmf.model.Enums.MessageType.WARNING));
                  }
                }
              } else {
                BasicCmdAction kerbAction = new BasicCmdAction(I18n.t(message),
                  com.wellerix.cmf.model.Enums.MessageType.WARNING);
                if (!actions.contains(kerbAction)) {
                  actions.add(kerbAction);
                }
              }
            }
          }
          // KDC connection problems are reported as errors, while krb5 configuration issues are
          // warnings.
          if (CollectionUtils.isNotEmpty(inspectorOutput.kdcConnectionMessages)) {
            for (MessageWithArgs message : inspectorOutput.kdcConnectionMessages) {
              BasicCmdAction kdcAction = new BasicCmdAction(I18n.t(message),
                com.wellerix.cmf.model.Enums.MessageType.ERROR);
              if (!actions.contains(kdcAction)) {
                actions.add(kdcAction);
              }
            }
          }
        }
        if (krbAction || domainRealmAction) {
          // The third argument is true only when the domain mapping is missing and the trusted
          // realm was found.
          actions.addAll(CmPeerKerberosHelper.generateKerberosCheckResult(
            sourceKerberosInfo, ctx, !krbAction && domainRealmAction));
        }
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
      }
    }
    // For a cross-realm peer with no trust problems found, a DFS configuration action is added
    // instead.
    if (sourceKerberosInfo != null && sourceKerberosInfo.isKerberized() && !krbAction
      && !domainRealmAction && !StringUtils.equals(targetRealm,
      sourceKerberosInfo.getKerberosRealm())) {
      actions.addAll(CmPeerKerberosHelper.getDfsConfigAction(sourceKerberosInfo, ctx,
        krbAction || domainRealmAction));
    }
    // Messages recorded by the checks, such as an empty realm or a KDC mismatch, become warnings
    // unless the result is FAILURE.
    if (resultMessage != null) {
      if (WorkOutputType.FAILURE.equals(result)) {
        actions.add(new BasicCmdAction(I18n.t(resultMessage),
          com.wellerix.cmf.model.Enums.MessageType.ERROR));
      } else {
        actions.add(new BasicCmdAction(I18n.t(resultMessage),
          com.wellerix.cmf.model.Enums.MessageType.WARNING));
      }
    }
    if (!actions.isEmpty()) {
      ctx.setResult(CMD_RESULT_KEY,
        CmdResultWithActions.toJson(new CmdResultWithActions(actions)));
    }
  }

  @VisibleForTesting
  List<InspectorOutput> getResultData(CmdWorkCtx ctx) {
    // Returns null when no inspection ran or it has no children, and an empty list when every
    // child failed.
    if (childCmdId != null) {
      DbCommand cmd = ctx.getCmfEM().findCommand(childCmdId);
      if (cmd != null && CollectionUtils.isNotEmpty(cmd.getChildren())) {
        List<InspectorOutput> outputs = Lists.newArrayList();
        for (DbCommand child : cmd.getChildren()) {
          // Failed hosts are skipped, as is any child whose output cannot be deserialized; the
          // error is logged and the rest are kept.
          if (child.isSuccess()) {
            try {
              outputs.add(InspectorSerialization.INSTANCE
                .toInspectorOutput(child.getResultData()));
            } catch (Exception e) {
              LOG.error("Unexpected error deserializing child output: {}",
                e.getMessage(), e);
            }
          }
        }
        return outputs;
      }
    }
    return null;
  }

}
