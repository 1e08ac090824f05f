/*
 * Tests HandlerUtil's zip and config-file paths: archiving a directory, generating config files
 * from a role handler's spec, computing auto-TLS values for labeled params, and resolving two
 * generators that write the same file name. Generators are real objects backed by hardcoded
 * evaluators, while the service, role handler, spec and evaluation context are Mockito mocks.
 * Emitted zip bytes are checked by unzipping them with ZipUtil.unzip into a name-to-content map.
 * The duplicate tests share generateConfigWithDuplicates, which puts two "dup-file.txt" generators
 * between two unique files; flags choose which duplicate is empty and whether the non-empty ones
 * allow conflict resolution.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.service.HandlerUtil.computeAutoTlsChangesForConfigSpec;
import static com.wellerix.cmf.service.SSLParams.clientJksTruststorePasswordBuilder;
import static com.wellerix.cmf.service.SSLParams.clientJksTruststorePathBuilder;
import static com.wellerix.cmf.service.SSLParams.clientPemTruststorePathBuilder;
import static com.wellerix.cmf.service.SSLParams.serverJksKeystoreKeyPasswordBuilder;
import static com.wellerix.cmf.service.SSLParams.serverJksKeystorePasswordBuilder;
import static com.wellerix.cmf.service.SSLParams.serverJksKeystorePathBuilder;
import static com.wellerix.cmf.service.SSLParams.serverPemCertificatePathBuilder;
import static com.wellerix.cmf.service.SSLParams.serverPemPrivateKeyPasswordBuilder;
import static com.wellerix.cmf.service.SSLParams.serverPemPrivateKeyPathBuilder;
import static com.wellerix.cmf.service.SSLParams.sslEnabledBuilder;
import static com.wellerix.cmf.service.config.ParamSpecLabel.TLS_AUTO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigGeneratorTestHelpers;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.EmptyConfigFileGenerator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HardcodedIndependentConfigsEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.scm.ScmParams.AutoTLSServicesType;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test handler util.
 */
public class HandlerUtilTest {

  /**
   * Writes four files, two of them in subdirectories, archives the directory, then reads every
   * entry back. The test only passes if archiveDirectory stores paths relative to tmpDir, such as
   * "foo/1.txt", and adds no other entries: a directory entry like "foo/" would fail the
   * containsKey check.
   */
  @Test
  public void testArchiveDirectory() throws IOException {
    Map<String, String> entries = ImmutableMap.of("misc.txt", "MISC",
        "foo/1.txt", "FOO1",
        "foo/2.txt", "FOO2",
        "bar/1.txt", "BAR1");

    File tmpDir = Files.createTempDir();
    for (Map.Entry<String, String> entry : entries.entrySet()) {
      createFile(tmpDir, entry.getKey(), entry.getValue());
    }

    File zipFile = File.createTempFile("test", "zip");
    ZipArchiveOutputStream zaos = new ZipArchiveOutputStream(zipFile);

    HandlerUtil.archiveDirectory(tmpDir, zaos);

    ZipArchiveInputStream zis = null;
    ByteArrayOutputStream bos = null;
    try {
      int numEntries = 0;
      zis = new ZipArchiveInputStream(new FileInputStream(zipFile));
      // getNextZipEntry returns null after the last entry, which ends the loop.
      for (ZipArchiveEntry entry = zis.getNextZipEntry();
           entry != null;
           entry = zis.getNextZipEntry()) {
        Assert.assertTrue(entry.getName() + " not found in expected entries.",
            entries.containsKey(entry.getName()));
        bos = new ByteArrayOutputStream();
        // Copying from zis reads only the current entry's data, so each entry's contents are
        // compared separately.
        IOUtils.copy(zis, bos);
        Assert.assertEquals(entries.get(entry.getName()), bos.toString());
        numEntries++;
      }
      // The per-entry check catches unexpected names and this count catches missing ones. Together
      // they require exactly the four expected entries.
      Assert.assertEquals(entries.size(), numEntries);

    } finally {
      // closeQuietly accepts null and swallows close errors, so cleanup still runs if zis or bos
      // were never created.
      IOUtils.closeQuietly(zaos);
      IOUtils.closeQuietly(zis);
      IOUtils.closeQuietly(bos);
      // Removes the temp directory recursively, nested "foo" and "bar" included.
      FileUtils.deleteDirectory(tmpDir);
      FileUtils.deleteQuietly(zipFile);
    }
  }

