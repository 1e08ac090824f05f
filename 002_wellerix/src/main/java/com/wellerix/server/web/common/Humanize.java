/*
 * Turns server values such as durations, sizes, event fields, role and service types, and
 * configuration parameter values into display strings for the web UI, and sorts model rows for
 * listing. Most methods read the current locale from I18n, pass the raw value to an inherited
 * process* helper that returns a PreTranslatedResult, and translate that result with I18n.t.
 * Several of them fall back to the raw input when no translation exists. Parameter values follow
 * one of three paths in humanizeParamSpecValue: dual-threshold formatting, complex formatting
 * (redaction, XML or JSON pretty printing, list splitting), or size/time unit conversion. The sort
 * methods copy their input and order it with fixed comparators; no mutable state is shared.
 */
package com.wellerix.server.web.common;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.ThresholdParamSpecHelper;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.xml.XMLUtil;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.enterprise.Pluralize;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.web.cmf.AggregateStatusController;
import com.wellerix.server.web.cmf.logs.LogLevel;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.xml.sax.SAXException;

/**
 * This class contains methods to 'humanize' various data types, like dates,
 * numbers and limits.
 */
public class Humanize extends HumanizeBase {

  /**
   * Joined to camel-case or dotted keys to build translation keys, e.g. "label.host" in
   * humanizeHostType or "label.cpuUsage" from a chart key.
   */
  static final String LABEL_PREFIX = "label.";

  public static final int DEFAULT_REFRESH_INTERVAL = 20;
  private static final String NEW_LINE = "\n";
  /**
   * Used only when a list parameter's separator is not a newline, to rejoin the split parts one
   * per line.
   */
  private static final Joiner NEW_LINE_JOINER = Joiner.on(NEW_LINE);
  /**
   * One shared Gson configured for indented output, reused by formatJSON for every value.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final JsonParser JP = new JsonParser();

  /**
   * A null duration gives "" rather than a translation; the three duration methods differ only in
   * the two boolean flags passed to processDuration, with the long variant setting the first and
   * the very-accurate variant the second.
   */
  public static String humanizeDuration(Duration duration) {
    if (duration == null) {
      return "";
    }
    return I18n.t(processDuration(duration.getMillis(), false, false, I18n.getLocale()));
  }

  public static String humanizeDurationWithLongFormat(Duration duration) {
    if (duration == null) {
      return "";
    }
    return I18n.t(processDuration(duration.getMillis(), true, false, I18n.getLocale()));
  }

  /**
   * Each numeric overload adds I18n.getLocale() and forwards its extra arguments to the matching
   * HumanizeBase overload, so formatting follows the current locale.
   */
  public static <T extends Number> String humanizeNumber(
    final T number) {
    return HumanizeBase.humanizeNumber(number, I18n.getLocale());
  }

  public static <T extends Number> String humanizeNumber(
    final T number,
    final boolean pad) {
    return HumanizeBase.humanizeNumber(number, pad, I18n.getLocale());
  }

  public static <T extends Number> String humanizeNumber(
    final T number,
    final int precision) {
    return HumanizeBase.humanizeNumber(number, precision, I18n.getLocale());
  }

  public static <T extends Number> String humanizeNumber(
    final T number,
    final int precision,
    final boolean pad) {
    return HumanizeBase.humanizeNumber(
      number, precision, pad, I18n.getLocale());
  }

  /**
   * Same delegation as the number overloads, forwarding precision and padding to
   * HumanizeBase.humanizePercentage.
   */
  public static <T extends Number> String humanizePercentage(
    final T number) {
    return HumanizeBase.humanizePercentage(number, I18n.getLocale());
  }

  public static <T extends Number> String humanizePercentage(
    final T number,
    final boolean pad) {
    return HumanizeBase.humanizePercentage(number, pad, I18n.getLocale());
  }

  public static <T extends Number> String humanizePercentage(
                final T number,
                final int precision) {
    return HumanizeBase.humanizePercentage(number, precision, I18n.getLocale());
  }

  public static <T extends Number> String humanizePercentage(
    final T number,
    final int precision,
    final boolean pad) {
    return HumanizeBase.humanizePercentage(
      number, precision, pad, I18n.getLocale());
  }

  public static String humanizeDurationVeryAccurately(Duration duration) {
    if (duration == null) {
      return "";
    }
    return I18n.t(processDuration(duration.getMillis(), false, true, I18n.getLocale()));
  }

  /**
   * The value, null included, goes unchanged to processPerSecond with the current locale.
   */
  public static String humanizePerSecond(Long number) {
    return I18n.t(processPerSecond(number, I18n.getLocale()));
  }

