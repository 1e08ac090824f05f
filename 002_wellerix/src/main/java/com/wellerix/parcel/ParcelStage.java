package com.wellerix.parcel;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Stages associated with parcel lifecycle.
 */
public enum ParcelStage {
  // Order matters! Enums should be defined in such order that if the ordinal of
  // stage A is smaller than that of stage B, it suggests stage A is "behind"
  // stage B in the lifecycle.
  UNAVAILABLE ("UNAVAILABLE", true), // The parcel isn't available locally.
  /**
   * The actionable flag is false exactly for transitional stages and ACTIVATED, and true for the
   * resting stages before activation.
   */
  AVAILABLE_REMOTELY ("AVAILABLE_REMOTELY", true), // In the repo, not downloaded yet.
  DOWNLOADING ("DOWNLOADING", false), // Download in progress.
  DOWNLOADED ("DOWNLOADED", true), // Downloaded locally, but not distributed.
  DISTRIBUTING ("DISTRIBUTING", false), // Distribution in progress.
  DISTRIBUTED ("DISTRIBUTED", true), // Distributed, but not activated.
  UNDISTRIBUTING ("UNDISTRIBUTING", false), // Removing from agents and cleaning up.
  ACTIVATING ("ACTIVATING", false), // Activation in progress.
  ACTIVATED ("ACTIVATED", false); // Activated.

  private final String name;
  private final boolean actionable;

  private ParcelStage(String name, boolean actionable) {
    this.name = name;
    this.actionable = actionable;
  }

  @JsonProperty
  public String getName() {
    return name;
  }

  public boolean isActionable() {
    return actionable;
  }

  @JsonIgnore
  public boolean isRemote() {
    // DOWNLOADING counts as remote because the parcel is not yet fully local until the download
    // finishes.
    return this == AVAILABLE_REMOTELY
        || this == UNAVAILABLE
        || this == DOWNLOADING;
  }
}
