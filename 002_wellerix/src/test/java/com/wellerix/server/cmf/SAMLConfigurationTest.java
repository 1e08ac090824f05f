/*
 * Configures SAML authentication on a spied web server and checks that the service-provider
 * metadata it produces matches a stored reference file. Setup registers several beans in the test
 * application context: a key manager, a caching metadata manager that shares it, a parser pool,
 * SAML bootstrap and mocked SAML beans. It then makes the spy return that context. The test feeds
 * SAML settings through a mocked config provider, runs the configuration in a rollback-only
 * transaction, and reads the resulting entity descriptor back from the same metadata manager. The
 * comparison blanks out signature values and host names, then parses both documents and asserts
 * that they are equal.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.web.cmf.CMFSAMLUserDetailsService;
import com.wellerix.server.web.cmf.KeyManagerProxy;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.ipc.stats.StatsServlet;
import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.security.saml.SAMLBootstrap;
import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.util.SAMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@RunWith(MockitoJUnitRunner.class)
public class SAMLConfigurationTest extends BaseTest {

  /**
   * Serves both as a config value and as the key for reading the configured entity descriptor back
   * from the metadata manager.
   */
  private static final String ENTITY_ID = "clouderaManager";
  /**
   * The alias shows up in generated endpoint paths, which the /alias/ assertion in the test relies
   * on.
   */
  private static final String ENTITY_ALIAS = "clouderaManager";
  
  /**
   * A spy wraps the real server so getApplicationContext can be stubbed while
   * configureSAMLAuthentication runs its real code.
   */
  WebServerImpl webServer;
  /**
   * Registered as a bean, so the entity descriptor created during configuration can later be read
   * from this same instance.
   */
  CachingMetadataManager cmm;
  KeyManagerProxy km;
  
  // Mocks used in WebServerImpl
  @Mock ServiceDataProvider sdp;
  /**
   * These are constructor dependencies of WebServerImpl; none of them is stubbed in this test.
   */
  @Mock StatsServlet statsServlet;
  @Mock HeartbeatHandlerInfoCache heartbeatHandlerInfoCache;
  @Mock ScmParamTrackerStore spts;
  @Mock CmServerState cmss;
  @Mock ClientProtocol cp;
  
  // Config provider and SAML beans used during SAML configuration
  @Mock DbConfigContainerConfigProvider provider;
  /**
   * Registered as beans only; no behaviour is stubbed on them.
   */
  @Mock CMFSAMLUserDetailsService csuds;
  @Mock SAMLContextProviderImpl scp;
  
  /**
   * A fresh factory is created before each test; it backs both the server and the test's own
   * entity manager.
   */
  EntityManagerFactory emf;

  @Before
  public void setupCluster() throws Exception {
    emf = BaseTest.createEntityManagerFactoryWithProperties();

    this.webServer =
        Mockito.spy(new WebServerImpl(emf, sdp, cp, statsServlet, heartbeatHandlerInfoCache, spts, cmss));

    this.km = new KeyManagerProxy();
    this.appCtxUtil.addBean(KeyManagerProxy.class, km);
    // Starts with an empty provider list, so any descriptor found later must have come from the
    // configuration step.
    this.cmm = new CachingMetadataManager(new ArrayList<>());
    // The key manager is attached before registration so that metadata signing and the later
    // SAMLUtil call use the same keys.
    this.cmm.setKeyManager(km);
    this.appCtxUtil.addBean(CachingMetadataManager.class, cmm);
    
    StaticBasicParserPool sbpp = new StaticBasicParserPool();
    // The pool has to be initialized before it can parse any metadata.
    sbpp.initialize();
    this.appCtxUtil.addBean(StaticBasicParserPool.class, sbpp);
    this.appCtxUtil.addBean(CMFSAMLUserDetailsService.class, csuds);
    this.appCtxUtil.addBean(SAMLContextProviderImpl.class, scp);

    // Fake initialization
    SAMLBootstrap sb = new SAMLBootstrap();
    // Post-processing against a mocked bean factory runs the library's SAML bootstrap without a
    // real Spring container.
    sb.postProcessBeanFactory(Mockito.mock(ConfigurableListableBeanFactory.class));
    this.appCtxUtil.addBean(SAMLBootstrap.class, sb);

    // doReturn is used instead of when(...) so the real getApplicationContext is never invoked
    // while stubbing the spy.
    Mockito.doReturn(ctx).when(this.webServer).getApplicationContext();
  }

  @Test
  public void testSAMLConfiguration() {
    DbConfigContainer container = Mockito.mock(DbConfigContainer.class);
    // The container reports the SCM type, which is what the SAML configuration path reads.
    Mockito.doReturn(Enums.ConfigContainerType.SCM).when(container).getConfigTypeEnum();

    Mockito.doReturn(container).when(this.provider).getConfigContainer();

    // Add parameters
    Map<String, String> configMap = Maps.newHashMap();
    configMap.put(ScmParams.SAML_METADATA.getTemplateName(),
        "src/test/resources/com/wellerix/server/cmf/saml/idp-metadata.xml");
    configMap.put(ScmParams.SAML_ENTITY_ID.getTemplateName(),
        ENTITY_ID);
    configMap.put(ScmParams.SAML_ENTITY_ALIAS.getTemplateName(),
        ENTITY_ALIAS);
    configMap.put(ScmParams.SAML_KEY_ALIAS.getTemplateName(),
        "shibboleth.sec.wellerix.com");
    configMap.put(ScmParams.SAML_KEY_PASSWORD.getTemplateName(),
        "cloudera");
    configMap.put(ScmParams.SAML_KEYSTORE.getTemplateName(),
        "src/test/resources/com/wellerix/server/cmf/saml/idp.jks");
    configMap.put(ScmParams.SAML_KEYSTORE_PASSWORD.getTemplateName(),
        "cloudera");
    configMap.put(ScmParams.SAML_RESPONSE_BINDING.getTemplateName(),
        ScmParams.SAMLBinding.ARTIFACT.toString());
    // Every SAML setting the configuration step reads comes from this map, including file paths
    // relative to the module root.
    Mockito.doReturn(configMap).when(provider).getConfigContainerConfigsMap();

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      // The transaction is rolled back and read-only, so configuring persists nothing between
      // runs.
      em.beginForRollbackAndReadonly();
      this.webServer.configureSAMLAuthentication(em, this.provider);

      // Serializes the descriptor registered under ENTITY_ID using the shared key manager; the
      // contains check below confirms that a signature was included.
      String metadataAsString = SAMLUtil.getMetadataAsString(this.cmm,
          this.km,
          this.cmm.getEntityDescriptor(ENTITY_ID),
          null);
      Assert.assertTrue(metadataAsString.contains("<ds:Signature"));
      Assert.assertTrue(metadataAsString.contains("/alias/clouderaManager"));
      compareWithExistingMetadata(metadataAsString);
    } catch (Exception e) {
      e.printStackTrace();
      Assert.assertTrue(false);
    } finally {
      em.close();
    }
  }

  /**
   * Parses the stored reference and the generated metadata with the same builder and asserts DOM
   * equality; any differing top-level nodes are printed first.
   */
  private void compareWithExistingMetadata(String metadataAsString)
      throws ParserConfigurationException, SAXException, IOException, TransformerException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // The builder is namespace-aware, merges CDATA into text and drops comments, so that
    // formatting differences alone do not fail isEqualNode.
    dbf.setNamespaceAware(true);
    dbf.setCoalescing(true);
    dbf.setIgnoringElementContentWhitespace(true);
    dbf.setIgnoringComments(true);
    DocumentBuilder db = dbf.newDocumentBuilder();

    InputStream inputStream = new FileInputStream(
        new File("src/test/resources/com/wellerix/server/cmf/saml/cm-metadata.xml"));
    String em = IOUtils.toString(inputStream);
    // Blank out the digest and signature values, which differ between runs
    em = em.replaceAll("<ds:DigestValue>.*</ds:DigestValue>", "<ds:DigestValue/>")
        .replaceAll("<ds:SignatureValue>.*</ds:SignatureValue>", "<ds:SignatureValue/>");
    // The reference is parsed from the rewritten string rather than from the file, so the blanked
    // digests take effect.
    Document existingMetadata =  db.parse(new InputSource(new ByteArrayInputStream(em.getBytes("utf-8"))));
    existingMetadata.normalizeDocument();

    // Do the same with the new metadata, change names to localhost
    metadataAsString = metadataAsString.replaceAll(InetAddress.getLocalHost().getHostName(), "localhost")
        .replaceAll(InetAddress.getLocalHost().getHostAddress(), "localhost")
        .replaceAll("<ds:DigestValue>.*</ds:DigestValue>", "<ds:DigestValue/>")
        .replaceAll("<ds:SignatureValue>.*</ds:SignatureValue>", "<ds:SignatureValue/>");
    // The generated metadata has the local host name and address replaced with localhost, so a
    // machine named build7 yields the same URLs as the reference.
    Document newMetadata =  db.parse(new InputSource(new ByteArrayInputStream(metadataAsString.getBytes("utf-8"))));
    newMetadata.normalizeDocument();

    // Top-level children are paired by position, and each mismatch is printed to show which part
    // differs before the overall assertion.
    for (int i = 0; i < existingMetadata.getChildNodes().getLength(); i++) {
      Node node = existingMetadata.getChildNodes().item(i);
      Node target = newMetadata.getChildNodes().item(i);

      if (!node.isEqualNode(target)) {
        print(node, target);
      }
    }
    // The whole documents must be equal; the printed output above only helps diagnose a failure.
    Assert.assertTrue(existingMetadata.isEqualNode(newMetadata));
  }

  /**
   * Writes the two nodes one after the other to standard output, each with a label.
   */
  private void print(Node one, Node two) throws IOException, TransformerException {
    System.out.println("Existing node");
    printDocument(one, System.out);
    System.out.println();
    System.out.println("New node");
    printDocument(two, System.out);
    System.out.println();
  }

  /**
   * Serializes any DOM node as indented UTF-8 XML with an XML declaration; the xslt property sets
   * the indent to four spaces.
   */
  public static void printDocument(Node doc, OutputStream out) throws IOException, TransformerException {
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

    transformer.transform(new DOMSource(doc),
        new StreamResult(new OutputStreamWriter(out, "UTF-8")));
  }

}