  public static String humanizeDateTimeMedium(Instant instant) {
    return humanizeDateTime(instant, "MM", I18n.getLocale());
  }

  /**
   * The zone name is computed for the same instant, so its daylight or standard form matches the
   * shown time; the two parts are joined by one space.
   */
  public static String humanizeDateTimeMediumAndTZ(Instant instant) {
    return humanizeDateTimeMedium(instant) + " " + getTimezoneDisplayName(instant);
  }

  /**
   * A null date gives the translated no-expiration message; otherwise Joda prints a four-digit
   * year, month and day joined by hyphens.
   */
  public static String humanizeStartDate(final DateTime dt) {
    if (dt == null) {
      return I18n.t("message.license.noExpiration");
    }
    return dt.toString("YYYY-MM-dd");
  }

  public static String humanizeExpiration(final DateTime dt) {
    if (dt == null) {
      return I18n.t("message.license.noExpiration");
    }
    return dt.toString("YYYY-MM-dd");
  }

  /**
   * Same format as the two methods above, but a null date gives the no-deactivation message.
   */
  public static String humanizeDeactivation(final DateTime dt) {
    if (dt == null) {
      return I18n.t("message.license.noDeactivation");
    }
    return dt.toString("YYYY-MM-dd");
  }

  /**
   * Seconds are multiplied by 1000 in long arithmetic before formatting as milliseconds.
   */
  public static String humanizeSeconds(final long seconds) {
    return humanizeMilliseconds(seconds * 1000);
  }

  /**
   * The cast drops fractions of a millisecond, e.g. 1.2345 seconds becomes 1234 ms.
   */
  public static String humanizeSeconds(final double seconds) {
    return humanizeMilliseconds((long) (seconds * 1000));
  }

  /**
   * A null result from processMilliseconds becomes an empty string instead of being translated.
   */
  public static String humanizeMilliseconds(Long ms) {
    PreTranslatedResult result = processMilliseconds(ms, I18n.getLocale());
    return result == null ? "" : I18n.t(result);
  }

  /**
   * As with milliseconds, a null result from processNanoseconds gives "".
   */
  public static String humanizeNanoseconds(Long ns) {
    PreTranslatedResult result = processNanoseconds(ns, I18n.getLocale());
    return result == null ? "" : I18n.t(result);
  }

  /**
   * Returns the name of the timezone on the cluster.
   */
  public static String getTimezoneDisplayName() {
    // Uses the JVM default TimeZone evaluated at the current moment, so the short name reflects
    // whether daylight time is in effect now.
    return getTimezoneDisplayNameWithStyle(Instant.now(), TimeZone.SHORT);
  }
  public static String getTimezoneDisplayName(Instant instant) {
    return getTimezoneDisplayNameWithStyle(instant, TimeZone.SHORT);
  }

	public static String getTimezoneFullDisplayName(Instant instant) {
		return getTimezoneDisplayNameWithStyle(instant, TimeZone.LONG);
	}

  /**
   * A null instant gives "". The name is localized to the current locale and picks the daylight or
   * standard variant for that instant, so one zone can yield different names across a year; style
   * is TimeZone.SHORT or TimeZone.LONG.
   */
  @VisibleForTesting
  protected static String getTimezoneDisplayNameWithStyle(Instant instant, int style) {
    if (instant == null) {
      return "";
    }

    long timestamp = instant.getMillis();
    TimeZone timezone = TimeZone.getDefault();
    //always use the inDaylightTime of the instant being inquired
    boolean inDaylightTime = timezone.inDaylightTime(new Date(timestamp));
    String timezoneDisplayName =
            timezone.getDisplayName(inDaylightTime, style, I18n.getLocale());

    return timezoneDisplayName;
  }


  /**
   * Returns the offset in milliseconds of the timezone on the cluster at the
   * given instant.
   */
  public static int getTimezoneOffset(Instant instant) {
    // The instant must be non-null. TimeZone.getOffset(long) includes daylight saving in effect
    // then, e.g. a zone one hour ahead of UTC that is in daylight time returns 7,200,000.
    long timestamp = instant.getMillis();
    TimeZone timezone = TimeZone.getDefault();
    //always use the inDaylightTime of the instant being inquired
    int timezoneOffset = timezone.getOffset(timestamp);

    return timezoneOffset;
  }

