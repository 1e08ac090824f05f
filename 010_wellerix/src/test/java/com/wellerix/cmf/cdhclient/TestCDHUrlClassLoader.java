/*
 * Checks that a CDHUrlClassLoader built with no jar paths, or with a list holding one empty path,
 * reaches DISPOSED after a single unref, and that a dispose action set beforehand runs during that
 * transition.
 */
package com.wellerix.cmf.cdhclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader.State;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class TestCDHUrlClassLoader extends AbstractCdhContextTest {

  @Test
  public void testNullOrEmtpyJarPath() {
    CDHUrlClassLoader loader = new CDHUrlClassLoader(null, null, "somekey");
    loader.unref();
    assertEquals(State.DISPOSED, loader.getState());

    loader = new CDHUrlClassLoader(null, ImmutableList.of(""), "somekey");
    loader.unref();
    assertEquals(State.DISPOSED, loader.getState());
  }

  @Test
  public void testDispose() {
    CDHUrlClassLoader loader = new CDHUrlClassLoader(null, null, "somekey");
    // A one-element array lets the anonymous Runnable record that it ran, because a captured local
    // must be final.
    final boolean[] disposed = new boolean[]{ false };
    loader.setDisposeAction(new Runnable() {
      @Override
      public void run() {
        disposed[0] = true;
      }
    });
    loader.unref();
    assertEquals(State.DISPOSED, loader.getState());
    assertTrue(disposed[0]);
  }

}
