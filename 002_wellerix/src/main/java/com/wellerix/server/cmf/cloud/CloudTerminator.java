package com.wellerix.server.cmf.cloud;

import com.wellerix.server.web.common.I18n;
import com.google.common.base.Predicate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.NodeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CloudTerminator powers off and destroys cloud instances. It is meant to be run in
 * a separate thread since such operations are slow. It keeps the final status of the
 * operation (completed, error and error text).
 * Its state is exposed for JSON serialization through its getters.
 */
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.ANY, fieldVisibility=JsonAutoDetect.Visibility.NONE)
public class CloudTerminator implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(CloudTerminator.class);
  private static final String MESSAGE_PREFIX = "message.cloud.terminator.";

  private static final String PROGRESS_TEXT = MESSAGE_PREFIX + "progress";
  private static final String ERROR_TEXT = MESSAGE_PREFIX + "error";
  private static final String COMPLETED_TEXT = MESSAGE_PREFIX + "completed";

  private final List<String> idsToTerminate;
  private final ComputeService cs;
  private boolean completed;
  private boolean error;
  private String errorText;

  public CloudTerminator(List<String> idsToTerminate, ComputeService cs) {
    this.idsToTerminate = idsToTerminate;
    this.cs = cs;
  }

  @Override
  public void run() {
    try {
      // Destroys every node whose id appears in idsToTerminate; an empty list matches nothing, and
      // ids that match no node are simply never destroyed.
      cs.destroyNodesMatching(new Predicate<NodeMetadata>() {
        @Override
        public boolean apply(NodeMetadata input) {
          return idsToTerminate.contains(input.getId());
        }
      });
    } catch (Throwable e) {
      LOG.warn("Error occurred during cloud instance termination ...", e);
      error = true;
      // May be null when the exception carries no message.
      errorText = e.getMessage();
    }
    // Set on both success and failure, so completed only means the run finished; check getError
    // for the outcome.
    completed = true;
  }

  public String getErrorText() {
    return errorText;
  }

  public boolean getError() {
    return error;
  }

  public boolean getCompleted() {
    return completed;
  }

  public String getProgress() {
    // Error is checked before completed because a failed run has both flags set.
    if (error) {
      return I18n.t(ERROR_TEXT);
    } else if (completed) {
      return I18n.t(COMPLETED_TEXT);
    } else {
      return I18n.t(PROGRESS_TEXT);
    }
  }
}