  @Test
  public void testGenerateConfigs() throws ConfigGenException, IOException, DocumentException {
    checkGenerateConfig();
  }

  /**
   * Builds a spec holding two XML generators, generates and emits its files, and checks that the
   * zip holds exactly those two outputs, each equal to what its generator produces directly.
   */
  private void checkGenerateConfig() throws ConfigGenException, IOException, DocumentException {
    Map<String, String> fakeConfigsMap1 = ImmutableMap.<String, String>of(
        "name1", "value1", "name2", "value2");
    Map<String, String> fakeConfigsMap2 = ImmutableMap.<String, String>of(
        "name3", "value3");
    Map<String, String> fakeConfigsMap3 = ImmutableMap.<String, String>of(
        "name4", "value4");
    // Each evaluator returns a fixed set of name/value pairs. ce2 feeds both generators, so
    // test2.xml's pairs are a subset of test1.xml's.
    HardcodedIndependentConfigsEvaluator ce1 = new HardcodedIndependentConfigsEvaluator(fakeConfigsMap1);
    HardcodedIndependentConfigsEvaluator ce2 = new HardcodedIndependentConfigsEvaluator(fakeConfigsMap2);
    HardcodedIndependentConfigsEvaluator ce3 = new HardcodedIndependentConfigsEvaluator(fakeConfigsMap3);
    XMLConfigFileGenerator generator1 = new XMLConfigFileGenerator(ImmutableList.<GenericConfigEvaluator>of(
        ce1, ce2), "test1.xml");
    XMLConfigFileGenerator generator2 = new XMLConfigFileGenerator(ImmutableList.<GenericConfigEvaluator>of(
        ce2), "test2.xml");
    // Not included in the spec. Shouldn't be generated!
    new XMLConfigFileGenerator(ImmutableList.<GenericConfigEvaluator>of(
        ce3), "test3.xml");

    // The spec has no params and the two generators. test3.xml is left out, so the size check
    // below shows that only the spec's generators are run.
    ConfigSpecImpl cs = new ConfigSpecImpl(Collections.<ParamSpec<?>>emptySet(),
        ImmutableSet.<ConfigFileGenerator>of(generator1, generator2), null);

    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    DbService s = mock(DbService.class);
    RoleHandler rh = mock(RoleHandler.class);
    // Unstubbed calls on these mocks return Mockito defaults, so generation relies only on the
    // spec from rh and the base group below.
    when(rh.getConfigSpec()).thenReturn(cs);

    DbRoleConfigGroup group = mock(DbRoleConfigGroup.class);
    when(rh.getRoleName()).thenReturn("ROLE_TYPE");
    // The group is returned only when the role name "ROLE_TYPE" from rh is passed.
    when(s.getBaseRoleConfigGroup(eq("ROLE_TYPE"))).thenReturn(group);
    Map<String, Object> emptyConfigs = Collections.emptyMap();
    ConfigFilesTransform t = ConfigFilesTransform.NULL;
    // generateConfigFiles produces the generated-file map that emitConfigFiles turns into zip
    // bytes. The same boolean false is passed as in the duplicate helper.
    byte[] zip = HandlerUtil.emitConfigFiles(
        HandlerUtil.generateConfigFiles(
            ConfigEvaluationContext.of(sdp, s, null, rh, emptyConfigs)),
        false);
    Map<String, String> unzippedConfigFiles = ZipUtil.unzip(zip);
    // Verify the entries are where we expect.
    assertEquals(2, unzippedConfigFiles.size());
    // The zip entry names are the generators' output names, "test1.xml" and "test2.xml".
    assertTrue(unzippedConfigFiles.containsKey(generator1.getOutputFileName()));
    assertTrue(unzippedConfigFiles.containsKey(generator2.getOutputFileName()));
    // Verify the contents are what we expect.
    Document generatedDoc1 = ConfigGeneratorTestHelpers.getXMLFromGenerator(
        null,
        null,
        null,
        null,
        generator1);

    // The zipped text must parse as XML before the two documents can be compared.
    Document unzippedDoc1 = DocumentHelper.parseText(
        unzippedConfigFiles.get(generator1.getOutputFileName()));
    // The reference document was built with null inputs, so this match requires output that does
    // not depend on the evaluation context.
    ConfigGeneratorTestHelpers.assertDocumentsEqual(generatedDoc1,
        unzippedDoc1, ImmutableSet.<String>of());
    Document generatedDoc2 = ConfigGeneratorTestHelpers.getXMLFromGenerator(
        null,
        null,
        null,
        null,
        generator2);
    Document unzippedDoc2 = DocumentHelper.parseText(
        unzippedConfigFiles.get(generator2.getOutputFileName()));
    ConfigGeneratorTestHelpers.assertDocumentsEqual(generatedDoc2,
        unzippedDoc2, ImmutableSet.<String>of());
  }

