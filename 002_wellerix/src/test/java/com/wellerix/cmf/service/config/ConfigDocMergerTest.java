/*
 * Checks that ConfigDocMerger.merge combines two ConfigDocs into one in which every level holds
 * the union of both inputs' entries, in sorted order. makeConfigDoc builds a tree of versions,
 * services, groups, categories and params. In each list, one entry carries the doc's own prefix (A
 * or B) and one carries the shared prefix C, and each doc also contains the shared version 99.
 * validateMergedDoc walks the merged tree top-down, passing each level the unique prefixes that
 * may appear under it (narrowed by pruneExpectedUniquePrefixes), and asserts exact names, counts
 * and order. main writes both inputs and their merge as JSON files.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.junit.Test;

/**
 * Unit tests for the ConfigDocMerger class.
 */
public class ConfigDocMergerTest extends MockBaseTest {

  private static final String PRODUCT = "PRODUCT";
  
  private static final String PREFIX_A = "A";
  /**
   * The three versions differ in major number (1, 2, 99) because pruning by version compares
   * majors only.
   */
  private static final Release VERSION_A = Release.of(PRODUCT, 1L, 0L, 0L);
  
  private static final String PREFIX_B = "B";
  private static final Release VERSION_B = Release.of(PRODUCT, 2L, 0L, 0L);
  
  private static final String COMMON_PREFIX = "C";
  /**
   * Present in both docs, so under it the merged tree must hold content from both A and B.
   */
  private static final Release COMMON_VERSION = Release.of(PRODUCT, 99L, 0L, 0L);
  
  private static final String SERVICE_SUFFIX = "-Service";
  private static final String GROUP_SUFFIX = "-Group";
  private static final String CAT_SUFFIX = "-Category";
  private static final String PARAM_SUFFIX = "-Param";
  
  /**
   * Splits a name at its first "-" only, e.g. "C-Category" into "C" and "Category".
   */
  private static final Splitter NAME_SPLITTER = Splitter.on("-").limit(2);

  @Test
  public void testMergeFullyPopulated() {
    ConfigDoc docA = makeConfigDoc(VERSION_A, PREFIX_A, true, true, true);
    ConfigDoc docB = makeConfigDoc(VERSION_B, PREFIX_B, true, true, true);
    validateMergedDoc(docA, docB, ConfigDocMerger.merge(docA, docB));
  }

  @Test
  public void testMergePartiallyPopulated() {
    // Doc A has mgmt and CM and doc B only hosts, so each top-level section comes from exactly one
    // input.
    ConfigDoc docA = makeConfigDoc(VERSION_A, PREFIX_A, true, false, true);
    ConfigDoc docB = makeConfigDoc(VERSION_B, PREFIX_B, false, true, false);
    validateMergedDoc(docA, docB, ConfigDocMerger.merge(docA, docB));
  }

  @Test
  public void testMergeMinimallyPopulated() {
    ConfigDoc docA = makeConfigDoc(VERSION_A, PREFIX_A, false, false, false);
    ConfigDoc docB = makeConfigDoc(VERSION_B, PREFIX_B, false, false, false);
    validateMergedDoc(docA, docB, ConfigDocMerger.merge(docA, docB));
  }
  
  /**
   * The children of both versions, including the common one, are built with this doc's
   * uniquePrefix, so below them only this prefix and C ever occur. Sections that are switched off
   * are left null.
   */
  private static ConfigDoc makeConfigDoc(Release uniqueVersion,
      String uniquePrefix, boolean includeMgmt, boolean includeHosts,
      boolean includeCm) {
    List<ConfigDoc.VersionConfig> versionConfigs = Lists.newArrayList();
    versionConfigs.add(makeVersionConfig(uniqueVersion, uniquePrefix));
    versionConfigs.add(makeVersionConfig(COMMON_VERSION, uniquePrefix));
    ConfigDoc.ServiceConfig mgmt = includeMgmt
        ? makeServiceConfig("MGMT", uniquePrefix) : null;
    ConfigDoc.ConfigGroup hosts = includeHosts
        ? makeConfigGroup("HOSTS", uniquePrefix) : null;
    ConfigDoc.ConfigGroup cm = includeCm
        ? makeConfigGroup("CM", uniquePrefix) : null;
    return new ConfigDoc(versionConfigs, mgmt, hosts, cm);
  }
  
