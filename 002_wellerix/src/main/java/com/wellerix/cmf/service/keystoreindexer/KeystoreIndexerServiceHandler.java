/*
 * Builds the handler for the KS_INDEXER service type, which has a single HBASE_INDEXER role, the
 * generic start, stop, restart and decommissioned-host start commands, validators and service
 * params, with some commands and validators added only when the service release supports them.
 * TYPE is the factory that creates one handler per release. The credential and authentication
 * checks read the service's config map. Credentials are needed when the linked HBase or Solr
 * service requires authentication. The indexer itself counts as authenticated only on CDH 5.4 or
 * later with its secure authentication param set to kerberos. A config parse failure is answered
 * with false.
 */
package com.wellerix.cmf.service.keystoreindexer;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.Authentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keystore Indexer service handler. Keystore indexer has one role: HBase indexer
 * that consumes HBase replication events and indexes them in Solr.
 */
public class KeystoreIndexerServiceHandler extends AbstractServiceHandler {

  /**
   * Role types of this service; each constant's name() is the role type string, as used when
   * scoping listeners to a role.
   */
  public static enum RoleNames implements ConfigLocator.HasConfigLocator {
    HBASE_INDEXER;

    @Override
    public ConfigLocator getConfigLocator() {
      // The locator is keyed by the service type plus the constant's name, e.g. KS_INDEXER with
      // HBASE_INDEXER.
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  public static final String SERVICE_TYPE = "KS_INDEXER";
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID = "message.keystore_indexer.desc";

  private final HBaseIndexerRoleHandler hbaseIndexerRoleHandler;
  private final ImmutableMap<String, RoleHandler> roleHandlers;

  public KeystoreIndexerServiceHandler(ServiceDataProvider serviceDataProvider,
      Release serviceVersion) {
    super(serviceDataProvider, serviceVersion, SERVICE_TYPE,
        SERVICE_DESCRIPTION_RESOURCE_ID);

    hbaseIndexerRoleHandler = new HBaseIndexerRoleHandler(this,
        serviceDataProvider);
    // Built once from the single role handler; getRoleHandlerMap hands back this same map on every
    // call.
    roleHandlers = HandlerUtil.makeRoleHandlerMap(hbaseIndexerRoleHandler);
    addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this,
            serviceDataProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(
            this, serviceDataProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this,
            serviceDataProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(
            this, serviceDataProvider));

    // The Sentry migration command exists only for releases that support the SENTRY_SERVICE param,
    // so older releases never offer it.
    if (KeystoreIndexerParams.SENTRY_SERVICE
        .supportsVersion(serviceVersion)) {
      addServiceCommands(
          new HbaseIndexerMigrateToSentryCommand(serviceDataProvider));
    }
    // Runs only after the role handler map and every command above are in place.
    initialize();
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The add calls below need the list returned by the superclass to be mutable.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new HBaseEnableIndexingValidator());

    // The Sentry validator is gated on release support for the policy-file param, independently of
    // the Sentry command gate in the constructor.
    if (KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED
        .supportsVersion(getVersion())) {
      validators.add(new KeystoreIndexerSentryValidator());
    }
    return validators;
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Guava's union is a read-only view of both sets; a spec present in both appears once.
    return Sets.<ParamSpec<?>> union(KeystoreIndexerParams.SERVICE_PARAMS,
        proposed);
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  public List<String> getRequiredParcelTags() {
    return ImmutableList.of("cdh", "solr");
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of("solr-plugin");
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    ServiceDataProvider sdp = getServiceDataProvider();
    try {
      // A null result skips the HBase check and falls through to Solr. The cast below assumes the
      // registry maps an HBase service to an HbaseServiceHandler.
      DbService hbase = KeystoreIndexerParams.HBASE.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion());
      if (hbase != null) {
        HbaseServiceHandler hbaseSH = (HbaseServiceHandler) sdp
            .getServiceHandlerRegistry().get(hbase);
        // HBase needing authentication is enough on its own, so Solr is not consulted.
        if (hbaseSH.requiresAuthentication(hbase)) {
          return true;
        }
      }

      DbService solr = KeystoreIndexerParams.SOLR.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion());
      // Reached only when HBase did not require authentication; with no Solr service linked there
      // is nothing left to check.
      if (solr == null) {
        return false;
      }

      SolrServiceHandler solrSH = (SolrServiceHandler) sdp
          .getServiceHandlerRegistry().get(solr);
      return solrSH.requiresAuthentication(solr);
    } catch (ParamParseException e) {
      return false;
    }
  }

  /**
   * Anonymous service type whose factory method builds a fresh handler for the given release on
   * each call.
   */
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, null) {

    @Override
    public ServiceHandler createHandlerImpl(Release release,
        ServiceDataProvider sdp) {
      return new KeystoreIndexerServiceHandler(sdp, release);
    }
  };

  @Override
  public String getPrimaryComponentName() {
    return "hbase-solr";
  }

  @Override
  public StringParamSpec getProcessUserParamSpec() {
    return null;
  }

  @Override
  public StringParamSpec getProcessGroupParamSpec() {
    return null;
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "ks_indexer_env_safety_valve";
  }

  @Override
  public Map<ParamSpec, String> getConfigChangesForKerberos(DbService service) {
    // HBase indexer doesn't accept kerberos before CDH5.4
    if (getVersion().lessThan(CdhReleases.CDH5_4_0)) {
      // On releases before 5.4, e.g. 5.3, enabling Kerberos changes no indexer config at all.
      return ImmutableMap.of();
    }
    // From 5.4 on, enabling Kerberos sets only the secure authentication param, to "kerberos".
    return ImmutableMap.<ParamSpec, String> of(
        KeystoreIndexerParams.HBASE_INDEXER_SECURE_AUTHENTICATION, "kerberos");
  }

  public boolean requiresAuthentication(DbService service) {
    // HBase indexer doesn't accept kerberos before CDH5.4
    if (getVersion().lessThan(CdhReleases.CDH5_4_0)) {
      return false;
    }

    try {
      // The enum name is the receiver of equals, so a null extracted value yields false rather
      // than an exception.
      return Authentication.AUTHENTICATION_TYPES.kerberos.name().equals(
          KeystoreIndexerParams.HBASE_INDEXER_SECURE_AUTHENTICATION
              .extractFromStringMap(service.getServiceConfigsMap(),
                  service.getServiceVersion()));
    } catch (ParamParseException e) {
      // An unparsable authentication value counts as not authenticated.
      return false;
    }
  }
}