  /**
   * Creates parent directories first, so nested paths such as "bar/1.txt" can be written. The
   * Reader-to-stream copy encodes with the platform default charset.
   */
  private void createFile(File dir, String relativePath, String contents)
      throws IOException {
    FileOutputStream fos = null;
    StringReader sbis = null;
    try {
      File outFile = new File(dir, relativePath);
      outFile.getParentFile().mkdirs();
      fos = new FileOutputStream(outFile);
      sbis = new StringReader(contents);
      IOUtils.copy(sbis, fos);
    } finally {
      IOUtils.closeQuietly(fos);
      IOUtils.closeQuietly(sbis);
    }
  }

  /**
   * Builds one boolean SSL-enabled param and nine path/password params, all labeled TLS_AUTO. With
   * AutoTLSServicesType.ALL, each must get a change: "true" for the boolean and "{{CM_AUTO_TLS}}"
   * for the others.
   */
  @Test
  public void testComputeAutoTlsChangesForConfigSpec() {
    final String entityLabel = "TEST_AUTO_TLS";
    // All ten params share entityLabel, and the set holds ten distinct specs.
    Set<ParamSpec<?>> params = ImmutableSet.of(
        sslEnabledBuilder(entityLabel).label(TLS_AUTO).build(),
        autoTls(serverJksKeystorePathBuilder(entityLabel)),
        autoTls(serverJksKeystorePasswordBuilder(entityLabel)),
        autoTls(serverJksKeystoreKeyPasswordBuilder(entityLabel)),
        autoTls(serverPemCertificatePathBuilder(entityLabel)),
        autoTls(serverPemPrivateKeyPathBuilder(entityLabel)),
        autoTls(serverPemPrivateKeyPasswordBuilder(entityLabel)),
        autoTls(clientPemTruststorePathBuilder(entityLabel)),
        autoTls(clientJksTruststorePathBuilder(entityLabel)),
        autoTls(clientJksTruststorePasswordBuilder(entityLabel)));
    ConfigSpec cs = mock(ConfigSpec.class);
    // Only getParams is stubbed, so the computation must get every candidate param from the spec's
    // parameter set.
    when(cs.getParams()).thenReturn(params);

    Map<ParamSpec<?>, String> changes =
        computeAutoTlsChangesForConfigSpec(cs, AutoTLSServicesType.ALL);

    // Key-set equality requires a change for every labeled param and none for any other.
    assertEquals(params, changes.keySet());
    // A key that is neither boolean nor path/password would have its value left unchecked by this
    // loop.
    for(Map.Entry<ParamSpec<?>, String> entry : changes.entrySet()) {
      if (entry.getKey() instanceof BooleanParamSpec) {
        assertEquals(Boolean.TRUE.toString(), entry.getValue());
      } else if (entry.getKey() instanceof PathParamSpec ||
          entry.getKey() instanceof PasswordParamSpec) {
        assertEquals("{{CM_AUTO_TLS}}", entry.getValue());
      }
    }
  }

