package com.wellerix.cmf.security;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.AbstractCommandHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the global commands that run the credential scripts against the KDC. The scripts run
 * one at a time on the command's own daemon thread, with an environment built from the KDC admin
 * credentials and the KDC settings.
 */
public abstract class AbstractCredentialsCommand<A extends CmdArgs>
    extends AbstractCommandHandler<DbNull, A> implements GlobalCommandHandler<A> {

  protected final ExecutorService execService;
  private final KerberosCredentialsReader kerberosCredentialsReader;

  protected AbstractCredentialsCommand(ServiceDataProvider sdp) {
    this(sdp, new KerberosCredentialsReader(sdp));
  }

  protected AbstractCredentialsCommand(ServiceDataProvider sdp,
      KerberosCredentialsReader kerberosCredentialsReader) {
    super(sdp);
    this.kerberosCredentialsReader = kerberosCredentialsReader;
    this.execService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
        .setNameFormat(getClass().getSimpleName() + "-%d").setDaemon(true).build());
  }

  protected SecurityUtils getUtils() {
    return AppContext.getBeanByClass(SecurityUtils.class);
  }

  /**
   * The environment of the credential scripts: the admin credentials, KDC_TYPE and, for Active
   * Directory, the DOMAIN and the LDAPS URL of the server (AD_SERVER).
   */
  protected Map<String, String> setupEnv() throws IOException {
    Map<String, String> env = Maps.newHashMap(kerberosCredentialsReader.readAdminCredentials());
    ScmParamTrackerStore params = sdp.getScmParamTrackerStore();
    String kdcType = params.get(ScmParams.KDC_TYPE);
    env.put("KDC_TYPE", kdcType);
    if (ScmParams.KDC_TYPE_AD.equals(kdcType)) {
      putIfSet(env, "DOMAIN", params.get(ScmParams.AD_KDC_DOMAIN));
      env.put("AD_SERVER", "ldaps://" + params.get(ScmParams.KDC_HOST) + ":"
          + params.get(ScmParams.AD_LDAPS_PORT));
    }
    return env;
  }

  protected static void putIfSet(Map<String, String> env, String key, Object value) {
    if (value != null) {
      env.put(key, value.toString());
    }
  }
}
