/*
 * Exercises NodeConfiguratorProgress, which reads lines made of a marker prefix, whitespace, a
 * state name and an optional package name, and steps through forward install states, backward
 * rollback states and terminal states. The helpers doForwardStates and doBackwardStates walk
 * ProgressState ordinals in enum order. They repeat PACKAGE_INSTALL once per package and
 * PACKAGE_REMOVE once per installed package in reverse. After each step the private changeState
 * helper checks the state number, the total and the error flag. The class-level locale setup must
 * run first so that I18n lookups give real display text.
 */
package com.wellerix.server.cmf.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.CDHResources;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.server.cmf.node.NodeConfiguratorProgress.ProgressState;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test code for NodeConfiguratorProgress.
 */
public class NodeConfiguratorProgressTest {
  @BeforeClass
  public static void beforeClass() {
    // Sets up the shared locale fixture once for the whole class; every display-string assertion
    // below compares against I18n.t output, so it depends on this.
    LocaleTestBase.beforeClass();
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  @Test
  public void testInitialState() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    // Check the initial state.
    assertEquals(ProgressState.INIT.name(), progress.getState());
    // No failure has happened yet, so the failed state is the empty string rather than a state
    // name.
    assertEquals("", progress.getFailedState());

    // Make sure that the display strings aren't missing translations.
    assertFalse(progress.getDisplayState().startsWith("message.node.progress."));
    // A result that still starts with the message prefix means I18n fell back to the raw key, that
    // is, no translation was found.
    assertFalse(progress.getDisplayFailedState()
        .startsWith("message.node.progress."));

    assertFalse(progress.getIsErrorState());
    assertFalse(progress.getIsDone());
    // The initial state counts as state 1; 84 is the forward total for the version-5 package list
    // as computed by the formula in changeState.
    assertEquals(1, progress.getStateNum());
    assertEquals(84, progress.getTotalStates());
  }

