/*
 * Builds TLS and proxy settings for an asynchronous HTTP client from the SCM configuration. The
 * entity-manager overload of getCustomSslContext reads the truststore path and password, the
 * string overload turns them into a TLS context, and wrapSslContext adapts that context for Netty;
 * getProxyServer reads the proxy settings through getScmConfig. A null result means the setting is
 * absent or could not be used.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.ssl.DefaultFallbackX509TrustManager;

import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.asynchttpclient.Dsl;
import org.asynchttpclient.Realm;
import org.asynchttpclient.proxy.ProxyServer;
import org.asynchttpclient.proxy.ProxyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for Asynchronous HTTP client
 * Contains code blocks that help configure Asynchronous Http Client w/ SSL and Proxy configs retrieved from the SCM config
 */
public class ArtifactDownloaderHelper {

  private static Logger LOG =
      LoggerFactory.getLogger(ArtifactDownloaderHelper.class);

  public JdkSslContext wrapSslContext(SSLContext context) {
    // Client mode, no application protocol negotiation, no client authentication and no STARTTLS;
    // the null cipher list and null protocol array leave Netty's defaults in place.
    return new JdkSslContext(context, true, null, IdentityCipherSuiteFilter.INSTANCE, ApplicationProtocolConfig.DISABLED, ClientAuth.NONE, null, false);
  }

  public JdkSslContext getCustomSslContext(CmfEntityManager cmfEM) {
    String trustPath = null;
    String trustPassword = null;
    // Set only when this method begins the transaction itself, so the finally block closes only
    // what it opened, even if a config lookup throws.
    boolean closeCmfEm = false;

    try {
      if (!cmfEM.isOpen()) {
        cmfEM.beginForRollbackAndReadonly();
        closeCmfEm = true;
      }
      DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
      trustPath = ScmHandler.getScmConfigValue(ScmParams.TRUSTSTORE_PATH, provider);
      trustPassword = ScmHandler.getScmConfigValue(ScmParams.TRUSTSTORE_PASSWORD, provider);
    } finally {
      if(closeCmfEm)
        cmfEM.close();
    }

    return getCustomSslContext(trustPath, trustPassword);

  }

  public JdkSslContext getCustomSslContext(String trustPath, String trustPassword) {
    // Both values must be non-null and non-empty, otherwise null is returned and no trust manager
    // is built.
    if(trustPath != null && trustPath.length()!=0 && trustPassword != null && trustPassword.length()!=0) {
      try {
        DefaultFallbackX509TrustManager manager = new DefaultFallbackX509TrustManager(trustPath, trustPassword);
        SSLContext customContext = SSLContext.getInstance("TLS");
        if (customContext != null) {
          customContext.init(null, new TrustManager[]{manager}, null);
        } else {
          return null;
        }
        return wrapSslContext(customContext);
      } catch (Exception e) {
        LOG.warn("Error creating custom SSL Context for the configured trustStore. Using default Trust Store location");
        return null;
      }
    } else {
      return null;
    }
  }

  public ProxyServer getProxyServer(CmfEntityManager em) {
    String proxyServer = getScmConfig(ScmParams.PROXY_SERVER, em);
    Long proxyPort = getScmConfig(ScmParams.PROXY_PORT, em);
    // Unlike getCustomSslContext(CmfEntityManager), no transaction is begun here. A proxy is built
    // only when both server and port are set.
    if (proxyServer == null || proxyPort == null) {
      return null;
    } else {
      ScmParams.ParcelProxyProtocol proxyProtocol = getScmConfig(ScmParams.PROXY_PROTOCOL, em);
      // The configured protocol's enum name must match a ProxyType constant, or valueOf throws
      // IllegalArgumentException.
      ProxyType ahcProxyProtocol = ProxyType.valueOf(proxyProtocol.name());
      String proxyUser = getScmConfig(ScmParams.PROXY_USER, em);
      String proxyPassword = getScmConfig(ScmParams.PROXY_PASSWORD, em);
      Realm realm = Dsl.basicAuthRealm(proxyUser, proxyPassword).build();
      // The single configured port is passed as both the plain and the secured port.
      return new ProxyServer(proxyServer, proxyPort.intValue(), proxyPort.intValue(), realm, null, ahcProxyProtocol);
    }
  }

  public <T> T getScmConfig(ParamSpec<T> ps, CmfEntityManager em) {
    return ScmHandler.getScmConfigValue(ps, em.getScmConfigProvider());
  }
}
