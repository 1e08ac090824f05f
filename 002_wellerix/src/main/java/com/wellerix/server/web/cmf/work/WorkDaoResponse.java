package com.wellerix.server.web.cmf.work;

import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;

/**
 * Base response of querying for data
 */
public class WorkDaoResponse<T> {

  // The items from the result of the query
  private List<T> items = Lists.newArrayList();

  // Errors seen while servicing the query
  private List<String> errors = Lists.newArrayList();

  // Warnings seen while servicing the query
  private List<String> warnings = Lists.newArrayList();

  // Are there more results for this query?
  private boolean hasNext = false;

  // How many items skipped
  private int skipped = 0;

  // Encoded continuation info from previous request
  private String encodedContinuationInfo;

  // Next end time from previous request
  private Instant nextEndTime;

  // How many items scanned for the results
  private int scanned;

  // How many ms it took to scan to build the result
  private long scanTimeMs;

  // Histograms populated when initial completed work request
  private AvroHistogramsResponse histograms;

  /**
   * Stores the caller's list as is, without copying it.
   */
  public void setItems(List<T> items) {
    this.items = items;
  }

  public List<T> getItems() {
    return items;
  }

  public void setHistograms(AvroHistogramsResponse histograms) {
    this.histograms = histograms;
  }

  public AvroHistogramsResponse getHistograms() {
    return histograms;
  }

  /**
   * Returns the live list, so callers add errors to it in place.
   */
  public List<String> getErrors() {
    return errors;
  }

  public void setErrors(List<String> errors) {
    this.errors = errors;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }

  public boolean getHasNext() {
    return hasNext;
  }

  public void setHasNext(boolean haveNext) {
    this.hasNext = haveNext;
  }

  public int getSkipped() {
    return skipped;
  }

  public void setSkipped(int skipped) {
    this.skipped = skipped;
  }

  public int getScanned() {
    return scanned;
  }

  public void setScanned(int scanned) {
    this.scanned = scanned;
  }

  public long getScanTimeMs() {
    return scanTimeMs;
  }

  public void setScanTimeMs(long scanTimeMs) {
    this.scanTimeMs = scanTimeMs;
  }

  public String getEncodedContinuationInfo() {
    return encodedContinuationInfo;
  }

  public void setEncodedContinuationInfo(String encodedContinuationInfo) {
    this.encodedContinuationInfo = encodedContinuationInfo;
  }

  public Instant getNextEndTime() {
    return nextEndTime;
  }

  public void setNextEndTime(Instant nextEndTime) {
    this.nextEndTime = nextEndTime;
  }
}
