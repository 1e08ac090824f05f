package com.wellerix.server.web.cmf;

import com.google.common.base.Supplier;

import java.util.concurrent.Callable;

/**
 * The authorization scope of the work the current thread does, and whether it runs in
 * privileged mode (the server's own work, done with every privilege whoever the user is).
 * AuthScopeInterceptor resets both around each request.
 */
public final class AuthScopeContext {
  private static final ThreadLocal<AuthScope> SCOPE = new ThreadLocal<AuthScope>() {
    @Override
    protected AuthScope initialValue() {
      return AuthScope.global();
    }
  };
  private static final ThreadLocal<Boolean> PRIVILEGED = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };

  private AuthScopeContext() {
  }

  public static AuthScope get() {
    return SCOPE.get();
  }

  public static void set(AuthScope scope) {
    SCOPE.set(scope);
  }

  public static boolean inPriviledgedMode() {
    return PRIVILEGED.get();
  }

  public static void clearPriviledgedMode() {
    PRIVILEGED.set(false);
  }

  /** Runs the task in privileged mode, then restores the mode it found. */
  public static <T> T privilegedMode(Callable<T> task) throws Exception {
    boolean before = PRIVILEGED.get();
    PRIVILEGED.set(true);
    try {
      return task.call();
    } finally {
      PRIVILEGED.set(before);
    }
  }

  /** Runs the task in privileged mode, then restores the mode it found. */
  public static void privilegedMode(Runnable task) {
    boolean before = PRIVILEGED.get();
    PRIVILEGED.set(true);
    try {
      task.run();
    } finally {
      PRIVILEGED.set(before);
    }
  }

  /** Runs the task in privileged mode, then restores the mode it found. */
  public static <T> T privilegedMode(Supplier<T> task) {
    boolean before = PRIVILEGED.get();
    PRIVILEGED.set(true);
    try {
      return task.get();
    } finally {
      PRIVILEGED.set(before);
    }
  }
}
