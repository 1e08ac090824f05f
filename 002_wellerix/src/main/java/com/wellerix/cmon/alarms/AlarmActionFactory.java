package com.wellerix.cmon.alarms;

import com.wellerix.cmon.kaiser.HealthTestResult;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/** Makes the actions of a trigger from their text in its expression. */
public class AlarmActionFactory {

  /** The levels that a health action names: "health:bad" or "health:red" and so on. */
  private static final Map<String, HealthTestResult.Summary> HEALTH_LEVELS =
      ImmutableMap.<String, HealthTestResult.Summary>builder()
          .put("bad", HealthTestResult.Summary.RED)
          .put("red", HealthTestResult.Summary.RED)
          .put("concerning", HealthTestResult.Summary.YELLOW)
          .put("yellow", HealthTestResult.Summary.YELLOW)
          .build();

  private AlarmActionFactory() {
  }

  /**
   * The health action of the trigger: the first action that names a health level.
   *
   * @throws AlarmException if no action does
   */
  public static HealthAction getHealthAction(AlarmDescriptor descriptor) {
    HealthAction action = findHealthAction(descriptor);
    if (action == null) {
      throw new AlarmException("No health action in " + descriptor.getAlarm().getActions());
    }
    return action;
  }

  static HealthAction findHealthAction(AlarmDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    for (String action : descriptor.getAlarm().getActions()) {
      String a = action.trim().toLowerCase();
      if (!a.startsWith(AlarmDescriptor.HEALTH_ACTION_PREFIX)) {
        continue;
      }
      HealthTestResult.Summary summary =
          HEALTH_LEVELS.get(a.substring(AlarmDescriptor.HEALTH_ACTION_PREFIX.length()));
      if (summary != null) {
        return new HealthAction(summary);
      }
    }
    return null;
  }
}
