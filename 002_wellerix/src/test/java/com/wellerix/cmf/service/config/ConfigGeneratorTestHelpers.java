/*
 * Test utilities that run a ConfigFileGenerator into an in-memory byte stream and compare its
 * output with an expected file. Output comes from a real database lookup inside a transaction that
 * is always rolled back, from a fully mocked service when none is given, or from a context the
 * caller builds. A SkippedConfigGenerationException becomes a test failure. Output is parsed as
 * XML with dom4j or as ini4j options and compared name by name, and names in a caller-given set
 * are checked only for presence. A further helper reads node-to-rack mappings from a topology
 * document.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Options;

public class ConfigGeneratorTestHelpers {

  /**
   * Parses both strings as XML and compares their evaluated configs, with the templated text as
   * the expected side of each assertion.
   */
  public static void assertXMLConfigFilesEqual(String templatedConfig, String generatedConfig,
      Set<String> excludeFromCheck) throws DocumentException, ConfigGenException {
    Document generatedDocument = DocumentHelper.parseText(generatedConfig);
    Document templatedDocument = DocumentHelper.parseText(templatedConfig);
    assertDocumentsEqual(templatedDocument, generatedDocument, excludeFromCheck);
  }

  /**
   * Reads both strings as ini4j Options, so a malformed file throws an exception instead of
   * failing an assertion.
   */
  public static void assertPropConfigFilesEqual(String templatedConfig, String generatedConfig,
      Set<String> excludeFromCheck) throws InvalidFileFormatException, IOException {
    Options templatedOpts = new Options(new StringReader(templatedConfig));
    Options generatedOpts = new Options(new StringReader(generatedConfig));
    assertOptsEqual(templatedOpts, generatedOpts, excludeFromCheck);
  }

  public static String getGeneratedConfig(EntityManagerFactory emf,
      ServiceDataProvider sdp,
      ConfigFileGenerator generator,
      String serviceName,
      String roleName,
      RoleHandler rh) throws ConfigGenException {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    // Lookups run inside a transaction that the finally block rolls back and closes even when
    // generation throws, so nothing persists between tests.
    try {
      cmfEM.begin();
      DbService service = cmfEM.findServiceByName(serviceName);
      // A null role name gives a service-level generation with a null role.
      DbRole role = roleName == null ? null : cmfEM.findRoleByName(roleName);
      // The bytes are decoded with the platform default charset.
      return new String(getBytesFromGenerator(sdp, service, role, rh, generator));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  public static byte[] getBytesFromGenerator(ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      ConfigFileGenerator generator) throws ConfigGenException {
    return getBytesFromGenerator(sdp, service, role, rh, generator, false);
  }

  public static byte[] getBytesFromGenerator(ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      ConfigFileGenerator generator,
      boolean skipSensitive) throws ConfigGenException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // A null service switches to a mocked setup: the given sdp and rh are replaced by mocks, and
    // the role argument is ignored.
    if (service == null) {
      service = mock(DbService.class);
      // The service reports the oldest supported release while its handler reports CDH4_0_0,
      // because the two versions are stubbed separately.
      when(service.getServiceVersion()).thenReturn(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
      rh = mock(RoleHandler.class);
      ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
      sdp = mock(ServiceDataProvider.class);
      when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
      ServiceHandler sh = mock(ServiceHandler.class);
      when(rh.getServiceHandler()).thenReturn(sh);
      when(sh.getVersion()).thenReturn(CdhReleases.CDH4_0_0);
      DbRoleConfigGroup group = mock(DbRoleConfigGroup.class);
      // The role name "MOCK" links the role handler to the stubbed base role config group on the
      // service.
      when(rh.getRoleName()).thenReturn("MOCK");
      when(service.getBaseRoleConfigGroup("MOCK")).thenReturn(group);

      try {
        generator.generate(ConfigEvaluationContext.of(
            sdp, service, null, rh, ImmutableMap.<String, Object>of()), os, skipSensitive);
      } catch (SkippedConfigGenerationException e) {
        fail(e.toString());
      }
    } else {
      // With a real service, the property map comes from HandlerUtil.getConfigs for the given
      // role, which may be null.
      Map<String, Object> props = HandlerUtil.getConfigs(sdp, service, role, rh);

      try {
        generator.generate(ConfigEvaluationContext.of(sdp, service, role, rh, props), os, skipSensitive);
      } catch (SkippedConfigGenerationException e) {
        fail(e.toString());
      }
    }
    return os.toByteArray();
  }

  /**
   * Variant for a context the caller has built; it always generates with skipSensitive false.
   */
  public static byte[] getBytesFromGenerator(ConfigEvaluationContext context,
      ConfigFileGenerator generator) throws ConfigGenException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      generator.generate(context, os, false);
    } catch (SkippedConfigGenerationException e) {
      fail(e.toString());
    }
    return os.toByteArray();
  }

  public static void assertDocumentsEqual(Document d1, Document d2, Set<String> excludeFromCheck)
      throws ConfigGenException {
    // Each document becomes a map keyed by config name, so a repeated name keeps only its last
    // entry.
    Map<String, EvaluatedConfig> ec1 = evaluatedConfigsMap(ConfigEvaluatorHelpers.documentToEvaluatedConfigs(d1, false));
    Map<String, EvaluatedConfig> ec2 = evaluatedConfigsMap(ConfigEvaluatorHelpers.documentToEvaluatedConfigs(d2, false));
    for (Entry<String, EvaluatedConfig> ec : ec1.entrySet()) {
      String propName = ec.getKey();
      // Excluded names must exist in the generated document, but their values may differ.
      if (excludeFromCheck.contains(propName)) {
        assertTrue(ec2.containsKey(propName));
      } else {
        // A name absent from d2 fails here because get returns null.
        assertEquals(ec.getValue(), ec2.get(propName));
      }
    }
    // Every name of d1 was already found in d2 above, so equal sizes rule out any extra names in
    // d2.
    assertEquals(ec1.size(), ec2.size());
  }

  public static Document getXMLFromGenerator(ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      ConfigFileGenerator generator) throws DocumentException, ConfigGenException {
    // Parses the generated bytes with dom4j; a null service takes the mocked path of
    // getBytesFromGenerator.
    return DocumentHelper.parseText(new String(getBytesFromGenerator(sdp, service, role, rh, generator)));
  }

  /**
   * Same as the context variant of getBytesFromGenerator, but returns the output as text without
   * parsing it.
   */
  public static String getRawXmlFromGenerator(ConfigEvaluationContext context,
      ConfigFileGenerator generator) throws DocumentException, ConfigGenException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      generator.generate(context, os, false);
    } catch (SkippedConfigGenerationException e) {
      fail(e.toString());
    }
    return new String(os.toByteArray());
  }

  public static Map<String, String> getTopologyMapFromXMLDoc(Document d) {
    Map<String, String> topologyMap = Maps.newHashMap();
    // Only direct children of the root named node are read. For <node name="h1" rack="/r1"/> the
    // map gets h1 -> /r1, a repeated name keeps its last rack, and a missing attribute maps to
    // null.
    for (Element mapping : d.getRootElement().elements("node")) {
      topologyMap.put(mapping.attributeValue("name"), mapping.attributeValue("rack"));
    }
    return topologyMap;
  }

  public static void assertOptsEqual(Options templatedOpts, Options generatedOpts,
      Set<String> excludeFromCheck) {
    // Sizes are compared first, so a count mismatch fails before any value is checked.
    assertEquals(templatedOpts.keySet().size(), generatedOpts.keySet().size());
    for (Entry<String, String> entry : templatedOpts.entrySet()) {
      String propName = entry.getKey();
      if (excludeFromCheck.contains(propName)) {
        // Excluded names only need to be present in the generated options.
        assertTrue(generatedOpts.containsKey(propName));
      } else {
        assertEquals(entry.getValue(), generatedOpts.get(entry.getKey()));
      }
    }
  }

  public static Map<String, EvaluatedConfig> evaluatedConfigsMap(List<EvaluatedConfig> configs) {
    Map<String, EvaluatedConfig> configsMap = Maps.newHashMap();
    for (EvaluatedConfig ec : configs) {
      // A later config with the same name replaces the earlier one, so the map size counts
      // distinct names.
      configsMap.put(ec.getName(), ec);
    }
    return configsMap;
  }
}
