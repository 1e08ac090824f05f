package com.wellerix.server.cmf;

import com.wellerix.cmf.Constants;

import java.io.Closeable;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Because Constants.SCM_HA_MODE is a final variable, we have to go through this
 * to force it to true. The JVM refuses to make a static final field writable by reflection, so
 * the value is written through Unsafe.
 */
public class HaModeEnforcer implements Closeable {
  // Save the value so we can revert.
  private final boolean revertValue = Constants.SCM_HA_MODE;

  public HaModeEnforcer() {
    set(true);
  }

  @Override
  public void close() {
    set(revertValue);
  }

  private static void set(boolean value) {
    try {
      Field scmHaModeConstant = Constants.class.getField("SCM_HA_MODE");
      Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
      theUnsafe.setAccessible(true);
      Unsafe unsafe = (Unsafe) theUnsafe.get(null);
      unsafe.putBoolean(unsafe.staticFieldBase(scmHaModeConstant),
          unsafe.staticFieldOffset(scmHaModeConstant), value);
    } catch (Exception ignored) {
      // Any reflection failure is swallowed, so the constant may stay unchanged without any error.
    }
  }
}
