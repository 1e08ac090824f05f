/*
 * A batch of updates is scanned only for AGENT_CONFIG_FILE changes. The first change of the
 * listener's role type whose new text needs credentials starts the global GenerateCredentials
 * command and ends the scan. The Solr check reads the SOLR dependency from the Flume service's
 * configs and asks its handler.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates credentials when the configuration file of a Flume agent (of a role or its role
 * config group) starts to need them: it names $KERBEROS_PRINCIPAL, or it has a Solr sink while
 * the Solr service of Flume uses Kerberos.
 */
public class FlumeSecurityConfigUpdateListener implements ConfigUpdateListener {

  private static final Logger LOG =
      LoggerFactory.getLogger(FlumeSecurityConfigUpdateListener.class);

  /**
   * Matched as a plain substring, so it counts wherever it appears in the text.
   */
  private static final String KERBEROS_PRINCIPAL = "$KERBEROS_PRINCIPAL";

  private final ServiceDataProvider sdp;
  /**
   * Compared with equals against the type of the role or of the group, so it must not be null.
   */
  private final String roleType;

  public FlumeSecurityConfigUpdateListener(ServiceDataProvider sdp, String roleType) {
    this.sdp = sdp;
    this.roleType = roleType;
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
      Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    for (ConfigChange change : configChanges.get(FlumeParams.AGENT_CONFIG_FILE)) {
      if (isOfRoleType(change) && needsCredentials(change)) {
        DbCommand cmd = CommandHelpers.executeGlobalCommandIfAvailable("GenerateCredentials",
            Lists.<String>newArrayList(), cmfEM, sdp.getServiceHandlerRegistry());
        // A null result is only left unlogged; the scan still ends below.
        if (cmd != null) {
          LOG.info("Generating credentials (command {}) due to config update: {}",
              cmd.getId(), FlumeParams.AGENT_CONFIG_FILE.getTemplateName());
        }
        // One command covers every change of the batch.
        return;
      }
    }
  }

  /**
   * When a role is set, the role's own type decides. The group counts only when no role is set,
   * and a change with neither is skipped.
   */
  private boolean isOfRoleType(ConfigChange change) {
    if (change.getRole() != null) {
      return roleType.equals(change.getRole().getRoleType());
    }
    DbRoleConfigGroup group = change.getRoleConfigGroup();
    return group != null && roleType.equals(group.getRoleType());
  }

  private boolean needsCredentials(ConfigChange change) {
    String conf = change.getNewValue();
    if (conf == null) {
      return false;
    }
    if (conf.contains(KERBEROS_PRINCIPAL)) {
      return true;
    }
    // The && runs the Solr lookup only when the sink type appears in the text.
    return conf.contains(AgentRoleHandler.MORPHLINE_SINK) && isSolrKerberized(change.getService());
  }

  /**
   * A missing service, a missing Solr dependency or a parse failure each gives false. The cast
   * expects the registry to map a Solr service to a SolrServiceHandler.
   */
  private boolean isSolrKerberized(DbService flume) {
    if (flume == null) {
      return false;
    }
    try {
      DbService solr = FlumeParams.SOLR.extractFromStringMap(flume.getServiceConfigsMap(),
          flume.getServiceVersion());
      return solr != null && ((SolrServiceHandler) sdp.getServiceHandlerRegistry().get(solr))
          .requiresAuthentication(solr);
    } catch (ParamParseException e) {
      return false;
    }
  }
}
