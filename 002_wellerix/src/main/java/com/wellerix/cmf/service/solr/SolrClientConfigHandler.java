/*
 * Supplies the Solr gateway's client-configuration settings to the shared
 * AbstractClientConfigHandler logic: one fixed metadata object, the owning service handler and
 * that handler's gateway role handler. Client configuration can always be created.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;

/**
 * Client configuration for Solr: the gateway's solr-conf directory (solr-env.sh and logging),
 * linked at /etc/solr/conf.
 */
public class SolrClientConfigHandler extends AbstractClientConfigHandler {

  /**
   * Double-brace initialization: an anonymous subclass whose instance block sets the fields once,
   * with root directory and priority taken from SolrParams.
   */
  private static final ClientConfigMetadata CCM = new ClientConfigMetadata() {{
    srcName = "solr-conf";
    altName = "solr-conf";
    altLink = "/etc/solr/conf";
    rootDir = SolrParams.SOLR_CLIENT_CONFIG_ROOT;
    priority = SolrParams.SOLR_CLIENT_CONFIG_PRIORITY;
  }};

  private final SolrServiceHandler sh;

  public SolrClientConfigHandler(SolrServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em, DbService service) {
    // solr-env.sh and the logging files need nothing beyond the service's own configuration.
    return true;
  }

  /**
   * Every service and role gets the same shared instance; the arguments are ignored.
   */
  @Override
  public ClientConfigMetadata getClientConfigMetadata(DbService service, DbRole role) {
    return CCM;
  }

  @Override
  protected ServiceHandler getServiceHandler() {
    return sh;
  }

  @Override
  protected RoleHandler getGatewayRoleHandler() {
    return sh.getGatewayRoleHandler();
  }
}
