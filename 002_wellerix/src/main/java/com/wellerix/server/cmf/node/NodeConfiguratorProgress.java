package com.wellerix.server.cmf.node;

import com.wellerix.cmf.CDHResources;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Tracks how far the set-up of one host has come. The server itself moves through the first
 * states (connecting, copying files, running the install script); the install script then reports
 * its own steps as marked lines ("MARKER STATE [package]"). States run forward to COMPLETE; once
 * a step fails, the script rolls back through the backward states to FAILURE. PACKAGE_INSTALL and
 * PACKAGE_REMOVE repeat once per package, so each package is a step of its own. The progress is
 * written as JSON for the install pages and cannot be read back.
 */
public class NodeConfiguratorProgress {

  /**
   * Starts every line of the install script that reports a state; the marker is this server's own.
   */
  public static final String MARKER = "###WELLERIX_SCM###";

  private static final String I18N_PREFIX = "message.node.progress.";

  /**
   * All states in order. The FIRST_ and LAST_ states are dummies that only delimit the forward
   * and backward ranges; a state is only ever left for a later one of its range.
   */
  public enum ProgressState {
    FIRST_FORWARD_STATE,
    INIT,
    CONNECT,
    AUTHENTICATE,
    MAKE_TEMP_DIR,
    COPY_FILES,
    CHMOD,
    EXECUTE_SCRIPT,
    SCRIPT_START,
    DETECT_ROOT,
    DETECT_SCM,
    PACKAGE_INSTALL,
    AGENT_CONFIGURE,
    AGENT_START,
    SCRIPT_SUCCESS,
    WAIT_FOR_HEARTBEAT,
    COMPLETE,
    LAST_FORWARD_STATE,
    FIRST_BACKWARD_STATE,
    WAITING_FOR_ROLLBACK,
    ROLLBACK_REQUESTED,
    AGENT_STOP,
    PACKAGE_REMOVE,
    FAILURE,
    LAST_BACKWARD_STATE,
    ABORT;

    /**
     * The message key of this state; the failed form describes the state as the one that failed.
     */
    public String getI18nKey(boolean failed) {
      return I18N_PREFIX + name().toLowerCase() + (failed ? "_failed" : "");
    }

    boolean isForward() {
      return ordinal() > FIRST_FORWARD_STATE.ordinal() && ordinal() < LAST_FORWARD_STATE.ordinal();
    }

    boolean isBackward() {
      return ordinal() > FIRST_BACKWARD_STATE.ordinal()
          && ordinal() < LAST_BACKWARD_STATE.ordinal();
    }

    boolean isPerPackage() {
      return this == PACKAGE_INSTALL || this == PACKAGE_REMOVE;
    }
  }

  /**
   * The state the configurator is in, with the package it is working on, if any.
   */
  public static class ConfiguratorState {
    private final ProgressState state;
    private final String packageName;

    ConfiguratorState(ProgressState state, String packageName) {
      this.state = state;
      this.packageName = packageName;
    }

    public ProgressState getState() {
      return state;
    }
  }

  private final String hostname;
  private final List<String> packages;
  private ConfiguratorState current = new ConfiguratorState(ProgressState.INIT, null);
  /** The last forward state before rollback or abort; null while nothing failed. */
  private ProgressState failedState;
  /** Set when the current state itself failed and ended the run (no rollback). */
  private boolean failedAndDone;
  /** Set when the run was ended from outside, whatever state it is in. */
  private boolean done;
  /** How many packages were reached by the current per-package state kind. */
  private int installedCount;
  private int removedCount;

  public NodeConfiguratorProgress(String hostname,
      Collection<CDHResources.InstallPackage> packages) {
    this.hostname = hostname;
    this.packages = packages == null ? ImmutableList.<String>of()
        : ImmutableList.copyOf(CDHResources.packagesToBasicNames(packages));
  }

  /** The names of the packages to install, in install order. */

  @JsonIgnore
  public List<String> getPackages() {
    return packages;
  }

  @JsonIgnore
  public synchronized ConfiguratorState getConfiguratorState() {
    return current;
  }

  /**
   * Moves to the state reported by a marked line of the install script.
   *
   * @return whether the line was a valid marked line and the move was allowed
   */
  public boolean changeState(String line) {
    List<String> parts = parse(line);
    if (parts == null) {
      return false;
    }
    ProgressState state = ProgressState.valueOf(parts.get(1));
    return changeState(state, parts.size() > 2 ? parts.get(2) : null);
  }

  public boolean changeState(ProgressState state) {
    return changeState(state, null);
  }

  /** Puts the configurator in the given state, whatever state it is in. */
  public synchronized void setConfiguratorState(ProgressState state) {
    current = new ConfiguratorState(state, null);
  }

  /** Ends the run in its current state. */
  public synchronized void setIsDone() {
    done = true;
  }