  /**
   * Every list level follows the same pattern: one child named with the doc's prefix and one named
   * with C, each filled recursively with the doc's prefix.
   */
  private static ConfigDoc.VersionConfig makeVersionConfig(Release version,
      String uniquePrefix) {
    List<ConfigDoc.ServiceConfig> services = Lists.newArrayList();
    services.add(makeServiceConfig(uniquePrefix + SERVICE_SUFFIX, uniquePrefix));
    services.add(makeServiceConfig(COMMON_PREFIX + SERVICE_SUFFIX, uniquePrefix));
    return new ConfigDoc.VersionConfig(version, services);
  }
  
  private static ConfigDoc.ServiceConfig makeServiceConfig(String serviceType,
      String uniquePrefix) {
    List<ConfigDoc.ConfigGroup> groups = Lists.newArrayList();
    groups.add(makeConfigGroup(uniquePrefix + GROUP_SUFFIX, uniquePrefix));
    groups.add(makeConfigGroup(COMMON_PREFIX + GROUP_SUFFIX, uniquePrefix));
    return new ConfigDoc.ServiceConfig(serviceType, groups);
  }
  
  private static ConfigDoc.ConfigGroup makeConfigGroup(String name,
      String uniquePrefix) {
    List<ConfigDoc.ConfigCategory> cats = Lists.newArrayList();
    cats.add(makeConfigCategory(uniquePrefix + CAT_SUFFIX, uniquePrefix));
    cats.add(makeConfigCategory(COMMON_PREFIX + CAT_SUFFIX, uniquePrefix));
    return new ConfigDoc.ConfigGroup(name, cats);
  }
  
  private static ConfigDoc.ConfigCategory makeConfigCategory(String name,
      String uniquePrefix) {      
    List<ConfigDoc.ConfigParam> configs = Lists.newArrayList();
    configs.add(makeConfigParam(uniquePrefix + PARAM_SUFFIX));
    configs.add(makeConfigParam(COMMON_PREFIX + PARAM_SUFFIX));
    return new ConfigDoc.ConfigCategory(name, configs);
  }
  
  /**
   * The mock returns the given name from getTemplateName, and the category check later matches
   * that name against getApiName. getUnit is stubbed because an unstubbed Mockito mock would
   * return null.
   */
  private static ConfigDoc.ConfigParam makeConfigParam(String apiName) {
    ParamSpec<?> ps = mock(ParamSpec.class);
    when(ps.getTemplateName()).thenReturn(apiName);
    when(ps.getUnit()).thenReturn(ParamUnits.NONE);
    return new ConfigDoc.ConfigParam(ps, null, false, null);
  }
  
