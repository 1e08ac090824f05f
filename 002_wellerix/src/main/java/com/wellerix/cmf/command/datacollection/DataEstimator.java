package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.CommandException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estimate the bytes required for component data.
 */
public abstract class DataEstimator implements Callable<Long> {
  private static final Logger LOG = LoggerFactory.getLogger(
      DataEstimator.class);

  /**
   * Runs estimate and then validate. An exception from validate discards the estimate, and the
   * second log line is skipped.
   */
  @Override
  public Long call() throws CommandException {
    LOG.info("Starting data estimator: {}", this);
    long estimatedBytes = estimate();
    validate(estimatedBytes);
    LOG.info("Finished data estimator: {}", this);
    return estimatedBytes;
  }

  /**
   * Estimate the bytes for this data type.
   */
  protected abstract long estimate() throws CommandException;

  /**
   * Validate the estimated bytes. Default does not do any validation.
   */
  protected void validate(long estimatedBytes) throws CommandException {
  }
}
