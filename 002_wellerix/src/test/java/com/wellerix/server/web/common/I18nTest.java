package com.wellerix.server.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.WorkAggregatesConfigException;
import com.wellerix.cmf.service.mgmt.FirehoseServerRoleHandler;
import com.wellerix.cmon.MetricSchemaResourceTest;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.WorkAggregatesConfig;
import com.wellerix.cmon.firehose.Constants;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.reports.ReportCategory;
import com.wellerix.reports.TimeAggregation;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.TimeSeriesReportSpec;
import com.wellerix.server.web.cmf.HeartbeatDuration;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class I18nTest {
  private Locale currentLocale;

  @BeforeClass
  public static void beforeClass() {
    MonitoringTypes.touch();
    LocaleTestBase.beforeClass();
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  /**
   * Remember the current locale so it can be restored after the test.
   */
  @Before
  public void setupLocale() {
    // The I18n locale is shared state, and tests such as testSimpleMessage change it.
    currentLocale = I18n.getLocale();
  }

  /**
   * After a test we need to reset back the locale.
   */
  @After
  public void cleanupLocale() {
    // This restores the saved locale so a German or unsupported locale does not leak into later
    // tests.
    I18n.setLocale(currentLocale);
  }

  @Test
  public void testSimpleMessage() {
    assertEquals("Property", I18n.t("label.property"));
    assertEquals("Service foo", I18n.t("label.serviceAndName", "foo"));

    // Can switch locale to get German text
    I18n.setLocale(Locale.GERMAN);
    assertEquals("Dienst foo", I18n.t("label.serviceAndName", "foo"));

    // Missing resource
    assertEquals("some.bogusMessage", I18n.t("some.bogusMessage"));
  }

  private void testSpecialCharactersAndDuplicatesInFile(String propertyFileName, Boolean trackGlobally)
      throws IOException {
    // Duplicates are recorded during loading. Format problems are then asserted for this file
    // straight away.
    Properties props = getUniquePropertiesFromFile(propertyFileName, trackGlobally);
    testSpecialCharactersInProp(propertyFileName, props);
  }

  public final static List<String> CONFIG_PROPERTY_FILES = ImmutableList.of(
      "config.common.properties",
      "config.database.properties",
      "config.flume.properties",
      "config.hbase.properties",
      "config.hdfs.properties",
      "config.hive.properties",
      "config.host.properties",
      "config.hue.properties",
      "config.impala.properties",
      "config.mapreduce.properties",
      "config.mgmt.properties",
      "config.auth.properties",
      "config.mr2.properties",
      "config.oozie.properties",
      "config.scm.properties",
      "config.sentry.properties",
      "config.solr.properties",
      "config.sqoop.properties",
      "config.yarn.properties",
      "config.zookeeper.properties",
      "config.externalAccount.properties"
  );

  // Message property files in the web resources
  private static final List<String> OTHER_PROPERTY_FILES_IN_WEB = ImmutableList.of(
      "actionItem.properties",
      "advice.properties",
      "audit.properties",
      "error.properties",
      "label.properties",
      "message.properties",
      "ui.properties",
      "validation.properties"
  );

  // Message property files in the lib resources
  private static final List<String> OTHER_PROPERTY_FILES_IN_LIB = ImmutableList.of(
      "activity.properties",
      "alert.properties",
      "common.properties",
      "event.properties",
      "health.properties",
      "impala.properties",
      "system.properties",
      "tsquery.properties",
      "yarn.properties",
      "message.metrics.properties"
  );

  private static final ImmutableList<String> PROPERTY_FILES = ImmutableList.<String>builder()
      .addAll(CONFIG_PROPERTY_FILES)
      .addAll(OTHER_PROPERTY_FILES_IN_WEB)
      .addAll(OTHER_PROPERTY_FILES_IN_LIB)
      .build();

  private final Map<String, Set<String>> duplicateKeysWithinFiles = new HashMap<String, Set<String>>();
  private final Map<String, Set<String>> duplicateKeysAcrossFiles = new HashMap<String, Set<String>>();

  /**
   * Iterates over all the message-containing properties files using the key, value pair.
   * Extract the message and check if the message has any issues.
   *
   * Any changes in the expected message/text format in the .properties files,
   * tests will be done thru this test before getting into the code.
   * @throws IOException
   */
  @Test
  public void testSpecialCharactersAndDuplicates() throws IOException {
    // Every shared file also feeds the across-file duplicate map, so a key may appear in only one
    // of these files.
    for (String file : PROPERTY_FILES) {
      testSpecialCharactersAndDuplicatesInFile(file, true);
    }
    // No need to test across "other" files, since we use symbolic links
    testSpecialCharactersAndDuplicatesInFile("health_en.properties", false);
    testSpecialCharactersAndDuplicatesInFile("activity_en.properties", false);
    testSpecialCharactersAndDuplicatesInFile("alert_en.properties", false);
    testSpecialCharactersAndDuplicatesInFile("event_en.properties", false);
    testSpecialCharactersAndDuplicatesInFile("health_zh_CN.properties", false);
    testSpecialCharactersAndDuplicatesInFile("activity_zh_CN.properties", false);
    testSpecialCharactersAndDuplicatesInFile("alert_zh_CN.properties", false);
    testSpecialCharactersAndDuplicatesInFile("event_zh_CN.properties", false);
    // Must run last, after every file has been loaded into the duplicate maps. JUnit makes a new
    // instance for each test method, so the maps start empty here.
    testDuplicates();
  }

  private void testSpecialCharactersInProp(String propertyFileName, Properties prop)
      throws IOException {
    Enumeration<?> keys = prop.propertyNames();
    Map<String, String> errors = Maps.newLinkedHashMap();

    // Loop through each property in the file
    while (keys.hasMoreElements()) {
      String key = keys.nextElement().toString();
      String value = (String) prop.getProperty(key);
      validateMessageValue(key, value, errors);
    }
    // All errors are printed before the assert, so one run lists every bad value in the file, not
    // just the first.
    for (Map.Entry<String, String> error: errors.entrySet()) {
      System.out.println(error.getValue());
      System.out.println(error.getKey());
      System.out.println();
    }
    assertTrue(errors.size() + " errors in " + propertyFileName, errors.size() == 0);
  }

  private void testDuplicates() {
    for (Map.Entry<String, Set<String>> entry : duplicateKeysWithinFiles.entrySet()) {
      for (String fileName : entry.getValue()) {
        System.out.println("Duplicate key " + entry.getKey() + " in the file: " + fileName);
      }
    }
    for (Map.Entry<String, Set<String>> entry : duplicateKeysAcrossFiles.entrySet()) {
      Set<String> fileNames = entry.getValue();
      // Only keys found in two or more files are reported. Every other key is recorded with a
      // single file name.
      if (fileNames.size() > 1) {
        String message = "Duplicate key " + entry.getKey() + " across the files:";
        for (String fileName : fileNames) {
          message = message + " " + fileName;
        }
        System.out.println(message);
      }
    }

    // No key may repeat inside any file, including the locale-specific ones.
    assertEquals(0, duplicateKeysWithinFiles.size());
    // Every key seen in a globally tracked file must belong to exactly one file.
    for (Map.Entry<String,Set<String>> entry : duplicateKeysAcrossFiles.entrySet()) {
      assertEquals(1, entry.getValue().size());
    }
  }

  /**
   * Check if there are some special characters present in the value or not.
   * if present then validate if it is in the expected format or not.
   *
   * @param key property key-state, healthstate, etc
   * @param value value of a property
   * @param errors the error message map keyed by the key to add to
   */
  private void validateMessageValue(String key, String value, Map<String, String> errors) {
    // Only values containing "{0}" are treated as format patterns. A value that uses only "{1}" or
    // higher placeholders falls into the plain-text branch below.
    if (value.indexOf("{0}") != -1) {
      // Do not allow any single quote that does not double up to two single quotes
      String strippedValue = value.replaceAll("''", "");
      if (strippedValue.indexOf("'") != -1) {
        // Every error for one value uses the same key, so a later check's message replaces an
        // earlier one for that value.
        errors.put(key + "=" + value,
            "Illegal format. Replace ' with '' or remove the place holder: {0}, {1}, etc.");
      }
      // Enforce that all special characters { and } are inside ''
      strippedValue = value.replaceAll("\\{[0-9]+\\}", "");
      strippedValue = strippedValue.replaceAll("'\\{'", "");
      if (strippedValue.indexOf("{") != -1) {
        errors.put(key + "=" + value,
            "Illegal format. Replace { with '{' or remove the place holder: {0}, {1}, etc.");
      }
      // This starts again from the original value, so quoted '{' is still present and does not
      // affect the } check.
      strippedValue = value.replaceAll("\\{[0-9]+\\}", "");
      strippedValue = strippedValue.replaceAll("'\\}'", "");
      if (strippedValue.indexOf("}") != -1) {
        errors.put(key + "=" + value,
            "Illegal format. Replace } with '}' or remove the place holder: {0}, {1}, etc.");
      }
    } else {
      if (value.indexOf("''") != -1) {
        errors.put(key + "=" + value, "Illegal format. Replace '' with '.");
      } else if (value.indexOf("'{'") != -1) {
        errors.put(key + "=" + value, "Illegal format. Replace '{' with {.");
      } else if (value.indexOf("'}'") != -1) {
        errors.put(key + "=" + value, "Illegal format. Replace '}' with }.");
      }
    }
  }

  /**
   * Read the properties file - keep loading till it hits the last property
   *
   * @param fileName The filename
   * @throws IOException if there's trouble reading the file. This will fail the
   *     test.
   */
  private Properties getPropertiesFromFile(String fileName ) throws IOException {
    // If the resource is missing, the stream is null and load throws a NullPointerException, which
    // fails the test.
    InputStream is = I18nTest.class.getResourceAsStream("/" + fileName);
    Properties prop = new Properties ();
    prop.load(is);
    is.close();
    return prop;
  }

  /**
   * Read the properties file - keep loading till it hits the last property
   * Identify any duplicate keys within that file and if the flag trackGlobally
   * is set, identify any keys within that file and all files it has processed so far.
   *
   * @param fileName The filename
   * @param trackGlobally flag to indicate whether we need to track duplicates across the files
   * @throws IOException if there's trouble reading the file. This will fail the
   *     test.
   */
  private Properties getUniquePropertiesFromFile(String fileName, Boolean trackGlobally) throws IOException {
    InputStream is = I18nTest.class.getResourceAsStream("/" + fileName);
    // Loading goes through the overridden put, so every occurrence of a key is counted, not just
    // the last value that is kept.
    UniqueProperties prop = new UniqueProperties(fileName);
    prop.load(is);
    is.close();

    // Loop through each property in the file and identify any duplicate keys
    prop.processDuplicates(trackGlobally);
    return prop;
  }

  /** Tests that all the enum values have a translation */
  private <T extends Enum<T>> void testTranslationForEnums(Class<T> e,
      String prefix) {
    for (T element : EnumSet.allOf(e)) {
      // The enum constant is lowercased to form the key. For example, prefix "label.hastate." with
      // constant ACTIVE gives "label.hastate.active".
      String key = prefix + element.toString().toLowerCase();
      String result = I18n.t(key);
      // The key is passed both as the assertion message and as the value the result is compared
      // against by identity.
      assertNotSame(key, key, result);
    }
  }

  @Test
  public void testEnglishSymbolicLink() throws IOException {
    for (String fileName : PROPERTY_FILES) {
      // Each base file must have an _en twin. For example, "ui.properties" needs
      // "ui_en.properties".
      String englishName = fileName.replace(".properties", "_en.properties");
      InputStream is = I18nTest.class.getResourceAsStream("/" + englishName);
      assertNotNull(englishName + " should be present. Run\n: ln -s " +
          fileName +  " " + englishName, is );
    }
  }

  @Test
  public void testHeartbeatDurtionEnums() {
    String prefix= "label.heartbeat.";
    testTranslationForEnums(HeartbeatDuration.class, prefix);
  }

  @Test
  public void testFileSearchTypeEnums() {
    String prefix = "label.fileSearch.";
    testTranslationForEnums(FileSearchType.class, prefix);
  }

  @Test
  public void testParamContext() {
    String prefix = "label.filter.";
    testTranslationForEnums(ParamSpec.ParamContext.class, prefix);
  }

  @Test
  public void testCommandStateEnums() {
    String prefix= "label.commandState.";
    testTranslationForEnums(Enums.CommandState.class, prefix);
  }

  @Test
  public void testCommissionStateEnums() {
    String prefix= "ui.commissionState.";
    testTranslationForEnums(CommissionState.class, prefix);
  }

  @Test
  public void testNameNodeHAStateEnums() {
    String prefix= "label.hastate.";
    testTranslationForEnums(NameNodeHAState.class, prefix);
  }

  @Test
  public void testProductFeatureEnums() {
    String prefix= "label.feature.";
    testTranslationForEnums(ProductState.Feature.class, prefix);
  }

  /**
   * Test that all {@link com.wellerix.cmon.kaiser.HealthTestDescriptor}s
   * have a short message translation.
   */
  @Test
  public void testHealthTestShortDescriptions() {
    String missing = "";
    for (HealthTestDescriptor d: AllTestDescriptors.getAll()) {
      // Missing keys are collected first, so one failure lists all of them on separate lines.
      if (!I18n.present(d.getShortDescriptionKey())) {
        missing += d.getShortDescriptionKey().key + "\n";
      }
    }
    if (!missing.equals("")) {
      System.out.println(missing);
      Assert.fail("Missing: " + missing);
    }
  }

  /**
   * Test that all {@link com.wellerix.cmon.kaiser.HealthTestDescriptor}s
   * have a translation.
   */
  @Test
  public void testHealthTestDescriptions() {
    String missing = "";
    for (HealthTestDescriptor d: AllTestDescriptors.getAll()) {
      if (!I18n.present(d.getDescriptionKey())) {
        missing += d.getDescriptionKey().key + "\n";
      }
    }
    if (!missing.equals("")) {
      System.out.println(missing);
      Assert.fail("Missing: " + missing);
    }
  }

  @Test
  public void testSetLocaleUnsupported() {
    // A locale with no resources is not accepted, and I18n falls back to its default locale.
    I18n.setLocale(Locale.TRADITIONAL_CHINESE);
    assertEquals(I18n.getDefaultLocale(), I18n.getLocale());
  }

  @Test
  public void testDisplayStatusEnum() {
    for (DisplayStatus status: DisplayStatus.values()) {
      String result = I18n.t(status.resourceId);
      assertNotSame(status.resourceId, result);
    }
  }

  @Test
  public void testWorkReportTitles() {
    String prefix= "label.reports.";

    // Test for Impala query types
    for (String category : ImmutableList.of("USER", "SERVICE")) {
      String key = prefix + Work.WorkType.IMPALA_QUERY.toString().toLowerCase() + "." + category;
      String result = I18n.t(key);
      assertNotSame(key, result);
    }

    // Test for YARN application types
    for (String category : ImmutableList.of("USER", "YARN_POOL", "IMPALA_QUERY", "SERVICE")) {
      String key = prefix + Work.WorkType.YARN_APPLICATION.toString().toLowerCase() + "." + category;
      String result = I18n.t(key);
      assertNotSame(key, result);
    }
  }

  @Test
  public void testReportCategoryTranslations() {
    for (ReportCategory reportCategory : ReportCategory.values()) {
      // Categories with no title resource id are skipped.
      if (reportCategory.getTitleResourceId() != null) {
        assertTrue(I18n.present(reportCategory.getTitleResourceId()));
      }
    }
  }

  @Test
  public void testWorkAggregateLocalization() throws WorkAggregatesConfigException {
    // The default YARN aggregates JSON is parsed so that every target it defines is checked for a
    // report title.
    String defaultConfig = (String)
        MonitoringParams.YARN_AGGREGATES_CONFIG.getDefaultValueNoVersion();
    List<WorkAggregatesConfig> configs = WorkAggregatesConfig.fromJson(defaultConfig,
        Work.WorkType.YARN_APPLICATION, "YARN-1", 1, FirehoseServerRoleHandler.getDefaultYarnMapreduceCountersMetadataMap());

    ReportCategory reportCategory = ReportCategory.YARN_APPLICATIONS;
    TimeAggregation timeAggregation = TimeAggregation.MONTHLY;

    // Mock the time range and make sure it's valid
    TimeRange mockTimeRange = Mockito.mock(TimeRange.class);
    Mockito.doReturn(true).when(mockTimeRange).isValid();

    for (WorkAggregatesConfig config : configs) {
      for (TimeSeriesEntityType tset : config.getAggregationTargets()) {
        // Skip the cluster entity type
        if (tset.equals(MonitoringTypes.CLUSTER_ENTITY_TYPE)) {
          continue;
        }
        TimeSeriesReportSpec reportSpec = new TimeSeriesReportSpec(
            reportCategory, tset, timeAggregation, mockTimeRange, "http://some-url.com");
        assertTrue(reportSpec.getTitleResourceId() + " not present in resource files.",
            I18n.present(reportSpec.getTitleResourceId()));
      }
    }
  }

  /**
   * Helper to test that the proper keys appear in the property file for
   * display names and descriptions for work attributes.
   *
   * All keys specified in attributeString are tested to make sure that
   * the properties workPrefix + <WorkAttribute> + ".name" and
   * workPrefix + <WorkAttribute> + ".description" exists in the file.
   *
   * Based on {@link com.wellerix.cmon.firehose.Constants#DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES}
   * and {@link com.wellerix.cmon.firehose.Constants#DEFAULT_YARN_SINGLE_APPLICATION_ATTRIBUTES}
   *
   * @param fileName The properties file to test against
   * @param workPrefix The prefix each property should start with
   * @param attributeString The comma-separated list of work attributes
   */
  private void testWorkAttributesNameDesc(String fileName, String workPrefix, String attributeString)
      throws IOException {
    Properties workProperties = getPropertiesFromFile(fileName);

    // The attribute list is joined with commas and split again, so an attribute name containing a
    // comma would be split apart.
    String[] workAttributes = attributeString.split(",");
    for (int i = 0; i < workAttributes.length; i++) {
      String attribute = workAttributes[i];

      String workName = workProperties.getProperty(
          workPrefix + attribute + ".name");
      String workDesc = workProperties.getProperty(
          workPrefix + attribute + ".description");

      assertNotNull(attribute + " has null work attribute name", workName);
      assertNotNull(attribute + " has null work attribute description", workDesc);
      // Assert the names follow a well defined style
      assertEquals(attribute + " has improperly style attribute name",
          MetricSchemaResourceTest.normalizeTitle(workName), workName);
      // Assert descriptions don't have quotation marks. They affect html rendering if present.
      assertFalse(attribute + " has a \" character.",
          workDesc.contains("\""));
    }
  }

  @Test
  public void testImpalaAttributesNameDesc() throws IOException {
    testWorkAttributesNameDesc("impala.properties",
        "impala.analysis.", Joiner.on(",").join(Constants.DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES));
  }

  @Test
  public void testYarnAttributesNameDesc() throws IOException {
    testWorkAttributesNameDesc("yarn.properties",
        "yarn.analysis.", Joiner.on(",").join(Constants.DEFAULT_YARN_SINGLE_APPLICATION_ATTRIBUTES));
  }

  @Test
  public void testLinkCategoryLocalization() throws IOException {
    Properties uiProperties = getPropertiesFromFile("ui.properties");
    for (TimeSeriesEntityType type : TimeSeriesEntityType.getAllTypes()) {
      if (!type.isLinkableInCMUI()) {
        continue;
      }
      String category = type.getCategory();

      // The label key uses the category exactly as given, while the tooltip key below lowercases
      // it.
      String localizedCategoryName = uiProperties.getProperty("ui.entityLinkLabel." + category);
      assertNotNull(category + " has no localized entity link label", localizedCategoryName);

      String localizedTooltip = uiProperties.getProperty("ui.linkTooltip." + category.toLowerCase());
      assertNotNull(category + " has no localized entity link tooltip", localizedTooltip);
    }
  }

  /**
   * Test that version-related resource strings continue to be present for all
   * supported versions.
   */
  @Test
  public void testVersionedLabels() {
    Set<String> properties = ImmutableSet.of(
        "label.cdhVersion.cdh%d",
        "label.cdhVersionTable.version.cdh%d",
        "label.cdhRelease.latest_%d"
    );

    for (Long v : com.wellerix.cmf.Constants.SUPPORTED_MAJOR_CDH_VERSIONS) {
      for (String p : properties) {
        // Each pattern is filled with a supported major version. For example,
        // "label.cdhRelease.latest_%d" with 5 gives "label.cdhRelease.latest_5".
        String label = String.format(p, v);
        // Because a missing key translates to itself, equality here means the label is absent.
        assertNotEquals(I18n.t(label), label);
      }
    }
  }

  /** Helper class that maintains map of unique keys while loading properties from a file */
  private class UniqueProperties extends Properties {
    String fileName;
    Map<String, Integer> keyMap = new HashMap<String, Integer>();

    public UniqueProperties() {
    }

    public UniqueProperties(Properties defaults) {
      super(defaults);
    }

    // Provide file name context for map keys while loading the file
    public UniqueProperties(String fileName) {
      this.fileName = fileName;
    }

    // Add to keymap as property gets set
    @Override
    public synchronized Object put(Object key, Object value) {
      String keyName = key.toString();
      if (! keyName.matches ("^\\s#.")) { // skip properties that are commented out
        // keyMap.put returns the previous count. A repeat stores that count plus one, so a third
        // occurrence records 3.
        Integer count = keyMap.put(keyName, 1);
        if (count != null) {
          keyMap.put(keyName, count.intValue() + 1);
        }
      }
      return super.put(key, value);
    }

    // For duplicate keys within a file, store the key and file into duplicate key map
    // If tracking across files, also store the key and file into duplicate key across files map
    public void processDuplicates(Boolean trackGlobally) {
      // A key with a count above 1 is recorded as a within-file duplicate. A HashSet holds the
      // file names, so reloading the same file adds no extra entry.
      for (Map.Entry<String, Integer> entry : keyMap.entrySet()) {
        if (entry.getValue() > 1) {
          Set<String> fileNames = duplicateKeysWithinFiles.get(entry.getKey());
          if (fileNames == null) {
            fileNames = new HashSet<String>();
          }
          fileNames.add(fileName);
          duplicateKeysWithinFiles.put(entry.getKey(), fileNames);
        }
        // When tracking globally, every key is recorded with this file, whether or not it repeats.
        // testDuplicates then requires each set to have size 1.
        if (trackGlobally) {
          Set<String> fileNames = duplicateKeysAcrossFiles.get(entry.getKey());
          if (fileNames == null) {
            fileNames = new HashSet<String>();
          }
          fileNames.add(fileName);
          duplicateKeysAcrossFiles.put(entry.getKey(), fileNames);
        }
      }
    }

  }
}
