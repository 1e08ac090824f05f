/*
 * Lists the attribute names that events carry. Each constant holds its index field type, whether a
 * filter may OR several values on it, and whether its values stay out of the catch-all field. A
 * map keyed by name is built once when the class loads. safeAttribute and the static geti18nLabel
 * look names up in it, so an unknown name gives null instead of the exception valueOf throws.
 * Message keys are the constant name in lower case after a fixed prefix.
 */
package com.wellerix.cmf.event;

import com.google.common.collect.ImmutableMap;

/**
 * Names of the attributes that events carry. Each attribute has the field type it is indexed
 * with, whether a filter on it may take several values joined by OR, and whether its values stay
 * out of the free-text catch-all field.
 */
public enum EventAttribute {
  /**
   * The arguments are field type, orrable, and excluded from catch-all. ACTIVITY_ID can take
   * several OR-ed filter values, and its text is searchable through the catch-all field.
   */
  ACTIVITY_ID(AttributeFieldType.STRING, true, false),
  ACTIVITY_NAME(AttributeFieldType.STRING, true, false),
  /**
   * ALERT takes a single value per filter and is kept out of the catch-all field.
   */
  ALERT(AttributeFieldType.STRING, false, true),
  ALERT_SUMMARY(AttributeFieldType.STRING, false, false),
  ALERT_SUPPRESSED(AttributeFieldType.STRING, false, true),
  ALERT_SUPPRESSION_REASON(AttributeFieldType.STRING, false, false),
  BAD_TEST_RESULTS(AttributeFieldType.STRING, true, true),
  CATEGORY(AttributeFieldType.STRING, true, false),
  CLUSTER(AttributeFieldType.STRING, true, false),
  CLUSTER_DISPLAY_NAME(AttributeFieldType.STRING, true, false),
  CLUSTER_ID(AttributeFieldType.STRING, true, true),
  COLUMN_FAMILY(AttributeFieldType.STRING, true, false),
  COMMAND(AttributeFieldType.STRING, true, false),
  COMMAND_ARGS(AttributeFieldType.STRING, false, true),
  COMMAND_ID(AttributeFieldType.STRING, true, true),
  COMMAND_RESULT(AttributeFieldType.STRING, false, false),
  COMMAND_STATUS(AttributeFieldType.STRING, true, false),
  COMPACTION_REQUESTED(AttributeFieldType.STRING, true, false),
  CONCERNING_TEST_RESULTS(AttributeFieldType.STRING, true, true),
  CONTENT(AttributeFieldType.STRING, false, false),
  /**
   * LONG attributes such as CREATE_TIMESTAMP are indexed as numbers for range comparisons, and no
   * LONG attribute in this list is orrable.
   */
  CREATE_TIMESTAMP(AttributeFieldType.LONG, false, false),
  DAUGHTER_REGIONS(AttributeFieldType.STRING, true, false),
  DISABLED_TEST_RESULTS(AttributeFieldType.STRING, true, true),
  /**
   * DURATION is indexed as text, so unlike the LONG DURATION_MS it takes no numeric range
   * comparison.
   */
  DURATION(AttributeFieldType.STRING, true, false),
  DURATION_MS(AttributeFieldType.LONG, false, false),
  EVENTCODE(AttributeFieldType.STRING, true, false),
  EVENT_VERSION(AttributeFieldType.STRING, true, true),
  EXCEPTION_TYPES(AttributeFieldType.STRING, true, false),
  EXTERNAL_ACCOUNT_NAME(AttributeFieldType.STRING, true, false),
  EXTERNAL_ACCOUNT_TYPE(AttributeFieldType.STRING, true, false),
  FILE_COUNT(AttributeFieldType.STRING, true, false),
  FILE_SIZE(AttributeFieldType.STRING, true, false),
  FILE_SIZE_BYTES(AttributeFieldType.LONG, false, false),
  GOOD_TEST_RESULTS(AttributeFieldType.STRING, true, true),
  HBASE_CANARY_ERRORS(AttributeFieldType.STRING, false, false),
  HBASE_CANARY_TABLE_RESULTS(AttributeFieldType.STRING, false, true),
  HBASE_CANARY_TOTAL_REGIONS(AttributeFieldType.LONG, false, false),
  HBASE_CANARY_UNHEALTHY_REGION_COUNT(AttributeFieldType.LONG, false, false),
  HBASE_HBCK_RESULTS(AttributeFieldType.STRING, false, true),
  HEALTH_TEST_NAME(AttributeFieldType.STRING, true, false),
  HEALTH_TEST_RESULTS(AttributeFieldType.STRING, false, true),
  HOSTS(AttributeFieldType.STRING, true, false),
  HOST_IDS(AttributeFieldType.STRING, true, true),
  HOST_TEMPLATE(AttributeFieldType.STRING, true, false),
  LOG_LEVEL(AttributeFieldType.STRING, false, false),
  MESSAGE_CODES(AttributeFieldType.STRING, true, true),
  MONITOR_STARTUP(AttributeFieldType.STRING, false, true),
  NAMESERVICE(AttributeFieldType.STRING, true, false),
  NEW_USER_NAME(AttributeFieldType.STRING, true, false),
  PARCEL_PRODUCT(AttributeFieldType.STRING, true, false),
  PARCEL_VERSION(AttributeFieldType.STRING, true, false),
  PATH(AttributeFieldType.STRING, true, false),
  PRIORITY(AttributeFieldType.LONG, false, false),
  RACK_ID(AttributeFieldType.STRING, false, false),
  REGION(AttributeFieldType.STRING, true, false),
  /**
   * REQUEST_TIME_NANOS is indexed as a STRING even though it holds a time, so numeric range
   * queries do not apply to it.
   */
  REQUEST_TIME_NANOS(AttributeFieldType.STRING, true, true),
  REVISION(AttributeFieldType.STRING, true, false),
  ROLE(AttributeFieldType.STRING, true, false),
  ROLE_CONFIG_GROUP(AttributeFieldType.STRING, true, false),
  ROLE_DISPLAY_NAME(AttributeFieldType.STRING, true, false),
  ROLE_TYPE(AttributeFieldType.STRING, true, false),
  SEQUENCE_ID(AttributeFieldType.STRING, true, true),
  SERVICE(AttributeFieldType.STRING, true, false),
  SERVICE_DISPLAY_NAME(AttributeFieldType.STRING, true, false),
  SERVICE_TYPE(AttributeFieldType.STRING, true, false),
  SEVERITY(AttributeFieldType.STRING, false, false),
  STACKTRACE(AttributeFieldType.STRING, false, true),
  SUMMARY_ATTRIBUTE(AttributeFieldType.STRING, true, true),
  SUMMARY_FIELDS(AttributeFieldType.STRING, true, true),
  SUMMARY_GROUP_BY_KEY(AttributeFieldType.STRING, true, true),
  SUMMARY_GROUP_BY_VALUE(AttributeFieldType.STRING, true, true),
  SUMMARY_TIME_RANGE(AttributeFieldType.STRING, true, true),
  SUMMARY_TOTAL(AttributeFieldType.STRING, true, true),
  TABLE(AttributeFieldType.STRING, true, false),
  UNKNOWN_TEST_RESULTS(AttributeFieldType.STRING, true, true),
  URL(AttributeFieldType.STRING, false, true),
  USER(AttributeFieldType.STRING, true, false),
  USER_ROLE(AttributeFieldType.STRING, true, false);

