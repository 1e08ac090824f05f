package com.wellerix.cmf.model;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.hibernate.envers.RevisionListener;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills in each new DbRevision with the message and user that the current thread set before its
 * transaction, and runs the thread's runnable on it once. The state is per thread and is cleared
 * after each revision.
 */
public class DbRevisionListener implements RevisionListener {
  private static final Logger LOG = LoggerFactory.getLogger(DbRevisionListener.class);

  /**
   * Work to run on the next revision of the thread.
   */
  public interface RunnableWithDbRevision {
    void run(DbRevision revision);
  }

  private static final ThreadLocal<String> MESSAGE = new ThreadLocal<String>();
  private static final ThreadLocal<DbUser> USER = new ThreadLocal<DbUser>();
  private static final ThreadLocal<RunnableWithDbRevision> RUNNABLE =
      new ThreadLocal<RunnableWithDbRevision>();
  /** Where the state was last set, to find code that does not clear it. */
  private static final ThreadLocal<List<StackTraceElement>> CALL_SITE =
      new ThreadLocal<List<StackTraceElement>>();

  @Override
  public void newRevision(Object revisionEntity) {
    DbRevision revision = (DbRevision) revisionEntity;
    revision.setCreatedInstant(new Instant());
    revision.setMessage(MESSAGE.get());
    DbUser user = USER.get();
    revision.setUserId(user == null ? null : user.getId());
    RunnableWithDbRevision runnable = RUNNABLE.get();
    try {
      if (runnable != null) {
        runnable.run(revision);
      }
    } finally {
      clear();
    }
  }

  public static String getMessage() {
    return MESSAGE.get();
  }

  public static void setMessage(String message) {
    MESSAGE.set(message);
    recordCallSite();
  }

  public static DbUser getUser() {
    return USER.get();
  }

  public static void setUser(DbUser user) {
    USER.set(user);
    recordCallSite();
  }

  public static void setRunnable(RunnableWithDbRevision runnable) {
    RUNNABLE.set(runnable);
    recordCallSite();
  }

  public static void setAll(DbUser user, String message, RunnableWithDbRevision runnable) {
    setUser(user);
    setMessage(message);
    setRunnable(runnable);
  }

  /**
   * Clears the thread's state; returns whether any was set.
   */
  public static boolean clear() {
    boolean wasSet = MESSAGE.get() != null || USER.get() != null || RUNNABLE.get() != null;
    MESSAGE.remove();
    USER.remove();
    RUNNABLE.remove();
    CALL_SITE.remove();
    return wasSet;
  }

  /**
   * Logs where the state was set when it is still set; returns whether it was.
   */
  public static boolean logCallSiteStackTrace() {
    boolean set = MESSAGE.get() != null || USER.get() != null || RUNNABLE.get() != null;
    if (set) {
      LOG.warn("Revision state left set by {}", getPreviousCallSite());
    }
    return set;
  }

  /**
   * The stack of the last call that set the state, or an empty list.
   */
  public static List<StackTraceElement> getPreviousCallSite() {
    List<StackTraceElement> site = CALL_SITE.get();
    return site == null ? ImmutableList.<StackTraceElement>of() : site;
  }

  private static void recordCallSite() {
    CALL_SITE.set(ImmutableList.copyOf(new Throwable().getStackTrace()));
  }
}
