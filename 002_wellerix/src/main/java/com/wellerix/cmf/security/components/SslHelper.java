/*
 * Builds client-side trust material, an array of trust managers and an Apache HTTP
 * SSLSocketFactory, from three stored settings: truststore path, password and keystore type. The
 * constructor registers a config listener that rebuilds both objects when any of those settings
 * change, then builds them once inside a read-only database task. Both paths go through the
 * synchronized updateSslObjects, which writes the two fields that the synchronized getters read. A
 * separate accept-all-certificates object is also exposed, with a check based on the running
 * release and a tracked environment setting.
 */
package com.wellerix.cmf.security.components;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;
import com.wellerix.enterprise.ssl.FileBasedKeyStoresFactory;
import com.wellerix.enterprise.ssl.SSLFactory;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class loads a truststore and 
 * configures an SSLSocketFactory that can be used to connect to ssl server peers
 *
 */
@Component("sslHelper") 
public class SslHelper {
  
  public static final String BEAN_NAME = "sslHelper"; 
  private static Logger LOG = LoggerFactory.getLogger(SslHelper.class);

  private final OperationsManager om;
  private final AcceptAllCertificates acceptAllCertificates;
  /**
   * Both this and trustManagers are null when no path is configured or loading failed, so callers
   * must handle null.
   */
  private SSLSocketFactory sslSocketFactory;
  private TrustManager[] trustManagers;
  /**
   * Read only by useAcceptAllCertificatesOnPeer to get the tracked environment setting.
   */
  @SuppressWarnings("deprecation")
  private ScmParamTrackerStore scmParamTrackerStore;

  @Autowired
  @SuppressWarnings("deprecation")
  public SslHelper(OperationsManager om, final DatabaseExecutor de,
      ScmParamTrackerStore scmParamTrackerStore) {
    this.scmParamTrackerStore = scmParamTrackerStore;
    this.om = om;
    // A failure here aborts bean construction by rethrowing as an unchecked exception.
    try {
      acceptAllCertificates = new AcceptAllCertificates();
    } catch (Exception e) {
      LOG.error("Failed to create accept all certificates configurator", e);
      throw new RuntimeException(e);
    }
    
    // Registered before the initial load below, so later changes to the three settings rebuild the
    // objects from the values then stored.
    this.om.addConfigUpdateListener(new ConfigUpdateListener() {
      @Override
      public void onConfigUpdate(CmfEntityManager cmfEM,
          Multimap<ParamSpec<?>, ConfigChange> params) {
        // Changes to any other setting are ignored; when one of the three changes, all three are
        // reread because the factory needs the full set.
        if (params.keySet().contains(ScmParams.TRUSTSTORE_PASSWORD)
            || params.keySet().contains(ScmParams.TRUSTSTORE_PATH)
            || params.keySet().contains(ScmParams.KEYSTORE_TYPE)) {

          LOG.debug("Reload SSL trust store due to path/pwd/type change.");
          // Get CM's ssl param values
          DbConfigContainerConfigProvider provider = cmfEM
              .getScmConfigProvider();
          String path = ScmHandler.getScmConfigValue(
              ScmParams.TRUSTSTORE_PATH, provider);
          String pwd = ScmHandler.getScmConfigValue(
              ScmParams.TRUSTSTORE_PASSWORD, provider);
          String type = ScmHandler.getScmConfigValue(
              ScmParams.KEYSTORE_TYPE, provider).getString();
          updateSslObjects(path, pwd, type);
        }
      }
    });
    
    // Create for the first time during construction using CM's ssl param values
    de.execReadonlyTaskNE(new DatabaseTask<Void>() {
      @Override
      public Void run(CmfEntityManager cmfEntityMgr) {
        DbConfigContainerConfigProvider provider = cmfEntityMgr
            .getScmConfigProvider();
        String path = ScmHandler.getScmConfigValue(
            ScmParams.TRUSTSTORE_PATH, provider);
        String pwd = ScmHandler.getScmConfigValue(
            ScmParams.TRUSTSTORE_PASSWORD, provider);
        String type = ScmHandler.getScmConfigValue(
            ScmParams.KEYSTORE_TYPE, provider).getString();

        // Initial build, run on the entity manager given to the read-only task; the task returns
        // null because its type is Void.
        updateSslObjects(path, pwd, type);
        return null;
      }
    });
    
  }
  