  /**
   * How an attribute's values are indexed: as text, or as numbers that range queries compare.
   */
  public static enum AttributeFieldType {
    STRING,
    LONG
  }

  private static final String I18N_PREFIX = "label.eventAttribute.";

  /**
   * Filled by the static block below, which runs after every constant exists, so values() is
   * complete there.
   */
  private static final ImmutableMap<String, EventAttribute> BY_NAME;

  static {
    ImmutableMap.Builder<String, EventAttribute> b = ImmutableMap.builder();
    for (EventAttribute a : values()) {
      // Keys are the exact constant names, so lookups are case-sensitive: "ALERT" is found and
      // "alert" is not.
      b.put(a.name(), a);
    }
    BY_NAME = b.build();
  }

  private final AttributeFieldType fieldType;
  private final boolean orrable;
  private final boolean excludedFromCatchAll;

  private EventAttribute(AttributeFieldType fieldType, boolean orrable,
      boolean excludedFromCatchAll) {
    this.fieldType = fieldType;
    this.orrable = orrable;
    this.excludedFromCatchAll = excludedFromCatchAll;
  }

  public AttributeFieldType getFieldType() {
    return fieldType;
  }

  public boolean isOrrable() {
    return orrable;
  }

  public boolean isExcludedFromCatchAll() {
    return excludedFromCatchAll;
  }

  /**
   * The message key of this attribute's label.
   */
  public String geti18nLabel() {
    // For ALERT_SUMMARY this gives label.eventAttribute.alert_summary.
    return I18N_PREFIX + name().toLowerCase();
  }

  /**
   * The message key of the label of the attribute with the given name, or null when no attribute
   * has that name.
   */
  public static String geti18nLabel(String name) {
    // A null or unknown name gives null here instead of throwing.
    EventAttribute attr = safeAttribute(name);
    return attr == null ? null : attr.geti18nLabel();
  }

  /**
   * The field type of attributes that are not listed here.
   */
  public static AttributeFieldType getDefaultFieldType() {
    // STRING, so an attribute name outside this enum is indexed as text.
    return AttributeFieldType.STRING;
  }

  /**
   * Returns the attribute with the given name, or null when the name is null or unknown.
   */
  public static EventAttribute safeAttribute(String name) {
    // A map lookup instead of valueOf, which throws for a name with no constant; a null name
    // returns null before the lookup.
    return name == null ? null : BY_NAME.get(name);
  }
}
