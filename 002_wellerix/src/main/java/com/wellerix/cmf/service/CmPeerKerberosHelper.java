/*
 * Builds the list of steps a user is shown for trusting a peer's Kerberos realm, given that peer's
 * ApiKerberosInfo. generateKerberosCheckResult is the entry point. It first collects
 * per-HDFS-service trusted-realm changes from getDfsConfigAction. It then adds cluster-level
 * trusted-realm and domain_realm checks from getCMConfigAction, which produces something only when
 * ScmParams.KRB_MANAGE_KRB5_CONF is true. Finally it places a krb5.conf step from getKrbConfAction
 * between stop, optional deploy and start messages. Config changes come back as ConfigCmdAction
 * objects and advice as BasicCmdAction messages; nothing here applies them.
 */
package com.wellerix.cmf.service;

import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.cmf.command.flow.BasicCmdAction;
import com.wellerix.cmf.command.flow.CmdAction;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ConfigCmdAction;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.model.Enums.MessageType;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.KerberosDomainRealmEvaluationPredicate;
import com.wellerix.cmf.service.config.KerberosDomainRealmEvaluator;
import com.wellerix.cmf.service.config.KerberosRealmsEvaluator;
import com.wellerix.cmf.service.config.KerberosTrustedRealms;
import com.wellerix.cmf.service.config.KrbConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.python.google.common.collect.Lists;
import org.python.google.common.collect.Maps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmPeerKerberosHelper {
  private static final Logger LOG = LoggerFactory.getLogger(CmPeerKerberosHelper.class);
  /**
   * Prepended to each generated krb5.conf snippet so that the section text starts on its own line
   * inside the message.
   */
  private final static String NEW_LINE_SEP = "\n";

  /**
   * Message keys under message.command.cmPeerTest.label.; the second value is how many arguments
   * the message takes. For example, KRB_CONF takes the realms text and the domain_realm text built
   * in getKrbConfAction.
   */
  @VisibleForTesting
  public enum I18nKeys implements I18nKey {
    STOP_MESSAGE("stopMessage", 0),
    DEPLOY_KRB_MESSAGE("deployKrbMessage", 0),
    DEPLOY_MESSAGE("deployMessage", 0),
    RE_DEPLOY_MESSAGE("redeployMessage", 0),
    START_MESSAGE("startMessage", 0),
    KRB_CONF("krbConf", 2),
    KRB_CONF_DOMAIN_REALM("krbConfDomainRealm", 1),
    DOMAIN_REALM_SAFETY_VALVE("domainRealmSafetyValve", 2),
    PEER_DOMAIN_REALM_SAFETY_VALVE("peerDomainRealmSafetyValve", 2);

    private I18nKeys(String suffix, int argc) {
      this.suffix = suffix;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return "message.command.cmPeerTest.label." + suffix;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }

    private final String suffix;
    private final int argc;
  }

  /**
   * Conditions on dependent cluster
   * 1. Trusted Realms parameter
   * 2. Domain_Realm
   * 3. DFS Trusted Realms
   */
  public static List<CmdAction> generateKerberosCheckResult(
      ApiKerberosInfo kerberosInfo, CmdWorkCtx ctx, boolean onlyDomainAction) {
    List<CmdAction> actions = Lists.newArrayList();

    // Passing true stops getDfsConfigAction from appending its own redeploy message, because this
    // method adds a deploy step of its own later.
    List<CmdAction> dfsConfigActions = getDfsConfigAction(kerberosInfo, ctx, true);
    // Remembered so that the deploy step is added only when at least one HDFS service's trusted
    // realms will change.
    boolean dfsActions = false;
    if (dfsConfigActions != null && dfsConfigActions.size() > 0) {
      dfsActions = true;
      actions.addAll(dfsConfigActions);
    }

    List<CmdAction> cmConfigActions = getCMConfigAction(kerberosInfo, ctx);
    if (cmConfigActions != null) {
      actions.addAll(cmConfigActions);
    }

    // The order forms the sequence stop, update krb5.conf, optional deploy, start, so the stop
    // message must come before the krb5.conf step and start must be added last.
    actions.add(new BasicCmdAction(I18n.t(I18nKeys.STOP_MESSAGE), MessageType.ACTION));
    actions.add(getKrbConfAction(kerberosInfo, ctx, onlyDomainAction));
    // If there's DFS updates, re-deploy configs.
    if (dfsActions) {
      actions.add(new BasicCmdAction(I18n.t(I18nKeys.DEPLOY_MESSAGE), MessageType.ACTION));
    }
    actions.add(new BasicCmdAction(I18n.t(I18nKeys.START_MESSAGE), MessageType.ACTION));
    return actions;
  }

  /**
   * Picks one of three messages: a redeploy hint when krb5.conf is managed, the domain_realm
   * section alone, or both the realms and domain_realm sections. A null manageKrb setting is
   * treated as not managed.
   */
  @VisibleForTesting
  static CmdAction getKrbConfAction(ApiKerberosInfo kerberosInfo, CmdWorkCtx ctx, boolean onlyDomainAction) {
    // If SCM manages the krb5.conf, instead of generating the message to put into krb5.conf,
    // We just redeploy the client config, which will update the krb5.conf as well.
    Boolean manageKrb = ScmHandler.getScmConfigValue(ScmParams.KRB_MANAGE_KRB5_CONF, ctx.getCmfEM().getScmConfigProvider());
    if (manageKrb != null && manageKrb) {
      return new BasicCmdAction(I18n.t(I18nKeys.DEPLOY_KRB_MESSAGE), MessageType.ACTION);
    }

    // Only the domain_realm section is needed.
    if (onlyDomainAction) {
      return new BasicCmdAction(I18n.t(
          I18nKeys.KRB_CONF_DOMAIN_REALM,
          generateKrbDomainMessage(kerberosInfo)), MessageType.ACTION);
    }
    return new BasicCmdAction(I18n.t(
        I18nKeys.KRB_CONF,
        generateKrbRealmMessage(kerberosInfo),
        generateKrbDomainMessage(kerberosInfo)), MessageType.ACTION);
  }

  /**
   * Renders the peer's realm, KDC host, admin host and domain as text for the section named by
   * Sections.REALMS, using KerberosRealmsEvaluator and KrbConfigFileGenerator. The builder starts
   * with a newline, so the snippet begins on a fresh line.
   */
  private static String generateKrbRealmMessage(ApiKerberosInfo kerberosInfo) {
    StringBuilder builder = new StringBuilder();
    builder.append(NEW_LINE_SEP);
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    KerberosRealmsEvaluator.addRealm(kerberosInfo.getKerberosRealm(),
        kerberosInfo.getKdcHost(), kerberosInfo.getAdminHost(), kerberosInfo.getDomain(), evaluatedConfigs, null);
    KrbConfigFileGenerator.extractConfig(ClusterConfigFileDefinitions.Sections.REALMS.getSectionName(), evaluatedConfigs, false, builder);
    return builder.toString();
  }

  /**
   * Works like generateKrbRealmMessage but for the DOMAIN_REALM section, mapping the peer's domain
   * to its realm.
   */
  private static String generateKrbDomainMessage(ApiKerberosInfo kerberosInfo) {
    StringBuilder builder = new StringBuilder();
    builder.append(NEW_LINE_SEP);
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    KerberosDomainRealmEvaluator.addRealm(kerberosInfo.getDomain(),
        kerberosInfo.getKerberosRealm(), evaluatedConfigs);
    KrbConfigFileGenerator.extractConfig(ClusterConfigFileDefinitions.Sections.DOMAIN_REALM.getSectionName(), evaluatedConfigs, false, builder);
    return builder.toString();
  }

  /**
   * Scans every cluster's HDFS services and returns one SERVICE-scope ConfigCmdAction for each
   * service whose trusted-realms list lacks the peer's realm. The result is empty, never null,
   * when the peer is absent, not kerberized, or needs no change. When krbConfAction is false and
   * there are changes, a redeploy message is appended last.
   */
  public static List<CmdAction> getDfsConfigAction(
      ApiKerberosInfo kerberosInfo, CmdWorkCtx ctx, boolean krbConfAction) {
    List<CmdAction> configActions = Lists.newArrayList();
    if (kerberosInfo == null || !kerberosInfo.isKerberized()) {
      // If source cluster is not kerberized, then nothing needs change.
      return configActions;
    }
    List<DbCluster> clusters = ctx.getCmfEM().findAllClusters();
    if (clusters != null) {
      for (DbCluster c : clusters) {
        List<DbService> dfsServices = ClusterUtils.listDfsServices(ctx.getCmfEM(), c.getName(),
            ctx.getServiceDataProvider().getServiceHandlerRegistry());
        if (dfsServices != null) {
          for (DbService dfs : dfsServices) {
            try {
              List<String> dfsTrustedRealms = HdfsParams.TRUSTED_REALMS.extract(dfs);
              // contains uses exact string equality, so a realm that differs only in case counts
              // as missing and gets added.
              if (dfsTrustedRealms != null && dfsTrustedRealms.contains(kerberosInfo.getKerberosRealm())) {
                LOG.info("Dfs {} already contains source realm {}", dfs.getName(), kerberosInfo.getKerberosRealm());
                continue;
              }
              // Example: an existing list [A.COM] with source realm B.COM yields [A.COM, B.COM].
              // Existing entries keep their order, and a null list becomes just [B.COM].
              List<String> newTrustedRealms = Lists.newArrayList();
              if (dfsTrustedRealms != null) {
                newTrustedRealms.addAll(dfsTrustedRealms);
              }
              newTrustedRealms.add(kerberosInfo.getKerberosRealm());
              // The service's numeric id is turned into a string to target the action, and the
              // list is written in the parameter's config-file form.
              configActions.add(new ConfigCmdAction(ConfigScope.SERVICE, dfs.getId() + "",
                  HdfsParams.TRUSTED_REALMS.getTemplateName(),
                  HdfsParams.TRUSTED_REALMS.toConfigFileString(newTrustedRealms),
                  null));
            } catch (ParamParseException e) {
              // A parse failure on one service is logged and that service gets no action; the loop
              // goes on with the remaining services.
              LOG.error(e.getMessage(), e);
            }
          }
        }
      }
    }
    if (!configActions.isEmpty() && !krbConfAction) {
      configActions.add(new BasicCmdAction(I18n.t(I18nKeys.RE_DEPLOY_MESSAGE), MessageType.ACTION));
    }
    return configActions;
  }

  /**
   * When krb5.conf is managed, this may return one CLUSTER-scope action that rewrites the
   * trusted-realms JSON, plus a WARNING if the domain_realm predicate fails. When krb5.conf is not
   * managed, it returns an empty list.
   */
  @VisibleForTesting
  static List<CmdAction> getCMConfigAction(ApiKerberosInfo kerberosInfo, CmdWorkCtx ctx) {
    List<CmdAction> actions = Lists.newArrayList();

    Boolean manageKrb = ScmHandler.getScmConfigValue(ScmParams.KRB_MANAGE_KRB5_CONF, ctx.getCmfEM().getScmConfigProvider());
    if (manageKrb != null && manageKrb) {
      // First check trusted realm
      String trustedRealmStr = ScmHandler.getScmConfigValue(ScmParams.KERBEROS_TRUSTED_REALMS,
          ctx.getCmfEM().getScmConfigProvider());
      // The stored JSON is parsed and keyed by realm below; if two entries share a realm, the
      // later one wins in the map.
      List<KerberosTrustedRealms> trustedRealms = KerberosTrustedRealms.fromJson(trustedRealmStr);
      // This candidate entry for the peer stores its domain in comma-delimited form, which is what
      // getDomain is compared against later.
      KerberosTrustedRealms newRealm = new KerberosTrustedRealms(kerberosInfo.getKerberosRealm(),
          kerberosInfo.getKdcHost(), kerberosInfo.getAdminHost(), KerberosTrustedRealms.toCommaDelimited(kerberosInfo.getDomain()));

      Map<String, KerberosTrustedRealms> trustedRealmsMap = Maps.newHashMap();

      if (trustedRealms != null) {
        for (KerberosTrustedRealms kerberosTrustedRealms : trustedRealms) {
          trustedRealmsMap.put(kerberosTrustedRealms.getRealm(), kerberosTrustedRealms);
        }
      }

      // For a realm not yet listed, the peer's entry is appended after all existing entries, and
      // the whole list is written back as JSON.
      if (trustedRealms == null || !trustedRealmsMap.containsKey(newRealm.getRealm())) {
        // if not, add this to the existing realm list
        List<KerberosTrustedRealms> newTrustedRealms = Lists.newArrayList();
        if (trustedRealms != null) {
          newTrustedRealms.addAll(trustedRealms);
        }
        newTrustedRealms.add(newRealm);
        actions.add(new ConfigCmdAction(ConfigScope.CLUSTER, null,
            ScmParams.KERBEROS_TRUSTED_REALMS.getTemplateName(), KerberosTrustedRealms.toJson(newTrustedRealms), null));
      } else if (trustedRealmsMap.containsKey(newRealm.getRealm())) {
        // if this is the case, we need to update the existing entry if there's some new changes.
        // e.g. add domain.
        KerberosTrustedRealms kerberosTrustedRealms = trustedRealmsMap.get(newRealm.getRealm());

        // An existing realm is replaced only when it has no domain and the peer supplies one. Any
        // other difference, such as a changed KDC host, produces no action.
        if (StringUtils.isEmpty(kerberosTrustedRealms.getDomain()) && !StringUtils.isEmpty(newRealm.getDomain())) {
          List<KerberosTrustedRealms> newTrustedRealms = Lists.newArrayList();
          newTrustedRealms.addAll(trustedRealms);
          // remove drops the first entry equal to the old one, and the replacement goes at the end
          // of the list rather than in the old position.
          newTrustedRealms.remove(kerberosTrustedRealms);
          newTrustedRealms.add(newRealm);
          actions.add(new ConfigCmdAction(ConfigScope.CLUSTER, null,
              ScmParams.KERBEROS_TRUSTED_REALMS.getTemplateName(), KerberosTrustedRealms.toJson(newTrustedRealms), null));
        }
      }

      // second, try evaluating domain_realm;
      try {
        // Checks the domain_realm section held in the KRB_OTHER_SAFETY_VALVE setting. If the
        // condition is false, a WARNING is added whose arguments are the display names of
        // KRB_DOMAIN and that safety valve.
        KerberosDomainRealmEvaluationPredicate evaluationPredicate =
            new KerberosDomainRealmEvaluationPredicate(
                ScmParams.KRB_OTHER_SAFETY_VALVE,
                ClusterConfigFileDefinitions.Sections.DOMAIN_REALM.getSectionName());
        if (!evaluationPredicate.checkCondition(ConfigEvaluationContext.of(ctx.getServiceDataProvider()))) {
          actions.add(new BasicCmdAction(I18n.t(I18nKeys.DOMAIN_REALM_SAFETY_VALVE,
              ScmParams.KRB_DOMAIN.getDisplayName(), ScmParams.KRB_OTHER_SAFETY_VALVE.getDisplayName()), MessageType.WARNING));
        }
      } catch (Exception e) {
        // A failure here is logged and only the warning is lost; the trusted-realm actions
        // collected above are still returned.
        LOG.error("Unable to evaluate whether domain_realm section should be generated", e);
      }
      return actions;
    }
    return actions;
  }
}
