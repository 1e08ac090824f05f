/*
 * Checks that generating a Solr server's configuration puts the HTTPS keystore and truststore
 * passwords into a JCEKS credential store inside the generated zip. Before each test, setupTest
 * builds the cluster through CLI commands, and after each test after clears the database. The test
 * adds the SSL and authentication configs inside a transaction and builds the SOLR_SERVER role's
 * zip with prepareConfiguration followed by generateConfiguration. It then unpacks the zip with
 * getFiles and opens the store with the role's JCEKS password, checking each password under its
 * property name. The rollback in finally throws away the added configs.
 */
package com.wellerix.cmf.service.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SolrConfigFileTest extends AbstractServiceTest {

  @Before
  public void setupTest() throws Exception {
    // One host, h1, carries a ZooKeeper server, a NameNode and a Solr server. search1 depends on
    // zk1 and hdfs1 and has Kerberos authentication configured.
    TestUtils.interpretCli(sdp, Arrays.asList(
        "createcluster cluster1 6",
        "createservice zk1 ZOOKEEPER cluster1",
        "createservice hdfs1 HDFS cluster1",
        "createservice search1 SOLR cluster1",
        "createconfig solr_security_authentication kerberos search1",
        "createhost h1 h1 1.1.1.1",
        "createrole zks1 zk1 h1 SERVER",
        "createrole nn1 hdfs1 h1 NAMENODE",
        "createrole solr1 search1 h1 SOLR_SERVER",
        "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createconfig zookeeper_service zk1 search1",
        "createconfig hdfs_service hdfs1 search1",
        "createconfig hdfs_data_dir /blah search1",
        "createconfig zookeeper_znode /foobar search1"
    ));
  }

   @After
  public void after() {
    // Clears the database so that each test starts from only what setupTest creates.
    cleanDatabase();
  }
  @Test
  public void testCredstoreGeneration()
      throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {
    // The lookups and addConfig calls need an open transaction. Rolling back in finally means the
    // configs added here never stay in the database.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService service = cmfEM.findServiceByName("search1");
      DbRole solrRole = cmfEM.findRoleByName("solr1");
      String keystorePw = "password1";
      String truststorePw = "password2";
      service.addConfig(
          new DbConfig(service, SolrParams.SOLR_SECURE_AUTHENTICATION.getTemplateName(), "kerberos"));
      service.addConfig(
          new DbConfig(service, SolrParams.SOLR_USE_SSL.getTemplateName(),"true"));
      service.addConfig(
          new DbConfig(service, SolrParams.SOLR_HTTPS_KEYSTORE_FILE.getTemplateName(), "/dir1/keystore.jks"));
      service.addConfig(
          new DbConfig(service, SolrParams.SOLR_HTTPS_KEYSTORE_PASSWORD.getTemplateName(), keystorePw));
      service.addConfig(
          new DbConfig(service, SolrParams.SOLR_HTTPS_TRUSTSTORE_FILE.getTemplateName(), "/dir1/truststore.jks"));
      service.addConfig(
          new DbConfig(service, SolrParams.SOLR_HTTPS_TRUSTSTORE_PASSWORD.getTemplateName(), truststorePw));

      // The service handler supplies the SOLR_SERVER role handler, which produces the config zip
      // for the role.
      SolrServiceHandler serviceHandler = (SolrServiceHandler)sdp.getServiceHandlerRegistry().get(service);
      RoleHandler rh = serviceHandler.getRoleHandler("SOLR_SERVER");
      // The output of prepareConfiguration is the input to generateConfiguration, so the two calls
      // must happen in this order. The result is the zip as bytes.
      byte[] zipbuf = rh.generateConfiguration(
          solrRole,
          rh.prepareConfiguration(solrRole));
      // This single password is used both to name the store file through the transform and to open
      // the store and each key in it.
      String jceskPw = solrRole.getConfigValue("role_jceks_password");

      // The transform is built here only to read keyStoreFileName, the entry name to look for in
      // the zip.
      CredentialProviderConfigTransform credentialProviderConfigTransform =
          new CredentialProviderConfigTransform(
              jceskPw, "jceks");

      Map<String, byte[]> zipData = getFiles(zipbuf);

      assertTrue(zipData.containsKey(credentialProviderConfigTransform.keyStoreFileName));
      InputStream is = new ByteArrayInputStream(zipData.get(credentialProviderConfigTransform.keyStoreFileName));
      // The store type must be jceks to match the transform. Loading fails if jceskPw does not
      // match the password the store was written with.
      KeyStore keyStore = KeyStore.getInstance("jceks");
      keyStore.load(is, jceskPw.toCharArray());
      // Each secret is stored under the property name for CDH 6.0.0. The encoded bytes of the key,
      // read as a string, must equal the configured password, for example "password1" for the
      // keystore.
      SecretKeySpec key = (SecretKeySpec)keyStore.getKey(
          SolrParams.SOLR_HTTPS_KEYSTORE_PASSWORD.getPropertyName(CdhReleases.CDH6_0_0), jceskPw.toCharArray());
      assertNotNull("Password key was not found", key);
      assertEquals(keystorePw, new String(key.getEncoded()));
      key = (SecretKeySpec)keyStore.getKey(
          SolrParams.SOLR_HTTPS_TRUSTSTORE_PASSWORD.getPropertyName(CdhReleases.CDH6_0_0), jceskPw.toCharArray());
      assertNotNull("Password key was not found", key);
      assertEquals(truststorePw, new String(key.getEncoded()));

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Takes a zip stream and returns a Map of the data structured so that the key
   * is the file name and the value is the file data.
   * @return A map with file name keys and byte[] data values.
   */
  private Map<String, byte[]> getFiles(byte[] zipbuf) throws IOException {
    // Each getNextEntry call moves the stream to the start of that entry's data, and
    // ByteStreams.toByteArray reads up to the end of that entry. An empty zip gives an empty map.
    // The linked map keeps the archive's order, and a repeated name replaces the earlier data.
    ZipInputStream zis = new ZipInputStream(
        new ByteArrayInputStream(zipbuf));

    Map<String, byte[]> zipData = Maps.newLinkedHashMap();
    ZipEntry e;
    while((e = zis.getNextEntry()) != null) {
      zipData.put(e.getName(), ByteStreams.toByteArray(zis));
    }
    return zipData;
  }
}
