/*
 * Immutable pairing of a counter group name with its counters, built by
 * HueJobClientImpl.getJobCounters; the list is stored as passed, not copied.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

import java.util.List;

/**
 * Hadoop mapreduce counter groups.
 */
public class HueJobCounterGroup {
    private final String name;
    private final List<HueJobCounter> counters;

    public HueJobCounterGroup(String name, List<HueJobCounter> counters) {
        this.name = name;
        this.counters = counters;
    }

    public String getName() {
        return name;
    }

    public List<HueJobCounter> getCounters() {
        return counters;
    }
}