  /**
   * Labels a string-based builder TLS_AUTO and builds it. This covers every path and password
   * builder; the SSL-enabled builder is labeled inline above instead.
   */
  private static <S extends StringParamSpec.Builder<?>> ParamSpec<?> autoTls(
      S builder) {
    return builder.label(TLS_AUTO).build();
  }

  /**
   * The first duplicate is empty and the second holds "dup2 value", so the non-empty file is
   * expected to win.
   */
  @Test
  public void testGenerateWithDuplicateEmptyFileFirst()
      throws ConfigGenException, IOException, DocumentException,
      SkippedConfigGenerationException {
    Map<String, String> zip =
        generateConfigWithDuplicates(true, false, true);

    assertConfigFile(zip, "file1.txt", "file1 value");
    assertConfigFile(zip, "file3.txt", "file3 value");
    assertConfigFile(zip, "dup-file.txt", "dup2 value");
  }

  /**
   * This is the reverse order of the test above, and the non-empty dup1 still wins, so the empty
   * file loses whichever position it holds.
   */
  @Test
  public void testGenerateWithDuplicateEmptyFileLast()
      throws ConfigGenException, IOException, DocumentException,
      SkippedConfigGenerationException {
    Map<String, String> zip =
        generateConfigWithDuplicates(false, true, true);

    assertConfigFile(zip, "file1.txt", "file1 value");
    assertConfigFile(zip, "file3.txt", "file3 value");
    assertConfigFile(zip, "dup-file.txt", "dup1 value");
  }

  /**
   * Both duplicates have content, so an IllegalStateException is expected even though their
   * generators allow conflict resolution.
   */
  @Test
  public void testGenerateWithNoEmptyDuplicateFiles()
      throws ConfigGenException, IOException, DocumentException,
      SkippedConfigGenerationException {
    try {
      generateConfigWithDuplicates(false, false, true);
    } catch (IllegalStateException ise) {
      // Success!
      return;
    }
    fail("Duplicate non-empty entries allowed");
  }

  /**
   * When both duplicates are empty, one "dup-file.txt" entry remains with empty content.
   */
  @Test
  public void testGenerateWithEmptyDuplicateFiles()
      throws ConfigGenException, IOException, DocumentException,
      SkippedConfigGenerationException {
    final Map<String, String> zip =
        generateConfigWithDuplicates(true, true, true);

    assertConfigFile(zip, "file1.txt", "file1 value");
    assertConfigFile(zip, "file3.txt", "file3 value");
    assertConfigFile(zip, "dup-file.txt", "");
  }

  /**
   * Same order as testGenerateWithDuplicateEmptyFileFirst, but dup2 is a plain
   * TextConfigFileGenerator. getGenerator ignores dupsAllowed for empty files, so only the
   * non-empty generator's opt-in differs, and without it an IllegalStateException is expected.
   */
  @Test
  public void testGenerateWithEmptyDuplicateFileNotAllowed()
      throws ConfigGenException, IOException, DocumentException,
      SkippedConfigGenerationException {
    try {
      generateConfigWithDuplicates(true, false, false);
    } catch (IllegalStateException se) {
      // Success!
      return;
    }
    fail("Duplicate non-empty entries allowed when not explicitly allowed.");
  }

  private void assertConfigFile(Map<String, String> zip, String file,
      String expected) {
    // Checking presence first makes a missing entry fail here instead of being compared as null.
    assertTrue(zip.containsKey(file));
    assertEquals(expected, zip.get(file));
  }

  /**
   * Differs from its parent only by opting into conflict resolution. getGenerator uses it for
   * non-empty files when duplicates are allowed.
   */
  private class TestConfigFileGenerator extends TextConfigFileGenerator {