  private synchronized boolean changeState(ProgressState next, String packageName) {
    if (getIsDone()) {
      return false;
    }
    ProgressState now = current.state;
    if (next == ProgressState.ABORT) {
      failedState = ProgressState.ABORT;
    } else if (next.isForward()) {
      if (!now.isForward() || next.ordinal() < now.ordinal()
          || (next == now && !next.isPerPackage())) {
        return false;
      }
    } else if (next.isBackward()) {
      if (now.isForward()) {
        // Rollback starts: the state we were in is the one that failed.
        failedState = now;
      } else if (next.ordinal() < now.ordinal() || (next == now && !next.isPerPackage())) {
        return false;
      }
    } else {
      // The dummy range delimiters are never entered.
      return false;
    }
    if (next == ProgressState.PACKAGE_INSTALL) {
      installedCount++;
    } else if (next == ProgressState.PACKAGE_REMOVE) {
      removedCount++;
    }
    current = new ConfiguratorState(next, packageName);
    return true;
  }

  /**
   * Ends the run with the current state as the failed one, without rollback.
   *
   * @return false if the run had already ended or was rolling back
   */
  public synchronized boolean failedAndDone() {
    if (getIsDone() || getIsErrorState()) {
      return false;
    }
    failedAndDone = true;
    failedState = current.state;
    return true;
  }

  /**
   * For a marked line, returns its display text and its state name; null for any other line.
   */
  public String[] formatMarkedLine(String line) {
    List<String> parts = parse(line);
    if (parts == null) {
      return null;
    }
    ProgressState state = ProgressState.valueOf(parts.get(1));
    return new String[] {
        display(state, parts.size() > 2 ? parts.get(2) : null, false), state.name() };
  }

  /** Splits a marked line into marker, state and optional package; null if it is none. */
  private static List<String> parse(String line) {
    if (line == null) {
      return null;
    }
    List<String> parts = ImmutableList.copyOf(
        Splitter.on(' ').trimResults().omitEmptyStrings().limit(3).split(line));
    if (parts.size() < 2 || !MARKER.equals(parts.get(0))) {
      return null;
    }
    try {
      ProgressState.valueOf(parts.get(1));
    } catch (IllegalArgumentException e) {
      return null;
    }
    return parts;
  }

  private static String display(ProgressState state, String packageName, boolean failed) {
    if (state.isPerPackage()) {
      return I18n.t(state.getI18nKey(failed), packageName == null ? "" : packageName);
    }
    return I18n.t(state.getI18nKey(failed));
  }

  public synchronized String getState() {
    return current.state.name();
  }

  public synchronized String getDisplayState() {
    return display(current.state, current.packageName, failedAndDone);
  }

  public synchronized String getFailedState() {
    return failedState == null ? "" : failedState.name();
  }

  @JsonIgnore
  public synchronized String getDisplayFailedState() {
    return failedState == null ? "" : I18n.t(failedState.getI18nKey(true));
  }

  public synchronized String getFailureHints() {
    return failedState == null ? ""
        : I18n.t(I18N_PREFIX + failedState.name().toLowerCase() + "_failure_hints");
  }

  public synchronized boolean getIsErrorState() {
    return failedAndDone || current.state.isBackward() || current.state == ProgressState.ABORT;
  }

  public synchronized boolean getIsDone() {
    ProgressState s = current.state;
    return done || failedAndDone || s == ProgressState.COMPLETE || s == ProgressState.FAILURE
        || s == ProgressState.ABORT;
  }

  public synchronized boolean getIsWaitingForRollback() {
    return current.state == ProgressState.WAITING_FOR_ROLLBACK;
  }

  /** The 1-based step number of the current state; a finished run is step 1 of 1. */
  public synchronized int getStateNum() {
    ProgressState s = current.state;
    if (getIsDone()) {
      return 1;
    } else if (s.isBackward()) {
      return s.ordinal() - ProgressState.FIRST_BACKWARD_STATE.ordinal()
          + Math.max(removedCount - 1, 0);
    }
    return s.ordinal() - ProgressState.FIRST_FORWARD_STATE.ordinal()
        + Math.max(installedCount - 1, 0);
  }

  /** The number of steps of the current direction, one per package for the package states. */
  public synchronized int getTotalStates() {
    if (getIsDone()) {
      return 1;
    }
    int extra = Math.max(packages.size() - 1, 0);
    if (current.state.isBackward()) {
      return ProgressState.LAST_BACKWARD_STATE.ordinal()
          - (ProgressState.FIRST_BACKWARD_STATE.ordinal() + 1) + extra;
    }
    return ProgressState.LAST_FORWARD_STATE.ordinal()
        - (ProgressState.FIRST_FORWARD_STATE.ordinal() + 1) + extra;
  }

  @Override
  public String toString() {
    return hostname + ": " + getState();
  }
}
