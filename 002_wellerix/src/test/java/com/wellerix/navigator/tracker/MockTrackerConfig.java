package com.wellerix.navigator.tracker;

/**
 * A tracker config for tests: the plain {@link TrackerConfig}, keyed on the audit events'
 * "eventTime", read from a tracker parameter's JSON.
 */
public class MockTrackerConfig extends TrackerConfig {
}
