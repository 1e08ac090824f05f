package com.wellerix.cmon.components;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.server.web.cmf.charts.Plot;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PredefinedPlots {

  // The cut points to use when charting percentages
  private static final ImmutableList<Double> PERCENTAGE_CUT_POINTS = 
      ImmutableList.of(0.0,20.0,40.0,60.0,100.0);

  /**
   * These constants are null so that callers can say "keep the default title" or "keep the default
   * description" by name instead of passing a bare null.
   */
  public static final String NO_TITLE_OVERRIDE = null;
  public static final String NO_DESCRIPTION_OVERRIDE = null;
  
  /**
   * A convenience method for creating a simple yarn pool plot 
   */
  public Plot getSimpleYarnPoolPlot(String metricName,String poolName) {
    // Both arguments are checked before any query text is built, so a null fails here instead of
    // showing up later as the literal text "null" inside the tsquery.
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(poolName);
    // The pool name is concatenated into the query as it stands, with no quoting. A name holding
    // spaces or query keywords changes the meaning of the where clause, so callers should pass
    // only plain pool names.
    return getSimplePlotBuilder(metricName, NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
        "where category=YARN_POOL and serviceName=$SERVICENAME and queueName="+poolName)
        .setChartType(Plot.ChartType.STACKAREA)
        .setOverrideForUnitTestValidation(MonitoringTypes.YARN_POOL_ENTITY_TYPE)
        .build();
  }
  
  /*
   * Build a predefined plot, and append an additional filter clause to the tsquery,
   * joined with " and ". An empty or null filter leaves the tsquery unchanged.
   */
  public Plot buildPlotWithAdditionalFilter(String filter,
      Plot.Builder builder) {
    // The builder must not be null. The filter may be null or empty, and in that case the plot is
    // returned exactly as built.
    Preconditions.checkNotNull(builder);
    Plot plot = builder.build();
    if (!StringUtils.isEmpty(filter)) {
      // Appends the filter to the tsquery text of a plot that is already built, so the builder
      // itself keeps its original query and can be built again. For a tsquery "select x where
      // category = DISK" and a filter "hostname=h1", the result is "select x where category = DISK
      // and hostname=h1". A filter that holds its own "or" is not wrapped in parentheses, so it
      // binds with the existing clause as written.
      plot.setTsquery(String.format("%s and %s", plot.getTsquery(), filter));
    }
    return plot;
  }  

  /**
   * Total read and write throughput per device 
   */
  
  // The cut points are used to determine the distribution of the chart.
  
  private static final ImmutableList<Double> DISK_THROUGHPUT_CUT_POINTS = 
    ImmutableList.of(0.0,
                     20.0 * 1024*1024,
                     40.0 * 1024*1024,
                     60.0 * 1024*1024, 
                     80.0 * 1024*1024, 
                     100.0 * 1024*1024);
  
  /**
   * Each of these builder fields is public, mutable and owned by one component instance. A caller
   * that changes a setting on one of them changes it for every later build from the same field.
   * When a per-use variation is needed, go through buildPlotWithAdditionalFilter, which edits only
   * the built plot.
   */
  public Plot.Builder DISKS_TOTAL_THROUGHPUT_HISTOGRAM_BUILDER = 
      new Plot.Builder()
      .setTsquery("select last(read_bytes_rate) + last(write_bytes_rate) where category = DISK")
      .setChartType(Plot.ChartType.HISTOGRAM)
      .setTitleResourceId("message.plot.disks.total_throughput.title") 
      .setDescriptionResourceId("message.plot.disks.total_throughput.description")
      .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
  
  /**
   * The density variant selects the raw series where the histogram selects last(), but it keeps
   * the histogram's cut points so that both views of the same metric share the same buckets.
   */
  public Plot.Builder DISKS_TOTAL_THROUGHPUT_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select read_bytes_rate + write_bytes_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.total_throughput.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.total_throughput.description") 
          .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
  
  public Plot.Builder DISKS_READ_THROUGHPUT_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(read_bytes_rate) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.plot.disks.read_throughput.title") 
          .setDescriptionResourceId("message.plot.disks.read_throughput.description")
          .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
    
  public Plot.Builder DISKS_READ_THROUGHPUT_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select read_bytes_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.read_throughput.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.read_throughput.description") 
          .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
  
  public Plot.Builder DISKS_WRITE_THROUGHPUT_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(write_bytes_rate) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.plot.disks.write_throughput.title") 
          .setDescriptionResourceId("message.plot.disks.write_throughput.description")
          .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
    
  public Plot.Builder DISKS_WRITE_THROUGHPUT_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select write_bytes_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.write_throughput.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.write_throughput.description") 
          .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
      
  /**
   * Total read and write ios per device 
   */
  
  private static final ImmutableList<Double> DISK_IOS_CUT_POINTS = 
      ImmutableList.of(0.0,
                       40.0,
                       80.0,
                       120.0, 
                       160.0, 
                       200.0);
    
  /**
   * The I/O cut points run from 0 to 200 in steps of 40 on the raw operation rate. Values above
   * the last cut point fall beyond the final bucket.
   */
  public Plot.Builder DISKS_TOTAL_IOS_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(read_ios_rate) + last(write_ios_rate) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.plot.disks.total_ios.title") 
          .setDescriptionResourceId("message.plot.disks.total_ios.description")
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);
    
  public Plot.Builder DISKS_TOTAL_IOS_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select read_ios_rate + write_ios_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.total_ios.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.total_ios.description") 
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);
 
  public Plot.Builder DISKS_READ_IOS_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(read_ios_rate) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.plot.disks.read_ios.title") 
          .setDescriptionResourceId("message.plot.disks.read_ios.description")
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);
   
  public Plot.Builder DISKS_READ_IOS_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select read_ios_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.read_ios.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.read_ios.description") 
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);
  
  public Plot.Builder DISKS_WRITE_IOS_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(write_ios_rate) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.plot.disks.write_ios.title") 
          .setDescriptionResourceId("message.plot.disks.write_ios.description")
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);
   
  public Plot.Builder DISKS_WRITE_IOS_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select write_ios_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.write_ios.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.write_ios.description") 
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);  

  /**
   * Service times per device 
   */
  
  public Plot.Builder DISKS_SERVICE_TIME_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(service_time) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.service_time.title") 
          .setDescriptionResourceId("message.plot.disks.service_time.description")
          .setHistogramCutPoints(ImmutableList.of(0.0,20.0,40.0,60.0,80.0,100.0));
  
  public Plot.Builder DISKS_SERVICE_TIME_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select service_time where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.metrics.service_time.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.service_time.description") 
          .setHistogramCutPoints(ImmutableList.of(0.0,20.0,40.0,60.0,80.0,100.0));  
    
  /**
   * Await times per device 
   */
  
  private static final ImmutableList<Double> DISK_AWAIT_CUT_POINTS = 
      ImmutableList.of(0.0,
                       100.0,
                       200.0,
                       300.0, 
                       400.0, 
                       500.0);
  
  /**
   * The await cut points run from 0 to 500 in steps of 100. The read and write await plots below
   * reuse these points, so their buckets line up with the combined await plot.
   */
  public Plot.Builder DISKS_AWAIT_TIME_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(await_time) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.await_time.title") 
          .setDescriptionResourceId("message.plot.disks.await_time.description")
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  public Plot.Builder DISKS_AWAIT_TIME_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select await_time where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.metrics.await_time.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.await_time.description") 
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  public Plot.Builder DISKS_AWAIT_READ_TIME_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(await_read_time) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.await_read_time.title") 
          .setDescriptionResourceId("message.plot.disks.await_read_time.description")
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  public Plot.Builder DISKS_AWAIT_READ_TIME_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select await_read_time where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.metrics.await_read_time.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.await_read_time.description") 
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  public Plot.Builder DISKS_AWAIT_WRITE_TIME_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(await_write_time) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.await_write_time.title") 
          .setDescriptionResourceId("message.plot.disks.await_write_time.description")
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  public Plot.Builder DISKS_AWAIT_WRITE_TIME_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select await_write_time where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.metrics.await_write_time.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.await_write_time.description") 
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  /**
   * Average request sizes per device
   */
  public Plot.Builder DISKS_AVERAGE_REQUEST_SIZE_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(average_request_size) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.average_request_size.title") 
          .setDescriptionResourceId("message.plot.disks.average_request_size.description");
          
  /**
   * The request size and queue length plots set no cut points, so their buckets come from whatever
   * Plot.Builder does when none are given.
   */
  public Plot.Builder DISKS_AVERAGE_REQUEST_SIZE_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select average_request_size where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.metrics.average_request_size.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.average_request_size.description");

  /**
   * Average queue length per device 
   */
  public Plot.Builder DISKS_AVERAGE_QUEUE_LENGTH_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(average_queue_length) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.average_queue_length.title") 
          .setDescriptionResourceId("message.plot.disks.average_queue_length.description");
  
  public Plot.Builder DISKS_AVERAGE_QUEUE_LENGTH_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select average_queue_length where category = DISK")
          .setChartType(Plot.ChartType.DENSITY ) 
          .setTitleResourceId("message.metrics.average_queue_length.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.average_queue_length.description");
  /**
   * Utilization per device
   */
  public Plot.Builder DISKS_UTILIZATION_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(utilization) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.utilization.title") 
          .setDescriptionResourceId("message.plot.disks.utilization.description")
          .setHistogramCutPoints(PERCENTAGE_CUT_POINTS);

  /**
   * Utilization uses the shared percentage cut points of 0, 20, 40, 60 and 100. There is no cut at
   * 80, so the last bucket spans 60 to 100.
   */
  public Plot.Builder DISKS_UTILIZATION_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select utilization where category = DISK")
          .setChartType(Plot.ChartType.DENSITY ) 
          .setTitleResourceId("message.metrics.utilization.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.utilization.description")
          .setHistogramCutPoints(PERCENTAGE_CUT_POINTS);

  /**
   * Flume metrics
   */
  // Channels metrics
  public Plot FLUME_CHANNELS_SIZE = new Plot.Builder().setTsquery(
      "select channel_size, channel_capacity where category = flume_channel and roleName=$ROLENAME")
      .setTitleResourceId("message.plot.flume_channels_size.title").setFacetting("entityDisplayName")
      .setSections(ImmutableList.of("channels")).setHideIfNoSeries(true)
      .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_CHANNEL_ENTITY_TYPE).build();
  /**
   * Dividing size by capacity and multiplying by 100 turns the ratio into a percentage. For
   * example, a size of 250 against a capacity of 1000 plots as 25. The y axis is pinned to the
   * range 0 to 100, so a value above 100 is drawn off the chart.
   */
  public Plot FLUME_CHANNELS_SIZE_PERCENTAGE =
      new Plot.Builder().setTsquery(
          "select channel_size / channel_capacity * 100 where category = flume_channel and roleName=$ROLENAME")
          .setTitleResourceId("message.plot.flume_channels_size_percentage.title").setUnitOverride("percent")
          .setYmin(0.0).setYmax(100.0).setSections(ImmutableList.of("channels")).setHideIfNoSeries(true)
          .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_CHANNEL_ENTITY_TYPE).build();
  /**
   * The put and take rates are joined into one query string. The space at the end of the first
   * fragment is what separates "event_put_success_rate," from the take metrics, so it must stay if
   * the string is split differently.
   */
  public Plot FLUME_CHANNELS_EVENTS =
      new Plot.Builder().setTsquery(
          // Put metrics
          "select event_put_attempt_rate, event_put_success_rate, "
              +
              // Take metrics
              "event_take_attempt_rate, event_take_success_rate where category = flume_channel and roleName=$ROLENAME")
          .setTitleResourceId("message.plot.flume_channels_events.title").setFacetting("entityDisplayName")
          .setSections(ImmutableList.of("channels")).setHideIfNoSeries(true)
          .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_CHANNEL_ENTITY_TYPE).build();
  // Sinks metrics
  public Plot FLUME_SINKS_CONNECTION_CHANGES =
      new Plot.Builder().setTsquery(
          "select connection_closed_rate, connection_created_rate, connection_failed_rate where category = flume_sink and roleName=$ROLENAME")
          .setTitleResourceId("message.plot.flume_sinks_connection_changes.title")
          .setFacetting("entityDisplayName").setChartType(Plot.ChartType.STACKAREA)
          .setSections(ImmutableList.of("sinks")).setHideIfNoSeries(true)
          .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SINK_ENTITY_TYPE).build();
  /**
   * The sink and source plots are faceted by entityDisplayName, so each channel, sink or source
   * gets its own small chart. Setting hide-if-no-series keeps a section empty for a role that has
   * no such component, instead of showing a blank plot.
   */
  public Plot FLUME_SINKS_BATCHES = new Plot.Builder().setTsquery(
      "select batch_empty_rate, batch_underflow_rate, batch_complete_rate where category = flume_sink and roleName=$ROLENAME")
      .setTitleResourceId("message.plot.flume_sinks_batches.title").setFacetting("entityDisplayName")
      .setSections(ImmutableList.of("sinks")).setHideIfNoSeries(true)
      .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SINK_ENTITY_TYPE).build();
  public Plot FLUME_SINKS_EVENTS = new Plot.Builder().setTsquery(
      "select event_drain_attempt_rate, event_drain_success_rate where category = flume_sink and roleName=$ROLENAME")
      .setTitleResourceId("message.plot.flume_sinks_events.title").setFacetting("entityDisplayName")
      .setSections(ImmutableList.of("sinks")).setHideIfNoSeries(true)
      .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SINK_ENTITY_TYPE).build();
  // Sources metrics
  public Plot FLUME_SOURCES_EVENTS = new Plot.Builder().setTsquery(
      "select event_received_rate, event_accepted_rate where category = flume_source and roleName=$ROLENAME")
      .setTitleResourceId("message.plot.flume_sources_events.title").setFacetting("entityDisplayName")
      .setSections(ImmutableList.of("sources")).setHideIfNoSeries(true)
      .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SOURCE_ENTITY_TYPE).build();
  public Plot FLUME_SOURCES_APPENDS = new Plot.Builder().setTsquery(
      "select append_received_rate, append_accepted_rate where category = flume_source and roleName=$ROLENAME")
      .setTitleResourceId("message.plot.flume_sources_appends.title").setFacetting("entityDisplayName")
      .setSections(ImmutableList.of("sources")).setHideIfNoSeries(true)
      .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SOURCE_ENTITY_TYPE).build();
  public Plot FLUME_SOURCES_BATCHES =
      new Plot.Builder().setTsquery(
          "select append_batch_received_rate, append_batch_accepted_rate where category = flume_source and roleName=$ROLENAME")
          .setTitleResourceId("message.plot.flume_sources_batches.title").setFacetting("entityDisplayName")
          .setSections(ImmutableList.of("sources")).setHideIfNoSeries(true)
          .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SOURCE_ENTITY_TYPE).build();

  
  /**
   * Read & Write
   */
  
  /**
   * Use this method to set up a Plot.Builder for the role by specifying which metric corresponds
   * to the reads and which to the writes.
   * 
   * The returned builder comes with a title. For everything else 
   * (such as description), let the caller decide.
   * 
   * @param readMetricName the name of the metric to plot the reads
   * @param writeMetricName the name of the metric to plot the writes
   * @return a builder for the plot 
   */
  public Plot.Builder getIoBytesBuilder(String readMetricName,String writeMetricName) {
    // Metric names are formatted straight into the select list, so each one must be a single valid
    // metric expression and must not be null.
    Preconditions.checkNotNull(readMetricName);
    Preconditions.checkNotNull(writeMetricName);
    // Unlike the disk queries, this one filters on entityName instead of category, so it plots
    // whatever role $ROLENAME resolves to. Only the title is set here, so the chart type and
    // description stay at whatever the builder defaults to unless the caller sets them.
    Plot.Builder ret =new Plot.Builder()
        .setTsquery(String.format("select %s, %s where entityName=$ROLENAME",readMetricName,writeMetricName))
        .setTitleResourceId("message.plot.io.title");
    return ret;
  }

  /**
   * This field is built once, when the component is constructed. Setting anything on it affects
   * every user of the shared instance.
   */
  public Plot.Builder IO_BYTES_BUILDER = getIoBytesBuilder("bytes_read_rate", "bytes_written_rate");
}