  /**
   * Button constants mix literal labels such as "Don't Delete" with camel-case identifiers such as
   * "applyTemplate", so not every value is display text.
   */
  public static class ButtonValues {
    public final static String ADD = "Add";
    public final static String ASSIGN_RACKS = "Set Rack";
    public final static String ASSIGN_UPGRADE_DOMAIN = "Set Upgrade Domain";
    public final static String CONTINUE = "Continue";
    public final static String DELETE = "Delete";
    public final static String REMOVE_FROM_CLUSTER = "removeFromCluster";
    public final static String REGENERATE_KEYTAB = "HostsRegenerateKeytab";
    public final static String DONT_DELETE = "Don't Delete";
    public final static String MAINTENANCE_MODE_ENTER = "maintenanceModeEnter";
    public final static String MAINTENANCE_MODE_EXIT = "maintenanceModeExit";
    public final static String ROLLING_RESTART = "Rolling Restart";
    public final static String APPLY_HOST_TEMPLATE = "applyTemplate";
  }

  public static class HostsCommandActionValues {
    public final static String START_ROLES = "hostsBringUp";
    public final static String STOP_ROLES = "hostsBringDown";
    public final static String REGENERATE_KEYTAB = "regenerateKeytab";
    public final static String REMOVE_FROM_CLUSTER = "remove";
  }

  /**
   * An enum-style name in title case, "NOT_AVAILABLE" giving "Not Available".
   */
  public static String getTitleCase(String s) {
    // StringUtils.split drops empty tokens, so "_NOT__AVAILABLE" also gives "Not Available"; a
    // null input yields null through the commons-lang calls.
    return WordUtils.capitalizeFully(StringUtils.join(StringUtils.split(s, '_'), ' '));
  }

  public static String humanizeRoleConfigGroup(DbRoleConfigGroup group) {
    return group.getDisplayName();
  }

  public static String humanizeCommandState(String state) {
    // The state is lowercased into the key, so "RUNNING" looks up "label.commandState.running"; a
    // null state throws NullPointerException.
    return I18n.t("label.commandState." + state.toLowerCase());
  }

  /**
   * Humanize the roleType but also map GATEWAY roles to Client.
   */
  public static String humanizeRoleTypeAsConfigGroup(String roleType) {
    if ("GATEWAY".equals(roleType)) {
      return I18n.t("label.client");
    }
    return humanizeRoleType(roleType);
  }

  /**
   * Both byte methods return "" for null and differ only in the rounding flag given to
   * processBytes.
   */
  public static String humanizeBytes(Long bytes) {
    if (bytes == null) {
      return "";
    }
    return I18n.t(processBytes(bytes, true, I18n.getLocale()));
  }

  public static String humanizeBytesWithoutRounding(Long bytes) {
    if (bytes == null) {
      return "";
    }
    return I18n.t(processBytes(bytes, false, I18n.getLocale()));
  }

  public static String humanizeBytesPerSec(Long bytesPerSec) {
    if (bytesPerSec == null) {
      return "";
    }
    return I18n.t(processBytesPerSec(bytesPerSec, I18n.getLocale()));
  }

  public static String humanizeByteSeconds(double value) {
    // Values below 1024^4 (1,099,511,627,776) print as whole byte seconds; larger ones are divided
    // by 1024^3 for GiB seconds and by 3600 for hours, so 2·1024^4 gives 2048 GiB seconds, about
    // 0.57 GiB hours, shown with one decimal. The unit words are fixed English text.
    if (value < Math.pow(1024, 4)) {
      return humanizeNumber(value, 0) + " byte seconds";
    }
    double gbSec = value / Math.pow(1024, 3);
    double gbHours = gbSec / 3600;
    return humanizeNumber(gbHours, 1) + " GiB hours";
  }

  /**
   * Systematically humanize a list of chart keys.
   * @param chartKeys
   * @return a humanized array of chart keys
   */
  public static String[] humanizeChartKeys(String[] chartKeys) {
    // A null array yields an empty array; a null element stays null in the result.
    if (chartKeys == null) {
      return new String[0];
    }

    String[] result = new String[chartKeys.length];

    for (int i=0; i < chartKeys.length; i++) {
      result[i] = translateChartKey(chartKeys[i]);
    }

    return result;
  }

