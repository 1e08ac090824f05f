package com.wellerix.cmf.service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;

/**
 * Base class for a ServiceType; the implementing class can produce
 * a ServiceHandler for its defined Service type and version constraints.
 */
public abstract class ServiceType {

  private final String type;

  private final Release since;

  // Version in which the given service is no longer supported. The supported
  // range is [since, lessThan).
  private final Release lessThan;

  /**
   * Create a service type that is supported from version since onward.
   *
   * @param type the service type name or label
   * @param since initial release version
   */
  protected ServiceType(String type, Release since) {
    this(type, since, null);
  }

  /**
   * Create a service type that is supported from version since up to, and not
   * including, version lessThan.
   *
   * @param type the service type name or label
   * @param since initial release version
   * @param lessThan release version in which support is terminated
   */
  protected ServiceType(String type, Release since, Release lessThan) {
    this.type = checkNotNull(type);
    // Either bound may be null; only the type name is required.
    this.since = since;
    this.lessThan = lessThan;
  }

  @VisibleForTesting
  public String getType() {
    return type;
  }

  @VisibleForTesting
  public Release getSince() {
    return since;
  }

  /** Returns true if the {@code release} is one supported by this service type. */
  public boolean isApplicable(Release release) {
    // A null bound means that side is open; with since 5 and lessThan 6, release 5.x is applicable
    // and 6.0 is not.
    if (since == null && lessThan == null) {
      // Always applicable.
      return true;
    } else if (since == null) {
      // There is no "since" version
      return release.lessThan(lessThan);
    } else if (lessThan == null) {
      // There is no stopping point after "since" version
      return release.atLeast(since);
    } else {
      // This is between "since" and "lessThan"
      return release.atLeast(since) && release.lessThan(lessThan);
    }
  }

  /**
   * Creates a new ServiceHandler for this ServiceType.
   *
   * @param release the release
   * @param sdp the ServiceDataProvider to be used by the ServiceHandler
   * @return a new ServiceHandler
   */
  public final ServiceHandler createHandler(Release release, ServiceDataProvider sdp) {
    // Rejects releases outside [since, lessThan), then insists the subclass returned a non-null
    // handler whose service type equals this type's name.
    checkArgument(isApplicable(release));
    ServiceHandler sh = createHandlerImpl(release, sdp);
    checkNotNull(sh);
    checkState(type.equals(sh.getServiceType()));
    return sh;
  }

  /**
   * Called only through createHandler, which checks the release before and the result after.
   */
  protected abstract ServiceHandler createHandlerImpl(Release release, ServiceDataProvider sdp);
}