    public TestConfigFileGenerator(
        List<? extends GenericConfigEvaluator> evaluators,
        String outputFileName) {
      super(evaluators, outputFileName);
    }

    @Override
    public boolean allowConfigFileConflictResolution() {
      return true;
    }
  }

  /**
   * For empty, returns an EmptyConfigFileGenerator with only the file name, ignoring prefix and
   * dupsAllowed. Otherwise a single evaluator maps prefix + "name" to prefix + " value"; for
   * example "file1" gives "file1name" = "file1 value". The tests expect exactly "file1 value" as
   * that file's content.
   */
  private ConfigFileGenerator getGenerator(String fileName, boolean empty,
      String prefix, boolean dupsAllowed) {

    ConfigFileGenerator generator;
    if (empty) {
      generator = new EmptyConfigFileGenerator.Builder().filename(fileName).build();
    } else {
      if (dupsAllowed) {
        generator = new TestConfigFileGenerator(
            ImmutableList.<GenericConfigEvaluator>of(
                new HardcodedIndependentConfigsEvaluator(
                    ImmutableMap.<String, String>of(prefix + "name", prefix + " value"))),
            fileName);
      } else {
        generator = new TextConfigFileGenerator(
            ImmutableList.<GenericConfigEvaluator>of(
                new HardcodedIndependentConfigsEvaluator(
                    ImmutableMap.<String, String>of(prefix + "name", prefix + " value"))),
            fileName);
      }
    }

    return generator;
  }

  private Map<String, String> generateConfigWithDuplicates(boolean firstDupEmpty,
      boolean secondDupEmpty, boolean dupsAllowed)
      throws ConfigGenException, IOException, DocumentException, SkippedConfigGenerationException {

    RoleHandler rh = mock(RoleHandler.class);
    when(rh.getRoleName()).thenReturn("ROLE_TYPE");
    // The context mock returns ROLE scope and rh; generateConfigFile runs against only this mocked
    // context.
    ConfigEvaluationContext ctx = mock(ConfigEvaluationContext.class);
    when(ctx.getScope()).thenReturn(com.wellerix.cmf.model.Enums.ConfigScope.ROLE);
    when(ctx.getRh()).thenReturn(rh);
    // Stubbed for this exact ctx instance, the same one passed to every generateConfigFile call
    // below.
    when(rh.getExplicitCredProvEvaluators(ctx))
        .thenReturn(Collections.<com.wellerix.cmf.service.config.ConfigEvaluator>emptyList());

    // Insertion order is kept, so emitConfigFiles sees file1, dup1, file3, dup2 in that order; the
    // First and Last tests depend on it.
    Map<ConfigFile, ConfigFileGenerator> files2Gen = Maps.newLinkedHashMap();
    ConfigFileGenerator gen = getGenerator("file1.txt", false, "file1", false);
    files2Gen.put(gen.generateConfigFile(ctx), gen);

    gen = getGenerator("dup-file.txt", firstDupEmpty, "dup1", dupsAllowed);
    files2Gen.put(gen.generateConfigFile(ctx), gen);

    gen = getGenerator("file3.txt", false, "file3", false);
    files2Gen.put(gen.generateConfigFile(ctx), gen);

    gen = getGenerator("dup-file.txt", secondDupEmpty, "dup2", dupsAllowed);
    files2Gen.put(gen.generateConfigFile(ctx), gen);

    // Each map key is the file a generator produced and each value is that generator, which
    // carries its conflict-resolution setting.
    byte[] zip =
        HandlerUtil.emitConfigFiles(
            files2Gen,
            false);
    // After unzipping, the two "dup-file.txt" files must have collapsed into one entry, leaving
    // three.
    Map<String, String> unzippedConfigFiles = ZipUtil.unzip(zip);

    // Verify the entries are where we expect.
    assertEquals(3, unzippedConfigFiles.size());

    return unzippedConfigFiles;
  }
}
