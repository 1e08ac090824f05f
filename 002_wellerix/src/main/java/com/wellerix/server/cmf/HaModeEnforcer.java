package com.wellerix.server.cmf;

import com.wellerix.cmf.Constants;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Because Constants.SCM_HA_MODE is a final variable, we have to go through this
 * to force it to true.
 */
public class HaModeEnforcer implements Closeable {
  // Save the value so we can revert.
  private final boolean revertValue = Constants.SCM_HA_MODE;
  private boolean accessibleHaMode;
  private boolean accessibleModifier;
  private Field scmHaModeConstant;
  private Field modifiersField;

  public HaModeEnforcer() {
    try {
      // final constant
      scmHaModeConstant = Constants.class.getField("SCM_HA_MODE");
      // The original accessibility flags are kept so close can restore them.
      accessibleHaMode = scmHaModeConstant.isAccessible();
      scmHaModeConstant.setAccessible(true);
      // Set first: where the modifiers cannot be changed (Java 12 and later), the field is not final.
      scmHaModeConstant.set(null, true);

      // modifiers of final constant
      modifiersField = Field.class.getDeclaredField("modifiers");
      accessibleModifier = modifiersField.isAccessible();
      modifiersField.setAccessible(true);
      // The FINAL bit is cleared so that set accepts a new value for the static field.
      modifiersField.setInt(scmHaModeConstant,
         scmHaModeConstant.getModifiers() & ~Modifier.FINAL);

      // Any reflection failure is swallowed, so the constant may stay unchanged without any error.
      scmHaModeConstant.set(null, true);
    } catch (Exception ignored) {
    }
  }

  @Override
  public void close() {
    try {
      // The value is restored before FINAL is set back, because set would reject a final field.
      scmHaModeConstant.set(null, revertValue);
      modifiersField.setInt(scmHaModeConstant,
          scmHaModeConstant.getModifiers() | Modifier.FINAL);
    } catch (Exception e) {
      // On failure the accessibility flags are left as changed.
      return;
    }
    modifiersField.setAccessible(accessibleModifier);
    scmHaModeConstant.setAccessible(accessibleHaMode);
  }
}