  @Test
  public void testNotEnoughLines() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    // A line that doesn't even contain a marker
    String line = ProgressState.SCRIPT_START.name();
    // A bare state name with no marker prefix is rejected and changeState returns false.
    assertFalse(progress.changeState(line));
  }

  @Test
  public void testNoMarker() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    String line = "FAKEMARKER " + ProgressState.SCRIPT_START.name();
    // A prefix other than the expected marker is rejected even though the state name is valid.
    assertFalse(progress.changeState(line));
  }

  @Test
  public void testNoSeparation() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    // The string is valid, it just doesn't have any whitespace.
    String line = "###CLOUDERA_SCM###" + ProgressState.SCRIPT_START.name();
    // The marker must be followed by whitespace before the state name; if they are glued together,
    // the line is rejected.
    assertFalse(progress.changeState(line));
  }

  @Test
  public void testInvalidState() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    String line = "###CLOUDERA_SCM### foobar";
    // A well-formed line naming a state that does not exist is rejected.
    assertFalse(progress.changeState(line));
  }

  @Test
  public void testDummyState() {
    // The four sentinel states that bound the forward and backward ranges are never accepted as
    // targets; a real state (DETECT_ROOT) is then accepted, and INIT can't be re-entered.
    NodeConfiguratorProgress progress = newCDH5Progress();
    // Dummy states
    assertFalse(progress.changeState("###CLOUDERA_SCM### " +
        ProgressState.FIRST_FORWARD_STATE));

    assertFalse(progress.changeState("###CLOUDERA_SCM### " +
        ProgressState.LAST_FORWARD_STATE));

    assertFalse(progress.changeState("###CLOUDERA_SCM### " +
        ProgressState.FIRST_BACKWARD_STATE));

    assertFalse(progress.changeState("###CLOUDERA_SCM### " +
        ProgressState.LAST_BACKWARD_STATE));

    // Use a known working state to make sure we haven't somehow left initial.
    assertTrue(progress.changeState("###CLOUDERA_SCM### " +
        ProgressState.DETECT_ROOT));

    // Make sure that we can't move back to initial.
    assertFalse(progress.changeState("###CLOUDERA_SCM### " +
        ProgressState.INIT));
  }

  /**
   * Sends one marked line and asserts that it is accepted, then checks the counters for the range
   * that the new state falls in. The done check comes first, so any terminal state reports 1 of 1
   * whatever its ordinal. ABORT also reports 1 of 1 but sets the error flag.
   */
  private void changeState(NodeConfiguratorProgress progress, ProgressState state,
      String packageName, int pkgCount) {
    String line = "###CLOUDERA_SCM### " + state.toString() +
        " " + packageName;
    assertTrue(progress.changeState(line));
    assertEquals(state.toString(), progress.getState());
    // Uses the display state as the failure message, so a missing translation shows the offending
    // key.
    assertFalse(progress.getDisplayState(), progress.getDisplayState().startsWith("message.node.progress."));

    int ff = ProgressState.FIRST_FORWARD_STATE.ordinal();
    int lf = ProgressState.LAST_FORWARD_STATE.ordinal();
    int fb = ProgressState.FIRST_BACKWARD_STATE.ordinal();
    int lb = ProgressState.LAST_BACKWARD_STATE.ordinal();

    if (progress.getIsDone()) {
      assertEquals(1, progress.getStateNum());
      assertEquals(1, progress.getTotalStates());
    } else if (state.ordinal() < lf && state.ordinal() > ff) {
      assertFalse(progress.getIsErrorState());
      assertEquals(getForwardStateNum(state, pkgCount), progress.getStateNum());
      // Total is the count of ordinals strictly between the sentinels, plus one per package beyond
      // the first, because PACKAGE_INSTALL is one ordinal but one step per package; with 3
      // packages that adds 2.
      assertEquals((lf - (ff + 1)) + progress.getPackages().size() - 1,
          progress.getTotalStates());
    } else if (state.ordinal() < lb && state.ordinal() > fb) {
      assertTrue(progress.getIsErrorState());
      assertEquals(getBackwardStateNum(state, pkgCount), progress.getStateNum());
      // Same shape as the forward total, but PACKAGE_REMOVE is the repeated ordinal, so each
      // package past the first adds one step.
      assertEquals((lb - (fb + 1)) + progress.getPackages().size() - 1,
          progress.getTotalStates());
    } else if (state.equals(ProgressState.ABORT)) {
      assertTrue(progress.getIsErrorState());
      assertEquals(1, progress.getStateNum());
      assertEquals(1, progress.getTotalStates());
    } else {
      // Reached only if an accepted state lies in neither range and is not done or ABORT, meaning
      // the enum layout no longer matches these ranges.
      throw new RuntimeException("Unknown state!");
    }
  }

  /**
   * Ordinal distance from the forward sentinel plus one for each package done past the first; e.g.
   * a state 5 ordinals past the sentinel after 3 packages gives 5 + 2 = 7. Before PACKAGE_INSTALL
   * the count is 0, and max keeps the offset at 0.
   */
  private int getForwardStateNum(ProgressState state, int donePackages) {
    int index = state.ordinal();
    return index - ProgressState.FIRST_FORWARD_STATE.ordinal() + Math.max(donePackages - 1, 0);
  }

  /**
   * Mirror of getForwardStateNum, measured from the backward sentinel and counting removed
   * packages.
   */
  private int getBackwardStateNum(ProgressState state, int donePackages) {
    int index = state.ordinal();
    return index - ProgressState.FIRST_BACKWARD_STATE.ordinal() + Math.max(donePackages - 1, 0);
  }

  /**
   * Advances the given number of steps from the first real forward state; e.g. 4 steps end on
   * COPY_FILES, as testFailureNoBackward shows.
   */
  private void doForwardStates(NodeConfiguratorProgress progress, int numStates) {
    // Start at 2 after FIRST_FORWARD_STATE instead of 1 after FIRST_FORWARD_STATE
    // because the forward state numbering counts FIRST_FORWARD_STATE and LAST_FORWARD_STATE
    // as dummy states.
    int firstIdx = ProgressState.FIRST_FORWARD_STATE.ordinal() + 2;
    int pkgCount = 0;

    // i counts steps taken and j counts enum ordinals, so they drift apart once a package state
    // consumes several steps for one ordinal.
    for (int i = 0, j = 0; i < numStates; i++, j++) {
      ProgressState next = ProgressState.values()[firstIdx + j];
      if (next == ProgressState.PACKAGE_INSTALL) {
        // Offsets the per-package increment below so that the first package reuses the step the
        // outer loop is about to count.
        i--;
        for (String packageName : progress.getPackages()) {
          pkgCount++;
          i++;
          // Stops as soon as the step budget is used, even partway through the package list; the
          // state is then left on the last package sent.
          if (i >= numStates) {
            break;
          }
          changeState(progress, next, packageName, pkgCount);
        }
      } else {
        changeState(progress, next, "", pkgCount);
      }
    }
  }

  /**
   * Like doForwardStates, but PACKAGE_REMOVE visits only the first numPkgsInstalled packages in
   * reverse, undoing installs last-first.
   */
  private void doBackwardStates(
    NodeConfiguratorProgress progress, int numStates, int numPkgsInstalled) {
    // Start at 1 after FIRST_BACKWARD_STATE instead of 2 after FIRST_BACKWARD_STATE
    // because the backward state numbering only counts FIRST_BACKWARD_STATE as dummy
    // state.
    int firstIdx = ProgressState.FIRST_BACKWARD_STATE.ordinal() + 1;
    int pkgCount = 0;

    for (int i = 0, j = 0; i < numStates; i++, j++) {
      ProgressState next = ProgressState.values()[firstIdx + j];
      if (next == ProgressState.PACKAGE_REMOVE) {
        i--;
        // Copies the list before taking the sublist and reversing it, so that progress's own
        // package order is untouched. numPkgsInstalled above the package count makes subList throw
        // IndexOutOfBoundsException.
        List<String> reversed = Lists.newArrayList(progress.getPackages()).subList(0, numPkgsInstalled);
        Collections.reverse(reversed);
        for (String packageName : reversed) {
          i++;
          pkgCount++;
          if (i >= numStates) {
            break;
          }
          changeState(progress, next, packageName, pkgCount);
        }
      } else {
        changeState(progress, next, "", pkgCount);
      }
    }
  }

  @Test
  public void testForward() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    // The initial state already counts as state 1, so totalStates - 1 steps reach COMPLETE.
    doForwardStates(progress, progress.getTotalStates() - 1);
    assertTrue(progress.getState(), progress.getIsDone());
    assertEquals("COMPLETE", progress.getState());
    assertEquals("", progress.getFailedState());
  }

  @Test
  public void testBackward() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    // Stops 3 steps short of COMPLETE, on AGENT_START; the 72 backward steps then roll all the way
    // to FAILURE while the failed state keeps AGENT_START.
    doForwardStates(progress, progress.getTotalStates() - 4);
    doBackwardStates(progress, 72, progress.getPackages().size());
    assertTrue(progress.getIsDone());
    assertEquals("FAILURE", progress.getState());
    assertEquals("AGENT_START", progress.getFailedState());
  }

  @Test
  public void testPartialBackward() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    // One step fewer than testBackward, so the last forward state is AGENT_CONFIGURE, which is
    // recorded as the failed state.
    doForwardStates(progress, progress.getTotalStates() - 5);
    doBackwardStates(progress, 17, progress.getPackages().size()); // Backward state num 17 is PACKAGE_REMOVE.

    assertFalse(progress.getIsDone());
    assertEquals("PACKAGE_REMOVE", progress.getState());
    // getI18nKey(false) gives the in-progress message and true gives the failure message; here the
    // in-progress key is filled with the package being removed.
    assertEquals(
        I18n.t(ProgressState.PACKAGE_REMOVE.getI18nKey(false), "solr-crunch"),
        progress.getDisplayState());
    assertEquals("AGENT_CONFIGURE", progress.getFailedState());
    assertEquals(
        I18n.t(ProgressState.AGENT_CONFIGURE.getI18nKey(true)),
        progress.getDisplayFailedState());
  }

  @Test
  public void testFailureNoBackward() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    // Go to some arbitrary forward state.
    doForwardStates(progress, 4);
    // From a forward state, failedAndDone succeeds, marks the run done and records the current
    // state as failed. The display uses the failure text.
    assertTrue(progress.failedAndDone());
    assertTrue(progress.getIsDone());
    String expectedDisplayState = I18n.t(ProgressState.COPY_FILES.getI18nKey(true));
    assertEquals("COPY_FILES", progress.getState());
    assertEquals(expectedDisplayState, progress.getDisplayState());
    assertEquals("COPY_FILES", progress.getFailedState());
    assertEquals(expectedDisplayState, progress.getDisplayFailedState());
  }

  @Test
  public void testAbort() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    doForwardStates(progress, 8);
    changeState(progress, ProgressState.ABORT, "", 0);
    assertTrue(progress.getIsDone());
    assertEquals("ABORT", progress.getState());
    // ABORT records itself as the failed state.
    assertEquals("ABORT", progress.getFailedState());
  }

  @Test
  public void testErrorStateToSuccessState() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    doForwardStates(progress, 12);
    doBackwardStates(progress, 3, 1);
    // Once in a backward state, the ProgressState overload of changeState refuses to go back to a
    // forward state.
    assertFalse(progress.changeState(ProgressState.AGENT_START));
  }

  @Test
  public void testLeavingDoneState() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    doForwardStates(progress, 6);
    changeState(progress, ProgressState.ABORT, "", 0);
    // After ABORT the run is done and no further transition is accepted.
    assertFalse(progress.changeState(ProgressState.AGENT_CONFIGURE));
  }

  @Test
  public void testDoubleFailed() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    doForwardStates(progress, 7);
    doBackwardStates(progress, 3, 0);
    // failedAndDone returns false when the run is already rolling back.
    assertFalse(progress.failedAndDone());
  }

  @Test
  public void testDoubleDone() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    changeState(progress, ProgressState.ABORT, "", 0);
    // failedAndDone returns false when the run is already done.
    assertFalse(progress.failedAndDone());
  }

  @Test
  public void testDoubleFailedAndDone() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    doForwardStates(progress, 1);
    assertTrue(progress.failedAndDone());
    assertTrue(progress.getIsDone());
    // A second call after a successful failedAndDone returns false.
    assertFalse(progress.failedAndDone());
  }

  /**
   * Removes each expected field from the parsed JSON and compares it with its getter, then
   * requires the map to be empty, so the serialized form has exactly these nine fields.
   */
  private void checkJSONSerialization(NodeConfiguratorProgress progress, Map<String, String> keyvals) {
    assertEquals(progress.getState(), keyvals.remove("state"));
    assertEquals(progress.getIsErrorState(), Boolean.parseBoolean(keyvals.remove("isErrorState")));
    assertEquals(progress.getIsDone(), Boolean.parseBoolean(keyvals.remove("isDone")));
    assertEquals(progress.getStateNum(), Integer.parseInt(keyvals.remove("stateNum")));
    assertEquals(progress.getTotalStates(), Integer.parseInt(keyvals.remove("totalStates")));
    assertEquals(progress.getDisplayState(), keyvals.remove("displayState"));
    assertEquals(progress.getFailedState(), keyvals.remove("failedState"));
    assertEquals(progress.getIsWaitingForRollback(), Boolean.parseBoolean(keyvals.remove("isWaitingForRollback")));
    assertEquals(progress.getFailureHints(), keyvals.remove("failureHints"));
    assertTrue(keyvals.isEmpty());
  }

  @Test
  public void testJSONSerialization() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    // 32 forward steps land inside PACKAGE_INSTALL with zookeeper as the current package.
    doForwardStates(progress, 32);
    assertEquals(
        I18n.t(ProgressState.PACKAGE_INSTALL.getI18nKey(false), "zookeeper"),
        progress.getDisplayState());
    Map<String, String> keyvals = JsonUtil.jsonStringToMap(
            JsonUtil.valueAsString(progress));
    checkJSONSerialization(progress, keyvals);

    // 14 backward steps, removing the first 15 packages in reverse, land on removing hadoop-kms.
    doBackwardStates(progress, 14, 15);
    assertEquals(
        I18n.t(ProgressState.PACKAGE_REMOVE.getI18nKey(false), "hadoop-kms"),
        progress.getDisplayState());

    keyvals = JsonUtil.jsonStringToMap(JsonUtil.valueAsString(progress));
    checkJSONSerialization(progress, keyvals);
  }

  /**
   * Passes only if reading the serialized form back into NodeConfiguratorProgress throws
   * JsonRuntimeException.
   */
  @Test(expected=JsonUtil.JsonRuntimeException.class)
  public void testJSONDeserialization() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    doForwardStates(progress, 17);
    assertEquals(
        I18n.t(ProgressState.PACKAGE_INSTALL.getI18nKey(false),
            "cloudera-manager-daemons"), progress.getDisplayState());

    String serialized = JsonUtil.valueAsString(progress);
    JsonUtil.valueFromString(new TypeReference<NodeConfiguratorProgress>() {}, serialized);
  }

  @Test
  public void testFormattingMarkedLine() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    String line = "###CLOUDERA_SCM### " + ProgressState.DETECT_SCM.name();
    // Index 0 holds the translated display text and index 1 holds the raw state name.
    String[] result = progress.formatMarkedLine(line);
    assertEquals("Detecting Cloudera Manager Server...", result[0]);
    assertEquals("DETECT_SCM", result[1]);
  }

  private NodeConfiguratorProgress newCDH5Progress() {
    // Every test shares the package list keyed by 5L, which fixes the 84-state total and the
    // package names asserted here.
    return new NodeConfiguratorProgress("hostname", CDHResources.INSTALL_PACKAGES_BY_VERSION.get(5L));
  }

  @Test
  public void testCDH5PartialForwards() {
    NodeConfiguratorProgress progress = new NodeConfiguratorProgress(
        "hostname", CDHResources.INSTALL_PACKAGES_BY_VERSION.get(5L));
    doForwardStates(progress, 24);
    assertEquals(I18n.t(ProgressState.PACKAGE_INSTALL.getI18nKey(false), "hadoop-hdfs"),
            progress.getDisplayState());
  }

  @Test
  public void testCDH5Forwards() {
    NodeConfiguratorProgress progress = new NodeConfiguratorProgress(
        "hostname", CDHResources.INSTALL_PACKAGES_BY_VERSION.get(5L));
    // 79 is totalStates - 5, the same point testPartialBackward reaches, so the state is
    // AGENT_CONFIGURE.
    doForwardStates(progress, 79);
    assertEquals(I18n.t(ProgressState.AGENT_CONFIGURE.getI18nKey(false)),
            progress.getDisplayState());
  }

  @Test
  public void testFailureHints() {
    NodeConfiguratorProgress progress = newCDH5Progress();
    // A successful state. No failure hints.
    progress.changeState("###CLOUDERA_SCM### " + ProgressState.INIT);
    // Hints stay empty until a failure is recorded.
    assertEquals("", progress.getFailureHints());
    // A failure state.
    progress.changeState("###CLOUDERA_SCM### " + ProgressState.WAIT_FOR_HEARTBEAT);
    progress.failedAndDone();
    // The hint key is built from the lowercased state name; for WAIT_FOR_HEARTBEAT it ends in
    // wait_for_heartbeat_failure_hints.
    assertEquals(I18n.t("message.node.progress." + progress.getState().toLowerCase() + "_failure_hints"),
        progress.getFailureHints());
  }
}
