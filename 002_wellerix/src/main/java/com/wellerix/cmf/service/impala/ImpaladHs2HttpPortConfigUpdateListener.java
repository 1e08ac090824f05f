package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AbstractKeytabResetConfigUpdateListener;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.google.common.collect.ImmutableSet;

/**
 * Resets the keytabs of the Impala daemons when their HiveServer2 HTTP port changes: an enabled
 * port needs an HTTP principal in the keytab (see ImpaladRoleHandler#getPrincipalPrefixes), a
 * disabled one doesn't. Credentials are generated again if the daemons need them.
 */
public class ImpaladHs2HttpPortConfigUpdateListener
    extends AbstractKeytabResetConfigUpdateListener {

  public ImpaladHs2HttpPortConfigUpdateListener(ServiceDataProvider sdp,
      PortNumberParamSpec hs2HttpPortPS) {
    super(sdp.getServiceHandlerRegistry(), hs2HttpPortPS,
        ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD.name()));
  }
}
