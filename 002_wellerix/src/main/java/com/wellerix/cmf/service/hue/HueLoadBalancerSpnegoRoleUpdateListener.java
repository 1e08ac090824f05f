package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.EntityChange;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.RoleTypeUpdateListener;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When a Hue load balancer is added or removed on a Hue service that authenticates through
 * SPNEGO, the Hue roles need new keytabs: their HTTP principals name the load balancer hosts.
 * Clears the keytabs of the service's roles and asks for new credentials.
 */
public class HueLoadBalancerSpnegoRoleUpdateListener extends RoleTypeUpdateListener {

  private static final Logger LOG =
      LoggerFactory.getLogger(HueLoadBalancerSpnegoRoleUpdateListener.class);

  private final ServiceDataProvider sdp;

  public HueLoadBalancerSpnegoRoleUpdateListener(ServiceDataProvider sdp) {
    super(HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name());
    this.sdp = sdp;
  }

  @Override
  protected void onRoleTypeUpdate(CmfEntityManager cmfEM, RoleChange roleChange) {
    // Only adding or removing a load balancer changes the set of principals.
    if (roleChange.getChangeType() == EntityChange.ChangeType.UPDATE) {
      return;
    }
    DbService hue = roleChange.getService();
    if (!BaseHueRoleHandler.isSpnegoEnabled(hue)) {
      return;
    }
    for (DbRole role : hue.getRoles()) {
      role.setMergedKeytab(null);
    }
    regenerateCredentials(cmfEM);
  }

  @VisibleForTesting
  void regenerateCredentials(CmfEntityManager cmfEM) {
    DbCommand cmd = CommandHelpers.executeGlobalCommandIfAvailable("GenerateCredentials",
        Lists.<String>newArrayList(), cmfEM, sdp.getServiceHandlerRegistry());
    if (cmd != null) {
      LOG.info("Generating credentials (command {}) after a Hue load balancer was added or "
          + "removed", cmd.getId());
    }
  }
}