  private static String translateChartKey(String chartKey) {
    if (chartKey == null) return null;
    // Guava turns "CPU_USAGE" into "cpuUsage", which is then looked up as "label.cpuUsage".
    String camelCaseKey =
            CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, chartKey);
    return I18n.t(LABEL_PREFIX + camelCaseKey);
  }

  /**
   * Convert spaces and colons to hyphens to transform "upper case phrase" into
   * "lower-case-id"
   *
   * @param text string
   * @return lower-case-id
   */
  public static String translateToId(String text) {
    if (text == null) {
      return "";
    }
    // Each space and colon becomes its own hyphen, so "Upper Case: Phrase" gives
    // "upper-case--phrase".
    return text.toLowerCase().replace(" ", "-").replace(":","-");
  }

  public static String humanizeAttributeName(EventAttribute attribute) {
    // When EventAttribute has no label key for the name, the enum's toString is shown
    // untranslated.
    String i18nKey = EventAttribute.geti18nLabel(attribute.name());
    return i18nKey == null ? attribute.toString() : I18n.t(i18nKey);
  }

  public static String humanizeServiceType(String serviceType) {
    // Without a translation for the result, the raw service type is returned; the plural and
    // role-type variants below use the same fallback.
    PreTranslatedResult result = processServiceType(serviceType);
    return I18n.present(result) ? I18n.t(result) : serviceType;
  }

  public static String humanizeServiceTypePlural(String serviceType) {
    PreTranslatedResult result = processServiceTypePlural(serviceType);
    return I18n.present(result) ? I18n.t(result) : serviceType;
  }

  public static String humanizeRoleType(String roleType) {
    PreTranslatedResult result = processRoleType(roleType);
    return I18n.present(result) ? I18n.t(result) : roleType;
  }

  public static String humanizeRoleTypePlural(String roleType) {
    PreTranslatedResult result = processRoleTypePlural(roleType);
    return I18n.present(result) ? I18n.t(result) : roleType;
  }

  public static String abbreviateRoleType(String roleType) {
    final String NOT_UPPER_CASE_NUMERIC_REGEX = "[^A-Z0-9]";
    // Only ASCII capitals and digits survive, so a display name "Name Node" becomes "NN"; with no
    // translation the raw type is filtered instead, leaving "DATANODE" unchanged.
    return humanizeRoleType(roleType).replaceAll(NOT_UPPER_CASE_NUMERIC_REGEX, "");
  }

  public static String humanizeHostType() {
    return I18n.t(LABEL_PREFIX + "host");
  }

  public static PreTranslatedResult processRoleLink(
      String serviceType,
      String roleType,
      String key) {
    // Both types are lowercased but the key suffix is kept as given: ("HDFS", "NAMENODE", "webUi")
    // gives "label.hdfs.namenode.webUi". Both types must be non-null.
    String k = String.format("%s%s.%s.%s", LABEL_PREFIX, serviceType.toLowerCase(), roleType.toLowerCase(), key);
    return new PreTranslatedResult(k);
  }

  /**
   * Translate the link label defined in the service/role descriptor file for a WebUI role. If it is not defined,
   * return the default value instead;
   * @param serviceType
   * @param roleType
   * @param key
   * @param defaultValue
   * @return human-friendly string for the link label
   */
  public static String humanizeRoleLink(String serviceType, String roleType, String key, String defaultValue) {
    PreTranslatedResult result = processRoleLink(serviceType, roleType, key);
    // The default value is returned as given, without translation, when the key has no entry.
    if (!I18n.present(result)) {
      return defaultValue;
    } else {
      return I18n.t(result);
    }
  }

  /**
   * Like humanizeHostType, but with count;
   * for now all strings belong to common namespace.
   */
  public static String humanizeHostTypeWithCount(int count) {
    return humanizeWithCount("common.host.type", count);
  }

  public static String humanizeRoleTypeWithCount(String key, int count) {
    // A null result yields null, not the raw type; otherwise the result's key becomes the base for
    // the count-specific keys.
    PreTranslatedResult result = processRoleType(key);
    if (result == null) {
      return null;
    } else {
      return humanizeWithCount(result.key, count);
    }
  }

  private static String humanizeWithCount(String key, int count) {
    // A current locale unknown to SupportedLocale falls back to English plural rules.
    SupportedLocale locale = SupportedLocale.fromLocale(I18n.getLocale());
    if (locale == null) {
      locale = SupportedLocale.ENGLISH;
    }
    String keyToUse = key;
    // For "common.host.type" and a count Pluralize treats as plural, the key becomes
    // "common.host.type.pluralWithCount", otherwise "common.host.type.singularWithCount".
    if (Pluralize.isPlural(locale, count)) {
      keyToUse = keyToUse + ".pluralWithCount";
    } else {
      keyToUse = keyToUse + ".singularWithCount";
    }
    // the count is passed as a parameter to the translation string rather
    // than incorporated into the key
    return I18n.t(keyToUse, Integer.toString(count));
  }

  public static String humanizeEventCode(String code) {
    PreTranslatedResult result = processEventCode(code);
    // The event code, category and severity helpers return the raw string when the process method
    // yields null, rather than checking I18n.present.
    return result == null ? code : I18n.t(result);
  }

  public static List<String> humanizeEventCodes(List<EventCode> codes) {
    // Keeps input order and uses each code's enum name; a null list throws NullPointerException.
    List<String> result =
            Lists.newArrayListWithCapacity(codes.size());
    for (EventCode code: codes) {
      result.add(Humanize.humanizeEventCode(code.name()));
    }

    return result;
  }

  public static String humanizeEventCategory(String category) {
    PreTranslatedResult result = processEventCategory(category);
    return result == null ? category : I18n.t(result);
  }

  public static String humanizeEventSeverity(String severity) {
    PreTranslatedResult result = processEventSeverity(severity);
    return result == null ? severity : I18n.t(result);
  }

  /**
   * Returns a humanized attribute based on its enum and value.
   * Returns a raw attribute if the value can't be humanized.
   *
   */
  public static String humanizeAttributeValue(EventAttribute attribute,
                                              String value) {
    if (attribute == null) {
      // No attribute target specified.  Return the value as is.
      return value;
    }
    // Only these five attributes are translated; any other attribute's value is returned
    // unchanged.
    switch (attribute) {
      case SEVERITY:
        return humanizeEventSeverity(value);
      case CATEGORY:
        return humanizeEventCategory(value);
      case EVENTCODE:
        return humanizeEventCode(value);
      case ROLE_TYPE:
        return humanizeRoleType(value);
      case SERVICE_TYPE:
        return humanizeServiceType(value);
      default:
        return value;
    }
  }

  /**
   * Given an attribute and a list of values on that attribute, return a List
   * of humanized versions of the attributes.
   */
  public static List<String> humanizeAttributeValues(EventAttribute attribute,
                                                     List<String> values) {
    // Each value is humanized on its own with the same attribute, into a new list in input order.
    List<String> ret = Lists.newArrayList();
    for (String value : values) {
      ret.add(humanizeAttributeValue(attribute, value));
    }
    return ret;
  }

  /**
   * Returns a human-readable representation of the given parameter based on its
   * ParamSpec definition. If possible, the value will be converted to the
   * ParamSpec's default UI units and returned as a value-unit String.
   * For dual threshold types, the value will be humanized up to the specified scale factor and
   * threshold symbols. For example: "> 10.0 bad | > 50.0 critical"
   */
  public static String humanizeParamSpecValue(ParamSpec<?> paramSpec, String value) {
    return humanizeParamSpecValue(paramSpec, value, false);
  }
  public static String humanizeParamSpecValueWithRounding(ParamSpec<?> paramSpec, String value) {
    return humanizeParamSpecValue(paramSpec, value, true);
  }

  private static <T> String humanizeParamSpecValue(ParamSpec<T> paramSpec, String value, boolean withRounding) {
    // Both the spec and its unit must be non-null, or checkNotNull throws before any formatting.
    Preconditions.checkNotNull(paramSpec);
    Preconditions.checkNotNull(paramSpec.getUnit());
    ParamUnits unit = paramSpec.getUnit();

    // handle dual threshold param spec
    if (paramSpec instanceof DualThresholdParamSpec || paramSpec instanceof DualPercentThresholdParamSpec) {
      try {
        ParamSpec<? extends DualThreshold> dtParamSpec = (ParamSpec<? extends DualThreshold>) paramSpec;
        // The text is parsed into a DualThreshold and formatted with the spec's unit and rounding
        // flag; a ParamParseException falls back to the raw text plus unit.
        DualThreshold obj = dtParamSpec.parse(value);
        return ThresholdParamSpecHelper.humanizeDualThresholdWithUnit(obj, dtParamSpec.getUnit(), withRounding);
      } catch (ParamParseException ex) {
        return valueAndUnit(value, unit);
      }
    } else if (unit.getUnitType() == ParamUnits.ParamUnitType.OTHER) {
      // OTHER-unit specs get redaction and structural formatting; all remaining units try size or
      // time conversion.
      return humanizeComplexValue(paramSpec, value);
    } else {
      return humanizeValueAndUnit(value, unit, withRounding);
    }
  }

  /**
   * If paramSpec is redacted in UI, returns the redacted value.
   * XML and JSON values are pretty-printed, and the values of a
   * StringListParamSpec or PrefixedPathListParamSpec are put on separate lines.
   */
  private static <T> String humanizeComplexValue(ParamSpec<T> paramSpec, String value) {

    // Newline is the default separator; only the two list spec types change it, and only then are
    // values split and rejoined.
    String separator = NEW_LINE;
    String output;
    // Redaction runs first, so XML, JSON and list formatting below operate on the redacted text.
    if (ParamSpecUtils.paramSpecRedactedInUI(paramSpec)) {
      output = ParamSpecUtils.redactInUI(paramSpec, value);
    } else {
      output = valueAndUnit(value, paramSpec.getUnit());
    }

    if (paramSpec instanceof XmlParagraphParamSpec) {
      XmlParagraphParamSpec xmlParamSpec = (XmlParagraphParamSpec) paramSpec;
      output = formatXML(output, xmlParamSpec.isSnippet());
    } else if (paramSpec.getValueFormat() == ParamSpec.ValueFormat.JSON) {
      output = formatJSON(output);
    } else if (paramSpec instanceof StringListParamSpec) {
      StringListParamSpec listParamSpec = (StringListParamSpec) paramSpec;
      separator = listParamSpec.getSeparator();
    } else if (paramSpec instanceof PrefixedPathListParamSpec) {
      PrefixedPathListParamSpec listParamSpec = (PrefixedPathListParamSpec) paramSpec;
      separator = listParamSpec.getSeparator();
    }

    // XML, JSON and plain specs keep the newline separator and return here; otherwise String.split
    // treats the separator as a regular expression, e.g. "," turns "a,b,c" into three lines,
    // dropping trailing empty parts.
    if (separator.equals(NEW_LINE)) {
      return output;
    }
    // if separator is not new line, replace it with NEW_LINE
    return NEW_LINE_JOINER.join(Lists.newArrayList(output.split(separator)));
  }

  private static String formatXML(String xmlString, boolean isSnippet) {
    // Null or empty input is returned as is.
    if (StringUtils.isEmpty(xmlString)) {
      return xmlString;
    }
    try {
      String outerXmlString = xmlString;
      if (isSnippet) {
        // A snippet may hold several sibling elements, which is not a single-rooted document; the
        // temporary <configuration> wrapper makes it parseable.
        outerXmlString = "<configuration>" + NEW_LINE + xmlString + NEW_LINE + "</configuration>";
      }
      String result = XMLUtil.getXMLString(XMLUtil.parseDocument(outerXmlString), true, false);
      if (isSnippet) {
        // After pretty printing, the wrapper's lines are removed and leading spaces on every line
        // stripped, so snippet elements come out flush left; trim clears edge whitespace.
        result = result.replace("<configuration>" + NEW_LINE, "");
        result = result.replace(NEW_LINE + "</configuration>", "");
        result = result.replaceAll(NEW_LINE + "[ ]+", NEW_LINE).trim();
      }
      return result;
    } catch (SAXException e) {
      // Text that fails XML parsing is shown unformatted.
      return xmlString;
    }
  }

  private static String formatJSON(String jsonString) {
    if (StringUtils.isEmpty(jsonString)) {
      return jsonString;
    }
    try {
      // Parsing and re-serializing through the pretty-printing Gson indents the JSON; invalid JSON
      // is returned untouched.
      JsonElement je = JP.parse(jsonString);
      return GSON.toJson(je);
    } catch (JsonSyntaxException e) {
      return jsonString;
    }
  }

  /**
   * Given a param's value and its unit, humanize the value if possible. Return a value-unit string
   * if the value can't be humanized.
   *
   */
  public static String humanizeValueAndUnit(String value, ParamUnits unit) {
    return humanizeValueAndUnit(value, unit, false);
  }
  public static String humanizeValueAndUnitWithRounding(String value, ParamUnits unit) {
    return humanizeValueAndUnit(value, unit, true);
  }

  private static String humanizeValueAndUnit(String value, ParamUnits unit, boolean withRounding) {
    ParamUnits.ParamUnitType unitType = unit.getUnitType();

    Long val = null;

    // Only SIZE and TIME values are parsed, and only as whole numbers, so "1.5" or any other unit
    // type falls through to value plus unit.
    if (unitType == ParamUnits.ParamUnitType.SIZE
        || unitType == ParamUnits.ParamUnitType.TIME) {
      try {
        val = Long.parseLong(value);
      } catch (NumberFormatException ex) {
        // Not a long.
      }
    }

    if (val == null) {
      // If humanization is not possible, then we return the value with the unit.
      return valueAndUnit(value, unit);
    }

    if (ParamUnits.ParamUnitType.SIZE.equals(unitType)) {
      // toBaseUnit converts the stored value before byte formatting; withRounding picks rounded or
      // exact output.
      val = unit.toBaseUnit(val);
      return withRounding ? humanizeBytes(val) : humanizeBytesWithoutRounding(val);
    } else if (ParamUnits.ParamUnitType.TIME.equals(unitType)) {
      // The base-unit value is taken as milliseconds; time values always use the long duration
      // format, whatever withRounding says.
      Duration duration = Duration.millis(unit.toBaseUnit(val));
      return humanizeDurationWithLongFormat(duration);
    } else {
      return valueAndUnit(value, unit);
    }
  }

  private static String valueAndUnit(String value, ParamUnits unit) {
    // "10" with a unit represented as "MiB" gives "10 MiB"; ParamUnits.NONE gives the bare value.
    if (unit != ParamUnits.NONE) {
      return value + " " + unit.getRepresentation();
    }
    return value;
  }

  // Comparators for various row types
  private static Comparator<DbHost> HOST_COMPARATOR
    = new Comparator<DbHost>() {
    @Override
    public int compare(DbHost o1, DbHost o2) {
      // Hosts order by name, with null names first, then by host id.
      return ComparisonChain.start()
        .compare(o1.getName(), o2.getName(),
          Ordering.natural().nullsFirst())
        .compare(o1.getHostId(), o2.getHostId())
        .result();
    }
  };

  private static Comparator<DbRole> ROLE_COMPARATOR
    = new Comparator<DbRole>() {
    @Override
    public int compare(DbRole o1, DbRole o2) {
      // Orders by service name, role type, role name, then id; each role's service is
      // dereferenced, so it must be set.
      return ComparisonChain.start()
        .compare(o1.getService().getName(), o2.getService().getName())
        .compare(o1.getRoleType(), o2.getRoleType())
        .compare(o1.getName(), o2.getName())
        .compare(o1.getId(), o2.getId())
        .result();
    }
  };

  // Comparator only for roles by displayName
  private static Comparator<DbRole> DISPLAY_NAME_COMPARATOR_FOR_ROLE
    = new Comparator<DbRole>() {
    @Override
    public int compare(DbRole o1, DbRole o2) {
      return ComparisonChain.start()
        .compare(o1.getDisplayName(), o2.getDisplayName())
        .compare(o1.getId(), o2.getId())
        .result();
    }
  };

  // Comparator only for roles by host rack Id
  private static Comparator<DbRole> RACK_COMPARATOR_FOR_ROLE
    = new Comparator<DbRole>() {
    @Override
    public int compare(DbRole o1, DbRole o2) {
      // Rack id comes first so roles on one rack group together; the remaining keys match
      // ROLE_COMPARATOR, and each role must have a host.
      return ComparisonChain.start()
        .compare(o1.getHost().getRackId(), o2.getHost().getRackId())
        .compare(o1.getService().getName(), o2.getService().getName())
        .compare(o1.getRoleType(), o2.getRoleType())
        .compare(o1.getName(), o2.getName())
        .compare(o1.getId(), o2.getId())
        .result();
    }
  };

  private static Comparator<DbProcess> PROCESS_COMPARATOR
    = new Comparator<DbProcess>() {
    @Override
    public int compare(DbProcess o1, DbProcess o2) {
      // Processes group by role via ROLE_COMPARATOR with role-less ones first; within a role
      // higher ids come first, then name decides.
      return ComparisonChain.start()
        .compare(o1.getRole(), o2.getRole(),
          Ordering.from(ROLE_COMPARATOR).nullsFirst())
        .compare(o1.getId(), o2.getId(), Ordering.natural().reverse())
        .compare(o1.getName(), o2.getName())
        .result();
    }
  };

  private static Comparator<DbCommand> COMMAND_COMPARATOR
    = new Comparator<DbCommand>() {
    @Override
    public int compare(DbCommand o1, DbCommand o2) {
      // Booleans order false before true, so the reversed ordering puts active commands first; of
      // two finished commands the later-ending one leads, and equal start times fall back to
      // ascending id.
      return ComparisonChain.start()
        .compare(o1.isActive(), o2.isActive(), Ordering.natural().reverse())
        // Latest end time first; commands without an end time sort last.
        // If both are null, use startTime.
        .compare(o1.getEndInstant(), o2.getEndInstant(),
          Ordering.natural().nullsFirst().reverse())
        .compare(o1.getStartInstant(), o2.getStartInstant(),
          Ordering.natural().reverse())
        // In case both commands started at exactly the same time to the
        // millisecond
        .compare(o1.getId(), o2.getId())
        .result();
    }
  };

  private static Comparator<DbCluster> CLUSTER_COMPARATOR
          = new Comparator<DbCluster>() {
    @Override
    public int compare(DbCluster o1, DbCluster o2) {
      // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
      return o1.getDisplayName().compareTo(o2.getDisplayName());
    }
  };

  private static Comparator<AggregateStatusController.ClusterModel> CLUSTER_MODEL_COMPARATOR
          = new Comparator<AggregateStatusController.ClusterModel>() {
    @Override
    public int compare(AggregateStatusController.ClusterModel o1, AggregateStatusController.ClusterModel o2) {
      // Models flagged by isMgmtService are placed after the other; the rest sort by display name.
      if (o1.isMgmtService()) {
        return 1;
      }

      if (o2.isMgmtService()) {
        return -1;
      }

      return o1.displayName.compareTo(o2.displayName);
    }
  };

  private static Comparator<ServiceHandler> SERVICE_HANDLER_COMPARATOR
          = new Comparator<ServiceHandler>() {
      @Override
      public int compare(ServiceHandler sh1, ServiceHandler sh2) {
        // Order uses translated names, so it can change with the current locale, and both
        // translations are looked up on every comparison.
        String displayType1 = Humanize.humanizeServiceType(sh1.getServiceType());
        String displayType2 = Humanize.humanizeServiceType(sh2.getServiceType());
        return displayType1.compareTo(displayType2);
      }
  };

  private static <T> List<T> sortImpl(Collection<T> in, Comparator<T> cmp) {
    // The input is copied, so the caller's collection is not reordered; Collections.sort is
    // stable, so equal elements keep input order.
    List<T> copy = Lists.newArrayList(in);
    Collections.sort(copy, cmp);
    return copy;
  }

  public static List<DbHost> sortHosts(Collection<DbHost> hosts) {
    return sortImpl(hosts, HOST_COMPARATOR);
  }

  /** Hosts of the same rack stay together; within a rack they keep the order of sortHosts. */
  public static List<DbHost> sortHostsByRack(Collection<DbHost> hosts) {
    // Hosts with a null rack id come first.
    return sortImpl(hosts, Ordering.natural().nullsFirst().onResultOf(
        new com.google.common.base.Function<DbHost, String>() {
          @Override
          public String apply(DbHost host) {
            return host.getRackId();
          }
        }).compound(HOST_COMPARATOR));
  }

  public static List<DbRole> sortRoles(Collection<DbRole> roles) {
    return sortImpl(roles, ROLE_COMPARATOR);
  }

  public static List<DbRole> sortRolesByDisplayName(Collection<DbRole> roles) {
    return sortImpl(roles, DISPLAY_NAME_COMPARATOR_FOR_ROLE);
  }

  public static List<DbRole> sortRolesByRack(Collection<DbRole> roles) {
    return sortImpl(roles, RACK_COMPARATOR_FOR_ROLE);
  }

  public static List<DbProcess> sortProcesses(Collection<DbProcess> processes) {
    return sortImpl(processes, PROCESS_COMPARATOR);
  }

  public static List<DbCommand> sortCommands(Collection<DbCommand> commands) {
    return sortImpl(commands, COMMAND_COMPARATOR);
  }

  public static List<DbCluster> sortClusters(Collection<DbCluster> clusters) {
    return sortImpl(clusters, CLUSTER_COMPARATOR);
  }

  public static List<DbService> sortServices(Collection<DbService> services) {
    // Services use DbService's own display-name comparator.
    return sortImpl(services, DbService.COMPARE_BY_DISPLAY_NAME);
  }

  /**
   * Overloads sortClusters by element type; a List of ClusterModel selects this version.
   */
  public static List<AggregateStatusController.ClusterModel> sortClusters(List<AggregateStatusController.ClusterModel> clusterModels) {
    return sortImpl(clusterModels, CLUSTER_MODEL_COMPARATOR);
  }

  public static List<ServiceHandler> sortServiceHandlersByName(List<ServiceHandler> serviceHandlers) {
    return sortImpl(serviceHandlers, SERVICE_HANDLER_COMPARATOR);
  }

  public static int compareLogLevels(String levelName1, String levelName2, boolean nullsTrailing) {
    // Names are mapped with LogLevel.safeLogLevel; a name it maps to null counts as missing.
    LogLevel aLevel = LogLevel.safeLogLevel(levelName1);
    LogLevel bLevel = LogLevel.safeLogLevel(levelName2);

    // Two missing levels are equal; with nullsTrailing true a missing first level returns 1 and
    // sorts after known levels, with false before them. Known levels compare by enum declaration
    // order.
    if (aLevel == null && bLevel == null) {
      return 0;
    } else if (aLevel == null) {
      return nullsTrailing ? 1 : -1;
    } else if (bLevel == null) {
      return nullsTrailing ? -1 : 1;
    } else {
      return aLevel.compareTo(bLevel);
    }
  }

  public static String makeCombinedServiceName(String serviceName,
    String displayName) {
    // Both names must be non-null; "hdfs1" with display name "HDFS" gives "HDFS (hdfs1)", and
    // equal names give just the name.
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(displayName);

    // If the service name and display name are effectively the same, don't
    // waste space.  Otherwise, make some parentheses!
    String text = displayName.equals(serviceName) ? serviceName
      : String.format("%s (%s)", displayName, serviceName);
    return text;
  }
}
