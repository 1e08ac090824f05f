package com.wellerix.server.web.cmf.components;

import com.wellerix.cmf.LicenseData;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.web.cmf.wizard.express.ExpressAddHostsWizardState;
import com.wellerix.server.web.cmf.wizard.express.ExpressAddServicesWizardState;
import com.google.common.annotations.VisibleForTesting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds CM Server's runtime states and provides an uniform interface for other
 * components to access and know those states.
 * <p>
 * More than 1 states can be set at the same time.
 */
@Component
public class CmServerState implements TrialManager.TrialEventListener {

  /**
   * A trial with 7 or fewer days left turns on the count-down, e.g. 8 days shows nothing and 7
   * days shows it.
   */
  @VisibleForTesting
  static final int COUNT_DOWN_DAYS = 7;

  private final TrialManager trialMgr;

  private boolean showTrialCountDown;
  private boolean requireRestart;
  private boolean expiredNotRestartedYet;
  private ExpressAddHostsWizardState expressAddHostsState;
  private ExpressAddServicesWizardState expressAddServicesState;

  @Autowired
  public CmServerState(TrialManager trialMgr) {
    this.trialMgr = trialMgr;

    // The listener is registered before the current state is read, so an event fired by the
    // manager during start-up is not lost.
    trialMgr.addListener(this);
    if (trialMgr.isOn()) {
      // Catches a trial that is already running when this component is created, since no event
      // would report it.
      durationReduced(trialMgr.getDaysLeft());
    }
  }

  @Override
  public void began() {
    requireRestart = true;
  }

  @Override
  public void durationReduced(int remainingDays) {
    if (remainingDays <= COUNT_DOWN_DAYS) {
      // Once set, the count-down flag is never cleared by this class, even if the remaining days
      // go up again.
      showTrialCountDown = true;
    }
  }

  @Override
  public void expired() {
    // Expiry is treated as zero days left, so the count-down always shows after expiry.
    durationReduced(0);
    requireRestart = true;
    expiredNotRestartedYet = true;
  }

  /**
   * Returns whether to show trial count down message.
   */
  public boolean showTrialCountDown() {
    return showTrialCountDown;
  }

  /**
   * Returns the number of days left for trial.
   * <p>
   * The returned value is valid if {@link #showTrialCountDown} return true.
   */
  public int getTrialDaysLeft() {
    return trialMgr.getDaysLeft();
  }

  /**
   * Returns whether to show restart cluster message.
   * <p>
   * This is to show restart required message for trial start/end and new
   * license.
   */
  public boolean requireRestart() {
    // A pending new license also asks for a restart, even when no trial event set the flag.
    return requireRestart || LicenseData.isNewLicensePending();
  }

  /**
   * Returns whether the trial is end but CM has not restarted yet to stop any
   * running services.
   */
  public boolean trialExpiredNotRestartedYet() {
    return expiredNotRestartedYet;
  }

  /**
   * Returns the state of the express add-host wizard if available.
   *
   * @return the state of express-add-host wizard if available, otherwise
   * returns null.
   */
  public ExpressAddHostsWizardState getExpressAddHostsState() {
    return expressAddHostsState;
  }

  /**
   * Set the state of the express add-host wizard.
   */
  public void setExpressAddHostsState(
      ExpressAddHostsWizardState expressAddHostsState) {
    this.expressAddHostsState = expressAddHostsState;
  }

  /**
   * Returns the state of the express add-service wizard if available.
   *
   * @return the state of express-add-service wizard if available, otherwise
   * returns null.
   */
  public ExpressAddServicesWizardState getExpressAddServicesState() {
    return expressAddServicesState;
  }

  /**
   * Set the state of the express add-service wizard.
   */
  public void setExpressAddServicesState(
      ExpressAddServicesWizardState expressAddServicesState) {
    this.expressAddServicesState = expressAddServicesState;
  }

}
