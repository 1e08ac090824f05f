package com.wellerix.cmf.license;

import com.google.common.base.Charsets;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The licence of a running trial: in effect from the day the trial began up to its expiration,
 * with no grace period after it. It lists no features.
 */
public class TrialLicense extends License {
  /** The name of every trial licence. */
  public static final String NAME = "Trial License";

  public TrialLicense(DateTime startDate, DateTime expirationDate) {
    super(2, NAME, trialId(startDate), startDate, expirationDate, expirationDate, null);
  }

  /** The same trial always has the same id. */
  private static UUID trialId(DateTime startDate) {
    return UUID.nameUUIDFromBytes((NAME + " " + startDate).getBytes(Charsets.UTF_8));
  }
}
