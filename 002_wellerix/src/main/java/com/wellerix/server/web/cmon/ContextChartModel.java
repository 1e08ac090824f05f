/*
 * Decides which charts a context row shows. The static buddy group maps define every chart.
 * getAllChartDescriptors flattens them per context type, and the selection methods filter that
 * flat list by chart id. A static initializer builds the default selection once, at class load,
 * from three named groups in GROUPS_FOR_BOTH for both ACTIVITY and CLUSTER. An instance holds only
 * the service and the selected ids, both fixed at construction.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.chart.ChartDescriptor;
import com.wellerix.cmon.chart.ChartMetricDescriptor;
import com.wellerix.cmon.chart.ChartMetricDescriptor.DerivativeType;
import com.wellerix.cmon.chart.MetricBuddyGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Model that represents which charts for a parent context row should 
 * be displayed at this time.  This does not contain the actual metric values to be
 * charted.  
 */
public class ContextChartModel {
  
  private final DbService service;
  
  /** List of chart ids that should be displayed by a render method. */
  private final List<String> selectedChartIds;
  
  /**
   * Both arguments must be non-null. The list is stored as given, not copied, so later changes the
   * caller makes to it show through here.
   */
  public ContextChartModel(DbService service, List<String> selectedChartIds) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(selectedChartIds);
    
