package com.wellerix.server.web.cmon;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to determine whether detailed information about an activity can be allowed.
 */
public class JobDetailGatekeeper {

  /**
   * Thrown when permission denied to see activity's details.
   */
  @SuppressWarnings("serial")
  public static class ActivityDetailDenied extends RuntimeException {
    public ActivityDetailDenied(String msg) {
      super(msg);
    }
  }

  /**
   * Users with detailed job display disabled, split on comma.
   */
  private final Set<String> hideUsers;

  /**
   * Blank and whitespace-only entries are dropped and names trimmed, so " alice, ,bob " yields
   * {alice, bob}.
   */
  private static final Splitter COMMA_SPLITTER
      = Splitter.on(",").omitEmptyStrings().trimResults();

  /** Locate an instance of the nozzle. */
  private MgmtServiceLocator mgmtServiceLocator;
  
  public static final Logger LOG = LoggerFactory.getLogger(JobDetailGatekeeper.class);

  /**
   * Reads the users to hide from a system property.
   *
   * @param mgmtServiceLocator
   */
  public JobDetailGatekeeper(MgmtServiceLocator mgmtServiceLocator) {
    // The property is read once here; changing it later has no effect on this instance.
    this.hideUsers = getUsersToBeHidden();
    this.mgmtServiceLocator = mgmtServiceLocator;
  }

  /**
   * Constructor for setting the users to hide, for testing.
   * @param hideUsers
   */
  @VisibleForTesting
  JobDetailGatekeeper(Set<String> hideUsers, MgmtServiceLocator mgmtServiceLocator) {
    this.hideUsers = hideUsers;
    this.mgmtServiceLocator = mgmtServiceLocator;
  }

  /**
   * An unset or empty property gives an empty set, which turns every check into an immediate
   * allow.
   */
  private Set<String> getUsersToBeHidden() {
    String prop =
        System.getProperty("com.wellerix.server.web.cmon.JobDetailGatekeeper.hiddenUsers");
    if (prop == null || prop.isEmpty()) {
      LOG.info("ActivityMonitor configured to allow job details for all jobs.");
      return ImmutableSet.of();
    }
    // An immutable copy means the set cannot change after construction, even if the property does.
    ImmutableSet<String> ret = ImmutableSet.copyOf(COMMA_SPLITTER.split(prop));
    LOG.info("ActivityMonitor configured to hide job details for jobs of the"
        + " following users: {}", ret);
    return ret;
  }

  /**
   * Determine whether detail display can be allowed for one context.
   * @param jobId
   */
  public boolean isDetailAllowed(String jobId)
      throws IOException, MgmtServiceLocatorException {
    LOG.debug("Checking detail allowed on {}", jobId);
    // The nozzle lookup below is skipped when nobody is hidden, so no remote call is made in that
    // case.
    if (hideUsers.isEmpty()) {
      // We expect this usually.
      return true;
    } else {
      NozzleIPCWrapper nozzle = mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.ACTIVITY_MONITORING);
      // The context may be null; the overload below treats that as allowed.
      NozzleIPCWrapper.DisplayContext context = nozzle.getActivityById(jobId);
      return isDetailAllowed(context);
    }
  }

  /**
   * Denies only when the context carries a USER metric whose text is in the hidden set; a missing
   * context, metric or value all allow.
   */
  public boolean isDetailAllowed(NozzleIPCWrapper.DisplayContext context) {
    if (hideUsers.isEmpty()) {
      // We expect this usually.
      return true;
    } else if (context == null) {
      // Null context means permissive
      return true;      
    } else {
      AvroMetric metric = context.getMetric(MetricEnum.USER.getUniqueMetricId());
      if (metric == null || metric.value == null) {
        // If no metric, then permissive.
        return true;
      }
      // Matching is exact and case-sensitive against the trimmed names from the property.
      String username = metric.value.toString();
      boolean ret = !hideUsers.contains(username);
      LOG.debug("Job {} user {}: {}",
          new Object[] { context.getName(), username,
                         ret ? "ALLOW" : "DENY" });
      return ret;
    }
  }

  /**
   * Throws if not allowed to see job details.
   * @param jobId
   */
  public void checkDetailAllowed(String jobId)
      throws IOException, MgmtServiceLocatorException {
    if (!isDetailAllowed(jobId)) {
      throw new ActivityDetailDenied("Permission Denied");
    }
  }

  /**
   * Throws if not allowed to see activity details.  Validates that the
   * job and attempt ids match.
   * @param jobId
   * @param attemptId
   */
  public void checkDetailAllowed(String jobId, String attemptId)
      throws IOException, MgmtServiceLocatorException {
    // The id match runs before the permission lookup, so a mismatched pair is rejected without
    // querying the nozzle.
    checkAttemptAndJobMatch(jobId, attemptId);
    if (!isDetailAllowed(jobId)) {
      throw new ActivityDetailDenied("Permission Denied");
    }
  }

  /**
   * Throws if not allowed to see activity details.  Does not throw if
   * jobId and attemptId don't match.
   * @param context
   */
  public void checkDetailAllowed(NozzleIPCWrapper.DisplayContext context) {
    if (!isDetailAllowed(context)) {
      throw new ActivityDetailDenied("Permission Denied");
    }
  }

  /**
   * Rejects an attempt that does not belong to the job, so a visible job id cannot be used to
   * reach another job's attempt. Example: job_201_0001 expects attempts starting with
   * "attempt_201_0001_". Skipped entirely when no users are hidden.
   */
  void checkAttemptAndJobMatch(String jobId, String attemptId) {
    if (hideUsers.isEmpty()) {
      // We expect this usually.
      return;
    }
    // The trailing "_" stops job_1_1 from matching attempt_1_10_... .
    if (!attemptId.startsWith(jobId.replaceFirst("job_","attempt_") + "_")) {
      LOG.info("Mismatched job and attempt ids: {} {}",jobId,attemptId);
      throw new ActivityDetailDenied("Permission Denied");
    }
  }
}
