/*
 * Static helpers that read attributes from an Event's map of attribute names to lists of strings.
 * Every getter goes through getAttributeIfExists, which turns a null map, a missing name and an
 * empty list alike into null. Single-value getters then take element 0, and typed getters parse
 * that string into an enum, a boolean or a Long. Names come mostly from EventAttribute.name(), a
 * few from SystemTag tag names or plain string constants. No state is kept, so the methods can be
 * called in any order.
 */
package com.wellerix.cmf.event;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Reads the attributes of events. Getters return null when the event does not have the
 * attribute; single-valued getters return the first value.
 */
public class EventUtil {

  /** Attributes of configuration change events written before the attributes were retired. */
  private static final String OLD_CONFIG_REVISION = "OLD_CONFIG_REVISION";
  /**
   * Kept as plain strings rather than EventAttribute constants, so these keys are read by name
   * only in getOldConfigRevision and getNewConfigRevision.
   */
  private static final String NEW_CONFIG_REVISION = "NEW_CONFIG_REVISION";

  /**
   * Private so the class is used only through its static methods.
   */
  private EventUtil() {
  }

  /**
   * All values of the attribute, or null when the event has none.
   */
  public static List<String> getAttributeIfExists(Event event, String name) {
    // A null attribute map is handled below, so an event without attributes yields null rather
    // than an exception.
    Map<String, List<String>> attrs = event.getAttributes();
    if (attrs == null) {
      return null;
    }
    List<String> values = attrs.get(name);
    // An empty list is reported as null, so every caller can treat null as the only absent case
    // and read element 0 without a bounds check.
    return (values == null || values.isEmpty()) ? null : values;
  }

  /**
   * The first value of the attribute, or null when the event has none.
   */
  public static String getFirstAttributeIfExists(Event event, String name) {
    List<String> values = getAttributeIfExists(event, name);
    // Indexing is safe because getAttributeIfExists never returns an empty list; with values ["a",
    // "b"] this returns "a".
    return values == null ? null : values.get(0);
  }

  public static boolean hasAttribute(Event event, EventAttribute attribute) {
    return getAttributeIfExists(event, attribute.name()) != null;
  }

  /**
   * The number of values of the attribute; 0 when the event does not have it.
   */
  public static int getAttributeListSize(Event event, EventAttribute attribute) {
    List<String> values = getAttributeIfExists(event, attribute.name());
    // A missing and an empty list both count as 0; otherwise this is the list size, so HOSTS
    // ["h1", "h2"] gives 2.
    return values == null ? 0 : values.size();
  }

  public static String getUser(Event event) {
    // Like the other single-value getters below, this returns only the first USER value, or null
    // when there is none.
    return getFirstAttributeIfExists(event, EventAttribute.USER.name());
  }

