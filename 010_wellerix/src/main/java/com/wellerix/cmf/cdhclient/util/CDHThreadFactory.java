package com.wellerix.cmf.cdhclient.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates daemon threads whose context class loader is the given
 * CDH class loader.
 */
public class CDHThreadFactory implements ThreadFactory {
  private final String m_namePrefix;
  private final AtomicLong m_count = new AtomicLong(0);
  private final CDHUrlClassLoader m_cdhClassLoader;

   /**
    * Construct an instance.
    *
     * @param classLoader a classloader.
     * @param namePrefix a string to prepend to every thread created.
    */
   public CDHThreadFactory(CDHUrlClassLoader classLoader,
                           String namePrefix) {
      m_namePrefix = namePrefix;
      m_cdhClassLoader = classLoader;
  }

   @Override
  public Thread newThread(Runnable r) {
     // The name is prefix, counter, loader class name and loader hash in hex. For example, with
     // prefix "cdh" and counter 0, the name is "cdh-0-CDHUrlClassLoader@1b6d3586".
     // Created in a privileged block, so the thread does not inherit the Subject of a caller inside
     // doAs and getCurrentUser on it falls back to the login user.
     Thread thread = AccessController.doPrivileged((PrivilegedAction<Thread>) () -> new Thread(r));
     String format = "%s-%d-%s@%s";
     // getAndIncrement numbers threads from 0 without gaps or repeats, even when threads are
     // created concurrently.
     thread.setName(String.format(format,
                                  m_namePrefix,
                                  m_count.getAndIncrement(),
                                  m_cdhClassLoader.getClass().getSimpleName(),
                                  Integer.toHexString(m_cdhClassLoader.hashCode()))
     );
     // These are daemon threads, so they never keep the JVM alive on their own.
     thread.setDaemon(true);
     // Setting the context class loader lets code in the thread, including any shutdown hook it
     // registers, be tied back to this loader when it is disposed.
     thread.setContextClassLoader(m_cdhClassLoader);
     return thread;
  }
}
