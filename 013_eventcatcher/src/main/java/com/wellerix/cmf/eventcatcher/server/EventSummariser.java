package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.SimpleEvent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;

/**
 * Provides methods which take in a list of {@link Event}s and return {@link SummaryEvent}s,
 * one for each non-empty time bucket and group-by value.
 */
public class EventSummariser {

  //The key to be used for events which have no value for the attribute for which we are grouping
  public static final String UNKNOWN_ATTRIBUTE = "_summary_unknown";

  /**
   * Event wrapping a {@link com.wellerix.cmf.event.SimpleEvent} whose attributes describe a summary
   * of a group of events.
   */
  public static class SummaryEvent implements Event {

    public static final String SUMMARY_KEY_VALUE_SEPARATOR = ":";

    private final SimpleEvent internalEvent;

    public SummaryEvent(List<Event> events, String summariseKey,
      String groupByKey, String groupByValue, Interval range) {
      // Each distinct value of the summarised attribute is tallied separately. Events lacking it
      // are counted under UNKNOWN_ATTRIBUTE.
      Map<String, List<Event>> buckets = groupEventsByAttributeValue(summariseKey, events);

      List<String> attrs = Lists.newArrayList();
      for (Map.Entry<String, List<Event>> e : buckets.entrySet()) {
        // Each field has the form "value:count", for example "ERROR:3". A value that itself
        // contains ":" makes the field ambiguous to split.
        attrs.add(Joiner.on(SUMMARY_KEY_VALUE_SEPARATOR).join(e.getKey(), String.valueOf(e.getValue().size())));
      }

      Map<String, List<String>> attrMap = new EventAttributeMapBuilder()
        .put(EventAttribute.SUMMARY_FIELDS, attrs)
        .put(EventAttribute.SUMMARY_ATTRIBUTE, summariseKey)
        .put(EventAttribute.SUMMARY_GROUP_BY_KEY, groupByKey)
        .put(EventAttribute.SUMMARY_GROUP_BY_VALUE, groupByValue)
        .put(EventAttribute.SUMMARY_TIME_RANGE, String.valueOf(range.getStartMillis()), String.valueOf(range.getEndMillis()))
        .put(EventAttribute.SUMMARY_TOTAL, String.valueOf(events.size()))
        .build();

      // The timestamp is the clipped start of the range, not the time of any member event.
      internalEvent = new SimpleEvent("Summary for " + range, new Date(range.getStartMillis()), attrMap);
    }

    @Override
    public String getContent() {
      return internalEvent.getContent();
    }

    @Override
    public Date getTimestamp() {
      return internalEvent.getTimestamp();
    }

    @Override
    public Map<String, List<String>> getAttributes() {
      return internalEvent.getAttributes();
    }

  }

  final String groupByKey;
  final String summariseKey;

  @VisibleForTesting
  protected static Map<String, List<Event>> groupEventsByAttributeValue(String attribute,
    List<Event> events) {
    // HashMap gives no ordering, so both summary fields and grouped summary events come out in
    // unspecified order.
    Map<String, List<Event>> buckets = Maps.newHashMap();
    for (Event e : events) {
      String val = EventUtil.getFirstAttributeIfExists(e, attribute);
      // Events with no value for the attribute share one UNKNOWN_ATTRIBUTE group instead of being
      // dropped.
      if (val == null) {
        val = UNKNOWN_ATTRIBUTE;
      }
      if (!buckets.containsKey(val)) {
        List<Event> bucket = Lists.newArrayList();
        buckets.put(val, bucket);
      }
      buckets.get(val).add(e);
    }
    return buckets;
  }


  /**
   * Construct an EventSummariser which can be used to turn List of Event into List of SummaryEvent.
   *
   * @param groupByKey The Event attribute key to group summary output by.
   * @param summariseKey The Event attribute key for the count of which the summary is based. The summary fields will
   * auto-populate to represent a tally of all the values of this key.
   */
  public EventSummariser(String groupByKey, String summariseKey) {
    this.groupByKey = groupByKey;
    this.summariseKey = summariseKey;
  }

  /**
   * Takes in a list of un-grouped Events and reduces them to summary events based on the bucket
   * size and overall provided range
   *
   * @param events The list of un-grouped Events
   * @param bucketSize The individual bucket size each event should be counted in.  Buckets start at interval.start
   * rounded down to a multiple of bucketSize and are each bucketSize long
   * @param interval The start and end times covering the events to consider.  Events outside it are ignored, and the
   * time range of each summary is clipped to it
   * @return A list of SummaryEvent, one per non-empty bucket and group-by value.
   */
  public List<Event> summariseEvents(List<Event> events, Duration bucketSize, Interval interval) {
    Preconditions.checkNotNull(events);
    Preconditions.checkNotNull(bucketSize);
    Preconditions.checkNotNull(interval);
    List<Event> ret = new ArrayList<>();

    //Round the actual interval start to a nice boundary equal to a multiple of bucketSize
    long startPoint = interval.getStartMillis() - interval.getStartMillis() % bucketSize.getMillis();
    // Bucket count covers startPoint up to the interval end, rounded up. Example: start 1050, end
    // 1300, bucket 100 gives startPoint 1000 and ceil(300/100) = 3 buckets. An exact multiple adds
    // no extra bucket, because Interval.contains excludes the end instant.
    int numBuckets = (int) Math.ceil(((double) (interval.getEndMillis() - startPoint)) / ((double) bucketSize.getMillis()));

    //Create a list of lists
    List<List<Event>> buckets = Lists.newArrayList();
    //Fill the list of lists with empty lists.
    for (int i = 0; i < numBuckets; ++i) {
      buckets.add(new ArrayList<Event>());
    }

    //Assign each event within the interval to its bucket
    for (Event e : events) {
      long timestamp = e.getTimestamp().getTime();
      // Events outside the interval are dropped here, so the later size check skips buckets that
      // only received such events.
      if (interval.contains(timestamp)) {
        // The index always falls below numBuckets, because contained timestamps lie in [start,
        // end) and startPoint is at or before start. Example: timestamp 1299 with startPoint 1000
        // and bucket 100 gives index 2.
        int bucketIdx = (int) ((timestamp - startPoint) / bucketSize.getMillis());
        buckets.get(bucketIdx).add(e);
      }
    }

    //Now loop through the buckets and fill in all the appropriate summary events
    Interval currentBucketInterval = new Interval(new Instant(startPoint), bucketSize);
    for (List<Event> currentBucket : buckets) {
      //Only provide summary events for non-empty buckets
      if (currentBucket.size() > 0) {
        Map<String, List<Event>> groupedEvents = groupEventsByAttributeValue(groupByKey, currentBucket);
        for (Map.Entry<String, List<Event>> e : groupedEvents.entrySet()) {
          // The first and last buckets are clipped to the interval, so a summary never reports
          // time outside what was asked for. Example: the first bucket [1000, 1100) with interval
          // start 1050 reports [1050, 1100).
          long bucketStart = Math.max(currentBucketInterval.getStartMillis(), interval.getStartMillis());
          long bucketEnd = Math.min(currentBucketInterval.getEndMillis(), interval.getEndMillis());
          SummaryEvent event = new SummaryEvent(e.getValue(), summariseKey, groupByKey, e.getKey(), new Interval(bucketStart, bucketEnd));
          ret.add(event);
        }
      }
      //Move the interval to the next bucket without taking into account any adjustments made above for the final bucket
      currentBucketInterval = new Interval(new Instant(currentBucketInterval.getEndMillis()), bucketSize);
    }
    return ret;
  }

}