  /**
   * All three versions are expected, and each merged version is checked against the prefixes that
   * can reach it. Worked case: VERSION_A comes only from doc A, so B is pruned and its services
   * must be exactly A-Service and C-Service. COMMON_VERSION keeps both prefixes, giving A-, B- and
   * C-Service.
   */
  private void validateMergedDoc(ConfigDoc docA, ConfigDoc docB,
      ConfigDoc merged) {
    Set<Release> expectedVersions =
        ImmutableSet.of(VERSION_A, VERSION_B, COMMON_VERSION);
    Set<String> uniquePrefixes = ImmutableSet.of(PREFIX_A, PREFIX_B);

    for (ConfigDoc.VersionConfig version : merged.getCdhPropertiesByVersion()) {
      assertTrue(expectedVersions.contains(version.getRelease()));
      validateMergedVersion(version,
          pruneExpectedUniquePrefixes(uniquePrefixes, version.getRelease()));
    }
    assertEquals(expectedVersions.size(),
        merged.getCdhPropertiesByVersion().size());
    verifyListSorted(merged.getCdhPropertiesByVersion());
    
    // A top-level section is checked with both prefixes when both inputs had it and with one
    // prefix when only one did. When neither input had it, nothing is checked. Its own name (MGMT,
    // HOSTS, CM) is never split, since it carries no prefix.
    if ((docA.getMgmtService() != null) && (docB.getMgmtService() != null)) {
      validateMergedService(merged.getMgmtService(), uniquePrefixes);
    } else if (docA.getMgmtService() != null) {
      validateMergedService(merged.getMgmtService(), ImmutableSet.of(PREFIX_A));
    } else if (docB.getMgmtService() != null) {
      validateMergedService(merged.getMgmtService(), ImmutableSet.of(PREFIX_B));
    }

    if ((docA.getHosts() != null) && (docB.getHosts() != null)) {
      validateMergedGroup(merged.getHosts(), uniquePrefixes);
    } else if (docA.getHosts() != null) {
      validateMergedGroup(merged.getHosts(), ImmutableSet.of(PREFIX_A));
    } else if (docB.getHosts() != null) {
      validateMergedGroup(merged.getHosts(), ImmutableSet.of(PREFIX_B));
    }

    if ((docA.getCm() != null) && (docB.getCm() != null)) {
      validateMergedGroup(merged.getCm(), uniquePrefixes);
    } else if (docA.getCm() != null) {
      validateMergedGroup(merged.getCm(), ImmutableSet.of(PREFIX_A));
    } else if (docB.getCm() != null) {
      validateMergedGroup(merged.getCm(), ImmutableSet.of(PREFIX_B));
    }
  }

  private void validateMergedVersion(ConfigDoc.VersionConfig merged,
      Set<String> expectedUniquePrefixes) {
    // Comparing the set size with the list size after the membership loop also rules out
    // duplicates, because the expected names are distinct.
    Set<String> expectedServiceTypes =
        getExpectedNames(expectedUniquePrefixes, SERVICE_SUFFIX);
    for (ConfigDoc.ServiceConfig service : merged.getServices()) {
      assertTrue(expectedServiceTypes.contains(service.getServiceType()));
      validateMergedService(service, pruneExpectedUniquePrefixes(
          expectedUniquePrefixes, service.getServiceType()));
    }
    assertEquals(expectedServiceTypes.size(), merged.getServices().size());
    verifyListSorted(merged.getServices());
  }
  
  private void validateMergedService(ConfigDoc.ServiceConfig merged,
      Set<String> expectedUniquePrefixes) {
    Set<String> expectedGroupNames =
        getExpectedNames(expectedUniquePrefixes, GROUP_SUFFIX);
    for (ConfigDoc.ConfigGroup group : merged.getRoleTypes()) {
      assertTrue(expectedGroupNames.contains(group.getName()));
      validateMergedGroup(group, pruneExpectedUniquePrefixes(
          expectedUniquePrefixes, group.getName()));
    }
    assertEquals(expectedGroupNames.size(), merged.getRoleTypes().size());
    verifyListSorted(merged.getRoleTypes());
  }
  
  private void validateMergedGroup(ConfigDoc.ConfigGroup merged,
      Set<String> expectedUniquePrefixes) {
    Set<String> expectedCatNames =
        getExpectedNames(expectedUniquePrefixes, CAT_SUFFIX);
    for (ConfigDoc.ConfigCategory cat : merged.getCategories()) {
      assertTrue(expectedCatNames.contains(cat.getName()));
      validateMergedCategory(
          cat, pruneExpectedUniquePrefixes(expectedUniquePrefixes, cat.getName()));
    }
    assertEquals(expectedCatNames.size(), merged.getCategories().size());
    verifyListSorted(merged.getCategories());
  }
  
