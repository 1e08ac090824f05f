/*
 * Starts an immediate staleness check when the license hard-expires. It registers itself with the
 * license loader after construction and does nothing on the other two license events.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.command.components.StalenessChecker;
import com.wellerix.cmf.crypto.LicenseLoader;
import com.wellerix.cmf.license.LicenseEventListener;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseEventStalenessCheckTrigger implements LicenseEventListener {
  private final LicenseLoader licenseLoader;
  private final StalenessChecker stalenessChecker;

  @Autowired
  public LicenseEventStalenessCheckTrigger(LicenseLoader licenseLoader,
      StalenessChecker stalenessChecker) {
    this.stalenessChecker = stalenessChecker;
    this.licenseLoader = licenseLoader;
  }

  @PostConstruct
  public void postConstruct() {
    // Registration runs in the post-construct step, so both fields are set before any event can
    // arrive.
    licenseLoader.addLicenseEventListener(this);
  }

  @Override
  public void licenseDurationReduced(int remainingDays) {
  }

  @Override
  public void licenseExpired() {
  }

  @Override
  public void licenseHardExpired() {
    // The string is passed as the reason for this run of the staleness check.
    stalenessChecker.runNow("License becomes expired");
  }
}