  public static String getCommand(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.COMMAND.name());
  }

  public static String getCommandId(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.COMMAND_ID.name());
  }

  public static String getCommandStatus(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.COMMAND_STATUS.name());
  }

  public static String getCommandResult(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.COMMAND_RESULT.name());
  }

  public static String getRegion(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.REGION.name());
  }

  public static String getTable(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.TABLE.name());
  }

  public static String getDuration(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.DURATION.name());
  }

  public static String getDurationMs(Event event) {
    // The converted millisecond value comes back as the stored string, not as a number;
    // getDuration gives the raw text.
    return getFirstAttributeIfExists(event, EventAttribute.DURATION_MS.name());
  }

  public static String getFileSize(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.FILE_SIZE.name());
  }

  public static String getFileSizeBytes(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.FILE_SIZE_BYTES.name());
  }

  /**
   * FILE_COUNT stays text here; it is not parsed the way BAD_TEST_RESULTS is.
   */
  public static String getFileCount(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.FILE_COUNT.name());
  }

  public static String getPriority(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.PRIORITY.name());
  }

  public static String getRequestTimeNanos(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.REQUEST_TIME_NANOS.name());
  }

  public static String getColumnFamily(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.COLUMN_FAMILY.name());
  }

  public static String getCompactionRequested(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.COMPACTION_REQUESTED.name());
  }

  public static String getSequenceId(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.SEQUENCE_ID.name());
  }

  public static String getCluster(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.CLUSTER.name());
  }

  public static String getClusterId(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.CLUSTER_ID.name());
  }

  public static String getClusterDisplayName(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.CLUSTER_DISPLAY_NAME.name());
  }

  public static String getServiceType(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.SERVICE_TYPE.name());
  }

  public static String getRoleType(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.ROLE_TYPE.name());
  }

  public static String getRole(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.ROLE.name());
  }

  public static String getRoleDisplayName(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.ROLE_DISPLAY_NAME.name());
  }

  public static String getService(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.SERVICE.name());
  }

  public static String getServiceDisplayName(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.SERVICE_DISPLAY_NAME.name());
  }

  public static Long getRevision(Event event) {
    String revision = getFirstAttributeIfExists(event, EventAttribute.REVISION.name());
    // Long.valueOf is not wrapped here, so a value such as "12a" throws NumberFormatException
    // instead of returning null as safeGetLong does; surrounding spaces are not trimmed either.
    return revision == null ? null : Long.valueOf(revision);
  }

  public static String getParcelProduct(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.PARCEL_PRODUCT.name());
  }

  public static String getParcelVersion(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.PARCEL_VERSION.name());
  }

  public static String getLogLevel(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.LOG_LEVEL.name());
  }

  public static String getUserRole(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.USER_ROLE.name());
  }

  public static String getPath(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.PATH.name());
  }

  public static String getNameservice(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.NAMESERVICE.name());
  }

  public static String getHostTemplate(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.HOST_TEMPLATE.name());
  }

  public static String getRoleConfigGroup(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.ROLE_CONFIG_GROUP.name());
  }

  public static String getExternalAccountName(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.EXTERNAL_ACCOUNT_NAME.name());
  }

  public static String getExternalAccountType(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.EXTERNAL_ACCOUNT_TYPE.name());
  }

  public static String getHealthTestName(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.HEALTH_TEST_NAME.name());
  }

  /**
   * Only the first HOSTS value; getAllHosts returns the whole list.
   */
  public static String getFirstHost(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.HOSTS.name());
  }

  public static String getFirstHostId(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.HOST_IDS.name());
  }

  /**
   * Returns the raw code name even when it is not a known EventCode; getFirstCode does the
   * conversion.
   */
  public static String getFirstCodeString(Event event) {
    return getFirstAttributeIfExists(event, EventAttribute.EVENTCODE.name());
  }

  public static List<String> getAllHosts(Event event) {
    return getAttributeIfExists(event, EventAttribute.HOSTS.name());
  }

  public static List<String> getDaughterRegions(Event event) {
    return getAttributeIfExists(event, EventAttribute.DAUGHTER_REGIONS.name());
  }

  public static List<String> getHealthTestResults(Event event) {
    return getAttributeIfExists(event, EventAttribute.HEALTH_TEST_RESULTS.name());
  }

  public static List<String> getAllExceptionTypes(Event event) {
    return getAttributeIfExists(event, EventAttribute.EXCEPTION_TYPES.name());
  }

  public static List<String> getHBaseCanaryErrors(Event event) {
    return getAttributeIfExists(event, EventAttribute.HBASE_CANARY_ERRORS.name());
  }

  public static List<String> getCommandArgs(Event event) {
    return getAttributeIfExists(event, EventAttribute.COMMAND_ARGS.name());
  }

  /** The event store id of the event. */
  public static String getId(Event event) {
    // Keyed by the SystemTag tag name rather than an EventAttribute name, unlike most getters
    // here.
    return getFirstAttributeIfExists(event, SystemTag.UUID.getTagName());
  }

  public static List<String> getFailedUpgradeSteps(Event event) {
    return getAttributeIfExists(event, SystemTag.FAILED_UPGRADE_STEPS.getTagName());
  }

  public static String getOldConfigRevision(Event event) {
    return getFirstAttributeIfExists(event, OLD_CONFIG_REVISION);
  }

  public static String getNewConfigRevision(Event event) {
    return getFirstAttributeIfExists(event, NEW_CONFIG_REVISION);
  }

  /**
   * The display name of the event's service; the given default when it has none, or the service
   * name when the default is null as well.
   */
  public static String safeGetServiceDisplayName(Event event, String defaultName) {
    // Precedence is SERVICE_DISPLAY_NAME, then defaultName, then SERVICE: with no display name and
    // a default of "svc" the result is "svc", and with both absent it is the SERVICE value, which
    // may itself be null.
    String displayName = getServiceDisplayName(event);
    if (displayName != null) {
      return displayName;
    }
    return defaultName != null ? defaultName : getService(event);
  }

  /** The first code of the event, or null when it has none or the code is unknown. */
  public static EventCode getFirstCode(Event event) {
    return EventCode.safeCode(getFirstCodeString(event));
  }

  /** All known codes of the event; unknown code names are skipped. */
  public static List<EventCode> getAllCodes(Event event) {
    // Starts empty, so callers always get a list, never null, even when the event has no EVENTCODE
    // values.
    List<EventCode> codes = Lists.newArrayList();
    List<String> names = getAttributeIfExists(event, EventAttribute.EVENTCODE.name());
    if (names != null) {
      for (String name : names) {
        // The order of the stored names is kept and duplicates are not removed: for
        // ["EV_USER_CREATED", "bogus", "EV_USER_CREATED"] the result is [EV_USER_CREATED,
        // EV_USER_CREATED].
        EventCode code = EventCode.safeCode(name);
        if (code != null) {
          codes.add(code);
        }
      }
    }
    return codes;
  }

  public static EventSeverity getSeverity(Event event) {
    // safeSeverity maps a missing or unknown name to null, so callers must handle a null severity.
    return EventSeverity.safeSeverity(
        getFirstAttributeIfExists(event, EventAttribute.SEVERITY.name()));
  }

  public static EventCategory getCategory(Event event) {
    return EventCategory.safeCategory(
        getFirstAttributeIfExists(event, EventAttribute.CATEGORY.name()));
  }

  public static boolean isAlert(Event event) {
    // Boolean.parseBoolean is true only for "true" in any case; a missing value, "yes" or "1" all
    // give false.
    return Boolean.parseBoolean(getFirstAttributeIfExists(event, EventAttribute.ALERT.name()));
  }

  public static boolean isHealthCheckEvent(Event event) {
    // A missing or unknown category gives null, which compares unequal, so such events are not
    // health checks.
    return getCategory(event) == EventCategory.HEALTH_CHECK;
  }

  /**
   * An event is about a role when it names one, about a service when it names a service but no
   * role, and about a host when it names a host but neither a role nor a service.
   */
  public static boolean isRoleEvent(Event event) {
    // The three predicates are mutually exclusive: an event naming both a role and a service
    // counts only as a role event, and one naming no role, service or host satisfies none of them.
    return getRole(event) != null;
  }

  public static boolean isServiceEvent(Event event) {
    return !isRoleEvent(event) && getService(event) != null;
  }

  public static boolean isHostEvent(Event event) {
    // Either a host id or a host name is enough; the id is checked first.
    return !isRoleEvent(event) && getService(event) == null
        && (getFirstHostId(event) != null || getFirstHost(event) != null);
  }

  /** The number of bad health test results of a health event; 0 when not given. */
  public static int getNumBadTestResults(Event event) {
    // Parsing goes through safeGetLong, so a missing or non-numeric BAD_TEST_RESULTS value yields
    // 0, as does the literal "0".
    Long n = safeGetLong(event, EventAttribute.BAD_TEST_RESULTS);
    return n == null ? 0 : n.intValue();
  }

  public static Long safeGetHBaseCanaryTotalRegions(Event event) {
    // Null rather than 0 when the value is absent or not a whole number, so callers can tell a
    // missing count from zero.
    return safeGetLong(event, EventAttribute.HBASE_CANARY_TOTAL_REGIONS);
  }

  public static Long safeGetHBaseCanaryUnhealthyRegionCount(Event event) {
    return safeGetLong(event, EventAttribute.HBASE_CANARY_UNHEALTHY_REGION_COUNT);
  }

  /** The first value as a number, or null when it is missing or not a number. */
  private static Long safeGetLong(Event event, EventAttribute attribute) {
    String value = getFirstAttributeIfExists(event, attribute.name());
    if (value == null) {
      return null;
    }
    try {
      // The value is trimmed first, so " 42 " gives 42; a decimal such as "4.2" or an out-of-range
      // number throws NumberFormatException and becomes null.
      return Long.valueOf(value.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
