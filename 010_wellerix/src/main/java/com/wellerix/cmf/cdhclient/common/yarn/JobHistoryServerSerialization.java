/*
 * Turns job history server response streams into the typed objects of
 * JobHistoryServerPolledJobInfo, with one method per response shape. Each method reads the stream
 * with the shared ObjectMapper, unwraps the outer holder and returns the inner object. On any
 * exception it logs a throttled warning and returns null.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobHistoryServerSerialization {

  private final ObjectMapper mapper;

  /**
   * Initialize a ObjectMapper for handling serialization.
   */
  public JobHistoryServerSerialization() {
    this.mapper = new ObjectMapper();
  }

  /**
   * Returns an empty list when the body parses but lacks jobs or jobs.job, and null when parsing
   * fails; a body that is the JSON literal null leaves polledInfo null, and the resulting
   * NullPointerException is caught, so that also gives null.
   */
  public List<JobHistoryServerPolledJobInfo.Job> jobList(InputStream is) {
    JobHistoryServerPolledJobInfo polledInfo;
    JobHistoryServerPolledJobInfo.Jobs tmp;
    try {
      polledInfo = mapper.readValue(is, JobHistoryServerPolledJobInfo.class);
      tmp = polledInfo.jobs;
      if (tmp == null || tmp.job == null) {
        return Collections.emptyList();
      }
      return tmp.job;
    } catch (Exception e) { // NOSONAR
      THROTTLED_LOG.warn("Failed to parse job history from InputStream: {}", is, e);
      return null;
    }
  }

  /**
   * Returns null both when parsing fails and when the body has no conf key, so a null result alone
   * does not mean a bad stream.
   */
  public JobHistoryServerPolledJobInfo.JobConfiguration configuration(InputStream is) {
    JobHistoryServerPolledJobInfo.JobConfigurationOuter polledInfo;
    JobHistoryServerPolledJobInfo.JobConfiguration tmp;
    try {
      polledInfo = mapper.readValue(is, JobHistoryServerPolledJobInfo.JobConfigurationOuter.class);
      tmp = polledInfo.conf;
      return tmp;
    } catch (Exception e) { // NOSONAR
      THROTTLED_LOG.warn("Failed to parse job conf from InputStream: {}", is, e);
      return null;
    }
  }

  /**
   * As with configuration(), a missing jobCounters key and a parse failure both yield null.
   */
  public JobHistoryServerPolledJobInfo.JobCounters counters(InputStream is) {
    JobHistoryServerPolledJobInfo.JobCountersContainer polledInfo;
    JobHistoryServerPolledJobInfo.JobCounters tmp;
    try {
      polledInfo = mapper.readValue(is, JobHistoryServerPolledJobInfo.JobCountersContainer.class);
      tmp = polledInfo.jobCounters;
      return tmp;
    } catch (Exception e) { // NOSONAR
      THROTTLED_LOG.warn("Failed to parse job counters from InputStream: {}", is, e);
      return null;
    }
  }

  /**
   * A missing job key and a parse failure both yield null.
   */
  public JobHistoryServerPolledJobInfo.JobDetails details(InputStream is) {
    JobHistoryServerPolledJobInfo.JobDetailsOuter polledInfo;
    JobHistoryServerPolledJobInfo.JobDetails tmp;
    try {
      polledInfo = mapper.readValue(is, JobHistoryServerPolledJobInfo.JobDetailsOuter.class);
      tmp = polledInfo.job;
      return tmp;
    } catch (Exception e) { // NOSONAR
      THROTTLED_LOG.warn("Failed to parse job details from InputStream: {}", is, e);
      return null;
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(JobHistoryServerSerialization.class);
  /**
   * Parse warnings go through this wrapper, built with a fifteen-minute duration, rather than
   * straight to LOG.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(
      LOG, Duration.standardMinutes(15));
}
