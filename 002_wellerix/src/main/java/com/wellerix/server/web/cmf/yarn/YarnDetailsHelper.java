package com.wellerix.server.web.cmf.yarn;

import com.wellerix.cmon.firehose.MR2CountersAnalysisRule;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2Counter;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Helper class for avro yarnApplicationDetails
 */
public class YarnDetailsHelper {

  private static final String COUNTER_GROUP_NAME_I18N_FORMAT =
      "yarn.details.counters.group.%s";

  private static final String COUNTER_NAME_I18N_FORMAT =
      "yarn.analysis.%s.name";

  // Collection of Synthetic Attributes Blacklisted
  // to be not shown to the user using this helper class
  public static final ImmutableSet<String> BLACKLISTED_SYNTHETIC_ATTRIBUTES = ImmutableSet.of("mapper_class", "reducer_class");

  private final AvroYarnApplicationDetails applicationDetails;
  /**
   * Mutable HashMap from group name to counters in input order; JobCounter has already been
   * removed from it.
   */
  private final Map<String, List<MR2Counter>> countersByGroup;
  /**
   * Null when there is no MR2 data or when no counter belongs to the JobCounter group.
   */
  private final List<MR2Counter> jobCounterGroup;

  private final ImmutableList<String> sortedGroupNames;

  private final String mapperClass;
  private final String reducerClass;
  private final String hiveQuery;
  private final String oozieId;
  private final String pigId;

  public YarnDetailsHelper(AvroYarnApplicationDetails applicationDetails) {
    Preconditions.checkNotNull(applicationDetails);
    this.applicationDetails = applicationDetails;

    if (hasMr2Data()) {
      // Throws NullPointerException if the MR2 data has a null counter list.
      this.countersByGroup =
          getCountersByGroup(applicationDetails.getMr2Data().getCounters());

      // The JobCounter group is singled out to be displayed
      // on its own table. It is not returned as part of countersByGroup
      this.jobCounterGroup =
          countersByGroup
              .remove("org.apache.hadoop.mapreduce.JobCounter");

      // Sort the Group Names for a deterministic iteration order
      ArrayList<String> unsortedGroupNames = new ArrayList<String>();
      // Read the keys after the JobCounter removal so that group never shows up in the sorted
      // list.
      unsortedGroupNames.addAll(countersByGroup.keySet());
      Collections.sort(unsortedGroupNames);
      this.sortedGroupNames = ImmutableList.copyOf(unsortedGroupNames);
    } else {
      this.jobCounterGroup = null;
      this.countersByGroup = null;
      this.sortedGroupNames = null;
    }

    if (applicationDetails.getApplication().getSyntheticAttributes() != null) {
      Map<String, String> syntheticAttributes =
          applicationDetails.getApplication().getSyntheticAttributes();

      // Each field is null when its key is absent, and the has* methods report exactly that.
      this.mapperClass = syntheticAttributes.get("mapper_class");
      this.reducerClass = syntheticAttributes.get("reducer_class");
      this.hiveQuery = syntheticAttributes.get("hive_query_string");
      this.oozieId = syntheticAttributes.get("oozie_id");
      this.pigId = syntheticAttributes.get("pig_id");
    } else {
      this.mapperClass = null;
      this.reducerClass = null;
      this.hiveQuery = null;
      this.oozieId = null;
      this.pigId = null;
    }
  }

  public boolean hasMr2Data() {
    return applicationDetails.getMr2Data() != null;
  }

  /**
   * Get counters divided by group.
   */
  private static Map<String, List<MR2Counter>> getCountersByGroup(
      List<MR2Counter> counters) {
    Preconditions.checkNotNull(counters);
    Map<String, List<MR2Counter>> results = Maps.newHashMap();
    for (MR2Counter counter : counters) {
      // Counters keep their input order within a group; a group is created on its first counter,
      // so no list is ever empty.
      List<MR2Counter> countersByGroup = results.get(counter.getGroup());
      if (countersByGroup == null) {
        countersByGroup = new ArrayList<MR2Counter>();
        results.put(counter.getGroup(), countersByGroup);
      }
      countersByGroup.add(counter);
    }
    return results;
  }

  /**
   * Get the i18n value for the counter group name
   */
  public static String humanizeCounterGroup(String counterGroupName) {
    Preconditions.checkNotNull(counterGroupName);

    // Only the last dotted segment is used, lower-cased with whitespace removed, e.g.
    // "org.apache.hadoop.mapreduce.FileSystemCounter" gives key
    // "yarn.details.counters.group.filesystemcounter".
    String name =
          getClassName(counterGroupName)
              .toLowerCase()
              .replaceAll("\\s+", "");

    String key =
          String.format(COUNTER_GROUP_NAME_I18N_FORMAT, name.toLowerCase());
    if (I18n.present(key)) {
      return I18n.t(key);
    } else {
      // Safe fallback for the result.
      // Not localized if not found.
      return counterGroupName;
    }
  }

  /**
   * Get the i18n value for the counter name
   */
  public static String humanizeCounterName(String counterName) {
    Preconditions.checkNotNull(counterName);

    // e.g. "MAP_INPUT_RECORDS" looks up "yarn.analysis.map_input_records.name".
    String key = String.format(COUNTER_NAME_I18N_FORMAT, counterName.toLowerCase());

    if (I18n.present(key)) {
      return I18n.t(key);
    } else {
      // Safe fallback for the result.
      // Not localized if not found.
      return counterName;
    }
  }

  /**
   * Get the 'simpleClassName' from given class path. Eg. Given
   * org.my.custom.MyMapper, return MyMapper
   */
  public static String getClassName(String clazz) {
    Preconditions.checkNotNull(clazz);
    // A name with no dot, or with a trailing dot, yields its last non-empty segment or the whole
    // string, because split drops trailing empty strings; "" returns "".
    String[] parts = clazz.split("\\.");
    return parts[parts.length - 1];
  }

  public List<MR2Counter> getJobCounterGroup() {
    return jobCounterGroup;
  }

  public Map<String, List<MR2Counter>> getCountersByGroup() {
    return countersByGroup;
  }

  public ImmutableList<String> getSortedGroupNames() {
    return sortedGroupNames;
  }

  public boolean hasMapperClass() {
    return this.mapperClass != null;
  }

  public String getMapperClass() {
    return mapperClass;
  }

  public boolean hasReducerClass() {
    return this.reducerClass != null;
  }

  public String getReducerClass() {
    return reducerClass;
  }

  public boolean hasHiveQuery() {
    return this.hiveQuery != null;
  }

  public String getHiveQuery() {
    return hiveQuery;
  }

  public boolean hasOozieId() {
    return this.oozieId != null;
  }

  public String getOozieId() {
    return oozieId;
  }

  public boolean hasPigId() {
    return this.pigId != null;
  }

  public String getPigId() {
    return pigId;
  }

  // True for attributes that should not be displayed: blacklisted ones
  // and those starting with a counter analysis prefix
  public static Predicate<String> SKIP_DISPLAY_ATTR_PREDICATE = new Predicate<String>() {

    @Override
    public boolean apply(String name) {
        // Throws NullPointerException on a null name, both from the set lookup and from
        // startsWith.
        if (BLACKLISTED_SYNTHETIC_ATTRIBUTES.contains(name)) {
          return true;
        }

        for (String prefix : MR2CountersAnalysisRule.PREFIXES) {
          if (name.startsWith(prefix)) {
            return true;
          }
        }

        return false;
    }
  };
}