  /**
   * Loads a trust store from the given path
   * and prepares an SSLSocketFactory that uses that trust store to facilitate
   * client connections to peers. Clients should use the SSL settings of this
   * class to properly validate SSL certificates of ssl server peers.
   * 
   * @param path, path to trust store
   * @param pwd, password of trust store
   * @param type, type of trust store
   */
  private synchronized void updateSslObjects(String path, String pwd, String type) {
    // A null or empty path disables SSL support by clearing both objects instead of keeping
    // earlier ones.
    if (path == null || path.isEmpty()) {
        sslSocketFactory = null;
        trustManagers = null;
    } else {
      // The property names are resolved for CLIENT mode so that they match the keys the factory
      // reads when it is initialised in CLIENT mode below.
      try {
        // read truststore properties from CM and create ssl socket factory
        String locKey = FileBasedKeyStoresFactory.resolvePropertyName(
            SSLFactory.Mode.CLIENT,
            "com.wellerix.enterprise.ssl.{0}.truststore.location");
        String pwdKey = FileBasedKeyStoresFactory.resolvePropertyName(
            SSLFactory.Mode.CLIENT,
            "com.wellerix.enterprise.ssl.{0}.truststore.password");
        String typeKey = FileBasedKeyStoresFactory.resolvePropertyName(
            SSLFactory.Mode.CLIENT,
            "com.wellerix.enterprise.ssl.{0}.truststore.type");
        
        // Guava's ImmutableMap.of rejects null values, so a null password or type throws here and
        // ends in the catch block, which clears both objects.
        MapConfiguration mapConf = new MapConfiguration(ImmutableMap.of(
            locKey, path, pwdKey, pwd, typeKey, type));

        FileBasedKeyStoresFactory keyStoresFactory = new FileBasedKeyStoresFactory();
        keyStoresFactory.setConf(mapConf);
        // Must follow setConf, since initialisation reads the truststore settings from that
        // configuration.
        keyStoresFactory.init(SSLFactory.Mode.CLIENT);
        trustManagers = keyStoresFactory.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null random source lets
        // the JDK pick its default.
        sslContext.init(null, trustManagers, null);
        sslSocketFactory = new SSLSocketFactory(sslContext);
            
      } catch (Exception e) {
        // Only the message is logged, and the objects from any earlier successful load are
        // discarded rather than kept.
        LOG.info("Failed to load SSL trust store and create ssl socket: " +
            e.getMessage());

        sslSocketFactory = null;
        trustManagers = null;
      }
    }
  }
  
  /**
   * Synchronized with updateSslObjects so a reader never sees a factory and trust managers from
   * different loads.
   */
  public synchronized SSLSocketFactory getSslSocketFactory() {
    return this.sslSocketFactory;
  }
  
  public synchronized TrustManager[] getTrustManagers() {
    return this.trustManagers;
  }
  
  public AcceptAllCertificates getAcceptAllCertificates() {
    return this.acceptAllCertificates;
  }

  @SuppressWarnings("deprecation")
  public boolean useAcceptAllCertificatesOnPeer() {
    // True only when both hold: the running release is older than the one built below, and the
    // tracked environment setting is the public-cloud enum constant, compared by identity.
    boolean ret = false;
    Release cm = VersionData.getRelease();
    if (cm.lessThan(Release.of("CM", 7L, 5L, 0L)) && 
        scmParamTrackerStore.get(ScmParams.CDP_ENV) == ScmParams.CdpEnv.PUBLIC_CLOUD) {
      ret = true;
    }
    
    return ret;
  }
}