  /**
   * Worked count: under the common version's C-Service, C-Group and C-Category, the expected
   * params are A-Param, B-Param and C-Param, so the size must be 3. Under an A-prefixed parent it
   * is 2.
   */
  private void validateMergedCategory(ConfigDoc.ConfigCategory merged,
      Set<String> expectedUniquePrefixes) {
    Set<String> expectedParamApiNames =
        getExpectedNames(expectedUniquePrefixes, PARAM_SUFFIX);
    for (ConfigDoc.ConfigParam param : merged.getConfigs()) {
      assertTrue(expectedParamApiNames.contains(param.getApiName()));
    }
    assertEquals(expectedParamApiNames.size(), merged.getConfigs().size());
    verifyListSorted(merged.getConfigs());
  }
  
  /**
   * The C name is always expected, and each remaining unique prefix adds one more, giving one to
   * three names.
   */
  private Set<String> getExpectedNames(Set<String> expectedUniquePrefixes,
      String suffix) {
    ImmutableSet.Builder<String> expectedNames = ImmutableSet.builder();
    expectedNames.add(COMMON_PREFIX + suffix);
    for (String prefix : expectedUniquePrefixes) {
      expectedNames.add(prefix + suffix);
    }
    return expectedNames.build();
  }
  
  /**
   * A child with the common major keeps every prefix. One with A's major drops B, and any other
   * version is taken to be B's and drops A.
   */
  private Set<String> pruneExpectedUniquePrefixes(
          Set<String> expectedUniquePrefixes, Release childVersion) {
    if (childVersion.sameMajor(COMMON_VERSION)) {
      return expectedUniquePrefixes;
    }
    String otherPrefix = childVersion.sameMajor(VERSION_A) ? PREFIX_B : PREFIX_A;
    return Sets.difference(expectedUniquePrefixes, ImmutableSet.of(otherPrefix));
  }

  /**
   * The same rule, applied by name prefix: a C child may hold content from both docs, while an A
   * or B child holds only its own. The assert fails for any name without a "-".
   */
  private Set<String> pruneExpectedUniquePrefixes(
          Set<String> expectedUniquePrefixes, String childName) {
    List<String> parts = ImmutableList.copyOf(NAME_SPLITTER.split(childName));
    assertEquals(2, parts.size());
    String childPrefix = parts.get(0);
    if (childPrefix.equals(COMMON_PREFIX)) {
      return expectedUniquePrefixes;
    }
    String otherPrefix = childPrefix.equals(PREFIX_A) ? PREFIX_B : PREFIX_A;
    return Sets.difference(expectedUniquePrefixes, ImmutableSet.of(otherPrefix));
  }
  
  /**
   * Passes when each element compares no greater than the next, so equal neighbours are allowed;
   * empty and one-element lists pass trivially.
   */
  private <K extends Comparable<K>, T extends ConfigDoc.KeyedComparable<K>> void
      verifyListSorted(List<T> list) {
    T prev = null;
    for (T current : list) {
      assertTrue(prev == null || prev.compareTo(current) <= 0);
      prev = current;
    }
  }

  /**
   * Writes doc A, doc B and their merge as indented JSON to files named args[0] plus "-A", "-B"
   * and "-AB"; args[0] must be supplied.
   */
  public static void main(String[] args) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);

    BufferedWriter out = new BufferedWriter(
        new FileWriter(args[0] + "-" + PREFIX_A));
    ConfigDoc docA = makeConfigDoc(VERSION_A, PREFIX_A, true, true, true);
    mapper.writeValue(out, docA);
    out.close();

    out = new BufferedWriter(new FileWriter(args[0] + "-" + PREFIX_B));
    ConfigDoc docB = makeConfigDoc(VERSION_B, PREFIX_B, true, true, true);
    mapper.writeValue(out, docB);
    out.close();

    out = new BufferedWriter(new FileWriter(args[0] + "-" + PREFIX_A + PREFIX_B));
    mapper.writeValue(out, ConfigDocMerger.merge(docA, docB));
    out.close();
  }
}
