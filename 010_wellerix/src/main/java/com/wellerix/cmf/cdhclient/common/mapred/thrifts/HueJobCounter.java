package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

/**
 * One Hadoop mapreduce counter: its name and value.
 */
public class HueJobCounter {
    private final String name;
    private final long value;

    public HueJobCounter(String name, long value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public long getValue() {
        return value;
    }
}
