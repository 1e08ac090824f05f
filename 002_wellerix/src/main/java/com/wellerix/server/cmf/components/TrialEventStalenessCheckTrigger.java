/*
 * Asks for an immediate staleness-check pass, labelled with its cause, when a trial begins,
 * expires or is aborted; duration reductions trigger nothing. Registration waits for
 * @PostConstruct, after both dependencies are injected.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.command.components.StalenessChecker;
import com.wellerix.server.cmf.TrialManager;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sets up a trial listener to trigger a stalenesschecker pass.
 */
@Component
public class TrialEventStalenessCheckTrigger implements TrialManager.TrialEventListener {

  private final TrialManager tm;
  private final StalenessChecker stalenessChecker;

  @Autowired
  public TrialEventStalenessCheckTrigger(TrialManager tm, StalenessChecker stalenessChecker) {
    this.tm = tm;
    this.stalenessChecker = stalenessChecker;
  }

  /**
   * addListener does not filter duplicates, so running this a second time would make every event
   * trigger two passes.
   */
  @PostConstruct
  public void postConstruct() {
    this.tm.addListener(this);
  }

  @Override
  public void began() {
    stalenessChecker.runNow("Began trial");
  }

  @Override
  public void durationReduced(int remainingDays) {

  }

  @Override
  public void expired() {
    stalenessChecker.runNow("Trial expired");
  }

  @Override
  public void aborted() {
    stalenessChecker.runNow("Trial aborted");
  }
}