    this.service = service;
    this.selectedChartIds = selectedChartIds;
  }

  public List<String> getSelectedChartIds() {
    return selectedChartIds;
  }
  
  /**
   * Returns the chart descriptors whose chart ids are among the selected chart ids.
   */
  public List<ChartDescriptor> getSelectedChartDescriptors() {
    // Descriptors form the outer loop and ids the inner one, so the result follows
    // getAllChartDescriptors order, not selection order. A descriptor is added once per matching
    // id, so a chart id listed twice in selectedChartIds yields that descriptor twice.
    List<ChartDescriptor> ret = Lists.newLinkedList();
    
    for (ChartDescriptor d: getAllChartDescriptors()) {
      for (String chartId: selectedChartIds) {
        if (chartId.equals(d.getChartId())) {
          ret.add(d);
        }
      }
    }
    
    return ret;
  }
  
  /**
   * Returns all of the chart descriptors with the given chart id.
   */
  public List<ChartDescriptor> getChartDescriptors(String chartId) {
    // chartId must be non-null because equals is called on it. An id that matches nothing gives an
    // empty list.
    List<ChartDescriptor> ret = Lists.newLinkedList();
    
    for (ChartDescriptor d: getAllChartDescriptors()) {
      if (chartId.equals(d.getChartId())) {
        ret.add(d);
      }
    }
    
    return ret;
  }
  
  
  /** 
   * Chart ids that are selected by default when the page is first loaded.
   */
  private final static List<String> defaultChartIds;

  /** 
   * Adds chart ids from groupsByCategory to output if they appear in groupsToInclude and
   * they have a ChartDescriptor that applies to contextType.
   */
  static private void addChartIdsToOutput(Map<String, List<MetricBuddyGroup>> groupsByCategory, List<String> groupsToInclude, ContextType contextType, Set<String> output) {
    for (Entry<String, List<MetricBuddyGroup>> entry : groupsByCategory.entrySet()) {
      for (MetricBuddyGroup g: entry.getValue()) {
        // Groups are matched by their own name resource id, not by the map's category key. For
        // example, "label.buddy.tasksRunning" selects the group filed under category
        // "label.buddy.tasks".
        if (groupsToInclude.contains(g.getNameResourceId())) {
          
          List<ChartDescriptor> cds = g.getChartDescriptors(contextType);
          
          for (ChartDescriptor cd: cds) {
            // output is a Set, so an id reached through both context types is kept only once.
            output.add(cd.getChartId());
          }
        }
      }
    }
  }
  
  /**
   * The same list instance is returned on every call. It is an ArrayList, so a change made through
   * it is seen by every later caller.
   */
  public final static List<String> getDefaultChartIds() {
    return defaultChartIds;
  }
  
  /**
   * Maps each category key to its groups, and each group lists the metrics drawn on one chart. The
   * io category has two groups, whose read and write metrics use the PER_SECOND derivative.
   */
  public static final Map<String, List<MetricBuddyGroup>> GROUPS_FOR_BOTH =    
      ImmutableMap.of("label.buddy.tasks", 
                      ImmutableList.of(
                          new MetricBuddyGroup("label.buddy.tasksRunning", MetricEnum.MAPS_RUNNING, MetricEnum.REDUCES_RUNNING)),
                      "label.buddy.cpu", 
                      ImmutableList.of(
                          new MetricBuddyGroup("label.buddy.cpuUsage",     MetricEnum.CPU_USER,     MetricEnum.CPU_SYSTEM)),
                      "label.buddy.memory", 
                      ImmutableList.of(
                           new MetricBuddyGroup("label.buddy.memoryUsage",  MetricEnum.MEM_RSS)),
                      "label.buddy.io",
                      ImmutableList.of( 
                          new MetricBuddyGroup("label.buddy.diskIO.rate", 
                               new ChartMetricDescriptor(MetricEnum.DISK_READ,         DerivativeType.PER_SECOND),
                               new ChartMetricDescriptor(MetricEnum.DISK_WRITE,        DerivativeType.PER_SECOND)),
                            new MetricBuddyGroup("label.buddy.hdfsIO.rate", 
                                new ChartMetricDescriptor(MetricEnum.HDFS_READ,   DerivativeType.PER_SECOND),
                                new ChartMetricDescriptor(MetricEnum.HDFS_WRITE,  DerivativeType.PER_SECOND))));

  /**
   * Progress charts are read only for the ACTIVITY context and are never part of the default
   * selection.
   */
  public static final Map<String, List<MetricBuddyGroup>> GROUPS_FOR_ACTIVITIES =    
      ImmutableMap.of("label.buddy.progress", 
                      ImmutableList.of(
                          new MetricBuddyGroup("label.buddy.progress",     MetricEnum.MAP_PROGRESS,     MetricEnum.REDUCE_PROGRESS)));
  
  static { 
    Set<String> defaultChartIdSet = Sets.newHashSet();
    
    // These are group names, not category names, so the two io groups stay out of the defaults.
    List<String> groupsToInclude = Arrays.asList(new String [] {
        "label.buddy.tasksRunning", 
        "label.buddy.cpuUsage", 
        "label.buddy.memoryUsage"});

    // This block must stay below GROUPS_FOR_BOTH. Static initializers run in textual order, so if
    // the block moved above it, the map would still be null here.
    addChartIdsToOutput(GROUPS_FOR_BOTH, groupsToInclude, ContextType.ACTIVITY, defaultChartIdSet);
    addChartIdsToOutput(GROUPS_FOR_BOTH, groupsToInclude, ContextType.CLUSTER,  defaultChartIdSet);

    // Convert to list. 
    defaultChartIds = Lists.newArrayList();
    // HashSet iteration order is unspecified, so the default list's order is not fixed.
    for (String chartId: defaultChartIdSet) {
      defaultChartIds.add(chartId);
    }
  }
  
  private static void addChartDescriptorsToOutput(Map<String, List<MetricBuddyGroup>> groupsByCategory, ContextType contextType, List<ChartDescriptor> output) {
    for (Entry<String, List<MetricBuddyGroup>> entry : groupsByCategory.entrySet()) {
      List<MetricBuddyGroup> groups = entry.getValue();

      for (MetricBuddyGroup g: groups) {
        // Every descriptor for the context type is added, with no filtering by group name.
        List<ChartDescriptor> ds = g.getChartDescriptors(contextType);
        output.addAll(ds);
      }
    }
  }
  
  public List<ChartDescriptor> getAllChartDescriptors() {
    
    // Collect all of the ChartDescriptors.
    List<ChartDescriptor> allChartDescriptors = Lists.newLinkedList();
    // The order of these three passes fixes the result order: cluster charts first, then activity
    // charts from both maps. A fresh list is built on every call, including each call from the
    // selection methods.
    addChartDescriptorsToOutput(GROUPS_FOR_BOTH,      ContextType.CLUSTER,   allChartDescriptors);
    addChartDescriptorsToOutput(GROUPS_FOR_BOTH,      ContextType.ACTIVITY,  allChartDescriptors);
    addChartDescriptorsToOutput(GROUPS_FOR_ACTIVITIES,ContextType.ACTIVITY,  allChartDescriptors);
    
    return allChartDescriptors;
  }
  
  public DbService getService() {
    return service;
  }
}
