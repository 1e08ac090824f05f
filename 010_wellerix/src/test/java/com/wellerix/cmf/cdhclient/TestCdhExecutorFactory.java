/*
 * Exercises CdhExecutorFactory and CdhExecutor: which configurations, principals and keytabs share
 * a class loader key, how the loader cache evicts unreferenced entries, and how secure executors
 * log in and call reloginFromKeytab before each task. Every executor built through the private
 * helpers is recorded in executors so cleanup can dispose it and then check its loader reached
 * DISPOSED. Security tests stub the hadoopFactory mock from AbstractCdhContextTest to return a
 * mock UserGroupInformation. Hook tests count how often preWork, doWork, postWork and
 * reloginFailureNotification run when one of them throws.
 */
package com.wellerix.cmf.cdhclient;

import static com.wellerix.cmf.cdhclient.CdhVersion.CDH5;
import static com.wellerix.cmf.cdhclient.CdhVersion.CDH6;
import static com.wellerix.cmf.cdhclient.CdhVersion.CDH7;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader.State;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.security.auth.Subject;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.joda.time.Duration;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class TestCdhExecutorFactory extends AbstractCdhContextTest {

  private List<CdhExecutor> executors;
  private CdhExecutorFactory factory;

  /**
   * Static so the counter keeps rising across the new instance JUnit makes for each test, giving
   * each security test a user name not used earlier in the run.
   */
  private static int userIndex;

  private static final CdhVersion TEST_VERSION = CdhVersion.CDH5;

  @Before
  public void setup() throws Exception {
    // Only TEST_VERSION has a path, so every executor this shared factory builds is CDH5;
    // testCreateExecutor makes its own factory for other versions.
    Map<CdhVersion, String> paths = ImmutableMap.of(TEST_VERSION,
      new File("cdh5").getAbsolutePath());
    factory = new CdhExecutorFactory(paths, Duration.standardMinutes(30), null);
    executors = Lists.newArrayList();
  }

  @After
  public void cleanup() {
    // Dispose 1st, then clear cache to verify cached executors also get disposed
    for (final CdhExecutor exec : executors) {
      exec.dispose();
    }
    factory.clearCache();

    // A loader still READY here means disposing the executor and clearing the cache left it alive.
    for (final CdhExecutor exec : executors) {
      assertEquals(State.DISPOSED, exec.getCdhClassLoader().getState());
    }
  }

  @Test
  public void testExecutorFactory() throws Exception {
    File tab1 = null;
    File tab2 = null;
    try {
      // Both files and the byte-array call hold the same content, so the later key equality of
      // cdh4_k_2 and cdh4_k_3 shows that a path and raw bytes for the same principal and content
      // map to one key.
      byte[] keytabBytes = "1".getBytes(Charsets.UTF_8);
      tab1 = File.createTempFile("keytab1", ".keytab");
      Files.write(keytabBytes, tab1);
      tab2 = File.createTempFile("keytab2", ".keytab");
      Files.write(keytabBytes, tab2);

      // conf2 and conf3 carry the same value and differ only by Kerberos authentication.
      Configuration conf1 = createConfig("val1", false);
      Configuration conf2 = createConfig("val2", false);
      Configuration conf3 = createConfig("val2", true);

      CdhExecutor cdh4_s1 = createExecutor(TEST_VERSION, conf1, null, null, 1);

      CdhExecutor cdh4_s2 = createExecutor(TEST_VERSION, conf2, null, null, 1);
      CdhExecutor cdh4_s2_2 = createExecutor(TEST_VERSION, conf2, null, null, 2);

      CdhExecutor cdh4_k = createExecutor(TEST_VERSION, conf3, "user1", tab1, 2);
      CdhExecutor cdh4_k_2 = createExecutor(TEST_VERSION, conf3, "user2", tab2, 2);
      CdhExecutor cdh4_k_3 = createExecutorWithKeytabBytes(TEST_VERSION, conf3, "user2", keytabBytes, 2);

      // Keys must change with the option value, ignore thread count (s2 with 1 thread matches s2_2
      // with 2), change with security and with principal plus keytab, and match across path and
      // bytes.
      assertNotEquals(cdh4_s1.getCdhClassLoader().getKey(), cdh4_s2.getCdhClassLoader().getKey());
      assertEquals(cdh4_s2.getCdhClassLoader().getKey(), cdh4_s2_2.getCdhClassLoader().getKey());
      assertNotEquals(cdh4_k.getCdhClassLoader().getKey(), cdh4_s2_2.getCdhClassLoader().getKey());
      assertNotEquals(cdh4_k_2.getCdhClassLoader().getKey(), cdh4_k.getCdhClassLoader().getKey());
      assertEquals(cdh4_k_2.getCdhClassLoader().getKey(), cdh4_k_3.getCdhClassLoader().getKey());

      // Create an executor based on factory created config.

      Configuration conf4 = factory.createConfig(false);
      Configuration conf5 = factory.createConfig(true);

      // Each executor on a factory-made config must get a key different from its hand-built
      // counterpart, and a secure config with no principal or keytab must differ from the same
      // config with them.
      CdhExecutor old_cdh4 = createExecutor(TEST_VERSION, conf4, null, null, 2);
      CdhExecutor old_cdh4_k = createExecutor(TEST_VERSION, conf5, "user2", tab2, 2);
      CdhExecutor old_cdh4_k_2 = createExecutor(TEST_VERSION, conf5, null, null, 2);

      assertNotEquals(old_cdh4.getCdhClassLoader().getKey(), cdh4_s1.getCdhClassLoader().getKey());
      assertNotEquals(old_cdh4_k.getCdhClassLoader().getKey(), cdh4_k_2.getCdhClassLoader().getKey());
      assertNotEquals(old_cdh4_k_2.getCdhClassLoader().getKey(), old_cdh4_k.getCdhClassLoader().getKey());


      Configuration hbaseConf1 = createConfig("val1", false);
      // The HBase RPC engine property changes the key on an insecure config but, per the assertion
      // below, not on a secure one with the same principal and keytab.
      hbaseConf1.addProperty("hbase.rpc.engine", "org.apache.hadoop.hbase.ipc.SecureRpcEngine");
      CdhExecutor hbase1 = createExecutor(TEST_VERSION, hbaseConf1, null, null, 1);
      assertNotEquals(hbase1.getCdhClassLoader().getKey(), cdh4_s1.getCdhClassLoader().getKey());

      Configuration hbaseConf2 = createConfig("val2", true);
      hbaseConf2.addProperty("hbase.rpc.engine", "org.apache.hadoop.hbase.ipc.SecureRpcEngine");
      CdhExecutor hbase2 = createExecutor(TEST_VERSION, hbaseConf2, "user1", tab1, 1);
      assertEquals(hbase2.getCdhClassLoader().getKey(), cdh4_k.getCdhClassLoader().getKey());
    } finally {
      if (tab1 != null) {
        tab1.delete();
      }
      if (tab2 != null) {
        tab2.delete();
      }
    }
  }

  @Test
  public void testCacheEviction() {
    // Each config carries a different value, so these MAX_CACHE_SIZE executors fill the cache with
    // distinct keys.
    for (int i = 0 ; i < CdhExecutorFactory.MAX_CACHE_SIZE ; i++) {
      executors.add(factory.createExecutor(TEST_VERSION, createConfig("val" + i, false), null, (String) null, 1));
    }
    // Unref all the cdh class loaders.
    for (final CdhExecutor exec : executors) {
      // Releases every loader so the cache may evict one when the next distinct key arrives.
      exec.getCdhClassLoader().unref();
    }
    // Create a new executor to trigger the LRU.
    executors.add(factory.createExecutor(TEST_VERSION, createConfig("val" +
        CdhExecutorFactory.MAX_CACHE_SIZE, false), null, (String) null, 1));
    // Get the number of alive cdh class loaders, it should be one less than the
    // number of executors we've created.
    int liveCount = 0;
    for (final CdhExecutor exec : executors) {
      if (exec.getCdhClassLoader().getState() == State.READY)
        liveCount++;
    }
    // With N as MAX_CACHE_SIZE, N + 1 executors exist and exactly one loader, the evicted one,
    // must have left READY; the newest was just created and keeps its reference.
    assertEquals(executors.size() - 1, liveCount);
  }

  @Test
  public void testSecurity() throws Exception {
    doTestSecurity(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        return null;
      }
    });
  }

  /**
   * Runs task twice on a secure executor whose current user is a mock; V is either a TestWork or a
   * Callable and is dispatched to the matching runTask overload. Creating the executor must add
   * cdh-client-security.xml as a default resource and log in once, and each run must add one
   * reloginFromKeytab call, one then two. A task failure surfaces from Future.get as
   * ExecutionException and leaves the method before the second run.
   */
  public <V,T> void doTestSecurity(V task) throws Exception {
    UserGroupInformation ugi = Mockito.mock(UserGroupInformation.class);
    Mockito.when(hadoopFactory.getCurrentUser()).thenReturn(ugi);
    String username = Integer.toString(userIndex++);
    Mockito.when(ugi.getUserName()).thenReturn(username);
    // doAs runs the privileged action in place and returns its result, so the task executes
    // directly on the pool thread.
    Mockito.when(ugi.doAs((PrivilegedExceptionAction<T>) Mockito.anyObject()))
        .thenAnswer(new Answer<T>() {
            @SuppressWarnings("unchecked")
            @Override
            public T answer(InvocationOnMock invocation) throws Throwable {
        PrivilegedExceptionAction<T> action =
            (PrivilegedExceptionAction<T>) invocation.getArguments()[0];
        return action.run();
            }
          });

    // The temp file is empty; only its path reaches the factory, and login itself is mocked.
    File keytab = File.createTempFile("keytab", ".keytab");
    try {
      Configuration conf = createConfig("dummy", true);

      CdhExecutor executor = createExecutor(TEST_VERSION, conf, username, keytab, 1);
      Mockito.verify(hadoopFactory).addDefaultResource(Matchers.eq("cdh-client-security.xml"));
      Mockito.verify(hadoopFactory).login(Mockito.anyObject(), Matchers.any(String.class), Matchers.any(String.class));
      if (task instanceof TestWork) {
        executor.runTask((CdhExecutor.Work)task).get();
      } else {
        executor.runTask((Callable)task).get();
      }
      Mockito.verify(ugi).reloginFromKeytab();
      if (task instanceof TestWork) {
        executor.runTask((CdhExecutor.Work)task).get();
      } else {
        executor.runTask((Callable)task).get();
      }
      Mockito.verify(ugi, Mockito.times(2)).reloginFromKeytab();

    } finally {
      keytab.delete();
    }
  }

  /**
   * Sets the second entry of KNOWN_BAD_OPTS to value so configs differ by that one option; secure
   * adds Kerberos authentication, which the security tests pair with a principal and keytab.
   */
  private Configuration createConfig(String value, boolean secure) {
    Map<String, Object> cfg = Maps.newHashMap();
    cfg.put(CdhExecutorFactory.KNOWN_BAD_OPTS[1], value);
    if (secure) {
      cfg.put("hadoop.security.authentication",
          "kerberos");
    }
    return new MapConfiguration(cfg);
  }

  /**
   * Passes the keytab's absolute path, or null when none is given, to the String overload and
   * records the executor so cleanup disposes it.
   */
  private CdhExecutor createExecutor(CdhVersion version,
      Configuration config, String principal,
      File keytab, int threadCount) {
    CdhExecutor executor = factory.createExecutor(version, config, principal,
      keytab != null ? keytab.getAbsolutePath() : null, threadCount);
    executors.add(executor);
    return executor;
  }

  private CdhExecutor createExecutorWithKeytabBytes(CdhVersion version,
      Configuration config, String principal,
      byte[] keytab, int threadCount) {
    CdhExecutor executor = factory.createExecutor(version, config, principal, keytab,
      threadCount);
    executors.add(executor);
    return executor;
  }

  /**
   * Chooses which TestWork hook throws; all flags default to false, so a plain instance completes
   * normally.
   */
  private static class CallableWithHooksBehavior {
    public boolean throwOnPre;
    public boolean throwOnCall;
    public boolean throwOnPost;
  }

  /**
   * Counts each hook call so a test can see which hooks ran before an exception stopped the
   * sequence.
   */
  private static class TestWork implements CdhExecutor.Work<Void> {
    public int preCallNum = 0;
    public int postCallNum = 0;
    public int callCallNum = 0;
    public final CallableWithHooksBehavior behavior;
    public int reloginFailureCallNum;

    public TestWork(CallableWithHooksBehavior behavior) {
      this.behavior = behavior;
    }

    @Override
    public Void doWork() throws Exception {
      callCallNum++;
      if (behavior.throwOnCall) {
        throw new RuntimeException("Call Boom!");
      } else {
        return null;
      }
    }

    @Override
    public void preWork() {
      preCallNum++;
      if (behavior.throwOnPre) {
        throw new RuntimeException("Pre Boom!");
      }
    }

    @Override
    public void postWork() {
      postCallNum++;
      if (behavior.throwOnPost) {
        throw new RuntimeException("Post Boom!");
      }
    }

    @Override
    public void reloginFailureNotification(Throwable t) {
      reloginFailureCallNum++;
    }
  }

  @Test
  public void testCallableWithHooks() throws Exception {

    CallableWithHooksBehavior behavior = new CallableWithHooksBehavior();
    TestWork task = new TestWork(behavior);
    doTestSecurity(task);
    // doTestSecurity runs the work twice, each run calling preWork, doWork and postWork once.
    assertEquals(2, task.preCallNum);
    assertEquals(2, task.postCallNum);
    assertEquals(2, task.callCallNum);
    assertEquals(0, task.reloginFailureCallNum);

  }

  @Test
  public void testCallableWithHooksPreException() throws Exception {

    CallableWithHooksBehavior behavior = new CallableWithHooksBehavior();
    behavior.throwOnPre = true;
    TestWork task = new TestWork(behavior);
    try {
      doTestSecurity(task);
      fail();
    } catch (ExecutionException ex) {
      Assert.assertNotNull(ex.getCause());
      assertEquals("Pre Boom!", ex.getCause().getMessage() );
    }
    // The preWork failure stops the first run before doWork and postWork, and the exception from
    // Future.get prevents a second run.
    assertEquals(1, task.preCallNum);
    assertEquals(0, task.postCallNum);
    assertEquals(0, task.callCallNum);
    assertEquals(0, task.reloginFailureCallNum);


  }

  @Test
  public void testCallableWithHooksCallException() throws Exception {

    CallableWithHooksBehavior behavior = new CallableWithHooksBehavior();
    behavior.throwOnCall = true;
    TestWork task = new TestWork(behavior);

    try {
      doTestSecurity(task);
      fail();
    } catch (ExecutionException ex) {
      Assert.assertNotNull(ex.getCause());
      assertEquals("Call Boom!", ex.getCause().getMessage() );
    }
    // postWork still runs after doWork throws, and the doWork exception is the one that reaches
    // the caller.
    assertEquals(1, task.preCallNum);
    assertEquals(1, task.postCallNum);
    assertEquals(1, task.callCallNum);
    assertEquals(0, task.reloginFailureCallNum);


  }

  @Test
  public void testCallableWithHooksPostException() throws Exception {

    CallableWithHooksBehavior behavior = new CallableWithHooksBehavior();
    behavior.throwOnPost = true;
    TestWork task = new TestWork(behavior);
    try {
      doTestSecurity(task);
      fail();
    } catch (ExecutionException ex) {
      Assert.assertNotNull(ex.getCause());
      assertEquals("Post Boom!", ex.getCause().getMessage() );
    }
    // doWork succeeded, so the exception that reaches the caller is postWork's own.
    assertEquals(1, task.preCallNum);
    assertEquals(1, task.postCallNum);
    assertEquals(1, task.callCallNum);
    assertEquals(0, task.reloginFailureCallNum);

  }


  @Test
  public void testCallableWithHooksNoSecurity() throws Exception {

    CallableWithHooksBehavior behavior = new CallableWithHooksBehavior();
    TestWork task = new TestWork(behavior);

    Configuration conf = createConfig("dummy", false);
    CdhExecutor executor = createExecutor(TEST_VERSION, conf, null, null, 1);
    executor.runTask(task).get() ;


    // Without Kerberos the work runs once through all three hooks and receives no relogin failure
    // notification.
    assertEquals(1, task.preCallNum);
    assertEquals(1, task.postCallNum);
    assertEquals(1, task.callCallNum);
    assertEquals(0, task.reloginFailureCallNum);

  }

  @Test
  public void testCallableWithSecurityLoginFailure() throws Exception {

    CallableWithHooksBehavior behavior = new CallableWithHooksBehavior();
    TestWork task = new TestWork(behavior);
    try {
      throwOnRelogin(task);
      fail();
    } catch (ExecutionException ex) {
      Assert.assertNotNull(ex.getCause());
      assertEquals("Relogin Boom!", ex.getCause().getMessage() );
    }
    // A relogin failure skips doWork while preWork and postWork each still run once, the work is
    // notified of the failure, and the relogin exception reaches the caller.
    assertEquals(1, task.preCallNum);
    assertEquals(1, task.postCallNum);
    assertEquals(0, task.callCallNum);
    assertEquals(1, task.reloginFailureCallNum);

  }

  @Test
  public void testCreateKeytabDir() throws IOException {
    // With no location set, the keytab directory must be created inside java.io.tmpdir; with
    // cloudera.cdhclient.keytab.dir.location set, inside that location. Canonical paths make the
    // first check hold when the temp directory is reached through a symbolic link.
    File tmpDir = new File(System.getProperty("java.io.tmpdir"));
    Map<String, Object> cfg = Maps.newHashMap();
    File createdTmpDir = CdhExecutorFactory.createKeytabDir(new MapConfiguration(cfg));
    try {
      assertEquals(createdTmpDir.getParentFile().getCanonicalPath(), tmpDir.getCanonicalPath());

      cfg.put("cloudera.cdhclient.keytab.dir.location", createdTmpDir.getAbsolutePath());
      File createdDir = CdhExecutorFactory.createKeytabDir(new MapConfiguration(cfg));
      assertEquals(createdDir.getParent(), createdTmpDir.getAbsolutePath());
    } finally {
      // The second directory lies inside the first, so this one deletion removes both.
      FileUtils.deleteDirectory(createdTmpDir);
    }
  }

  /**
   * Like doTestSecurity but with reloginFromKeytab stubbed to throw and doAs left unstubbed; the
   * task runs once and the relogin exception reaches the caller as the cause of
   * ExecutionException.
   */
  public <V, T> void throwOnRelogin(V task) throws Exception {
    UserGroupInformation ugi = Mockito.mock(UserGroupInformation.class);
    Mockito.when(hadoopFactory.getCurrentUser()).thenReturn(ugi);
    String username = Integer.toString(userIndex++);
    Mockito.when(ugi.getUserName()).thenReturn(username);

    Mockito.doThrow(new RuntimeException("Relogin Boom!")).when(ugi).reloginFromKeytab();

    File keytab = File.createTempFile("keytab", ".keytab");
    try {
      Configuration conf = createConfig("dummy", true);

      CdhExecutor executor = createExecutor(TEST_VERSION, conf, username, keytab, 1);
      Mockito.verify(hadoopFactory).addDefaultResource(Matchers.eq("cdh-client-security.xml"));
      Mockito.verify(hadoopFactory).login(Mockito.anyObject(), Matchers.any(String.class), Matchers.any(String.class));

      if (task instanceof TestWork) {
        executor.runTask((CdhExecutor.Work)task).get();
      } else {
        executor.runTask((Callable)task).get();
      }

    } finally {
      keytab.delete();
    }
  }

  @Test
  public void testCreateExecutor() {
    Configuration config = createConfig("foo", false);
    // A separate factory with fixed root paths lets each expected key be rebuilt with
    // createLoaderKey from the root and an optional second path. CDH5 defaults to the mr1
    // subdirectory, the boolean overload picks mr1 or mr2 except on Java 6, where no second path
    // is used, and CDH6 and CDH7 use none.
    CdhExecutorFactory factory = new CdhExecutorFactory(
        ImmutableMap.of(
            CDH5, "/cdh5",
            CDH6, "/cdh6",
            CDH7, "/cdh7"
        ),
        Duration.standardMinutes(30), null);

    // CDH5, MRv1
    CdhExecutor cdh5 = factory.createExecutor(CDH5, config, (String) null, (String) null, 10);
    // The trailing nulls match the null principal and keytab passed to createExecutor.
    String expectedLoaderKey = factory.createLoaderKey("/cdh5", "/cdh5/mr1",config, null, null, null);
    Assert.assertEquals(
        expectedLoaderKey,
        cdh5.getCdhClassLoader().getKey());

    // CDH5, MRv1
    CdhExecutor cdh5Mr1 = factory.createExecutor(CDH5, false, config, (String) null, (String) null, 10);
    expectedLoaderKey = factory.createLoaderKey("/cdh5", SystemUtils.IS_JAVA_1_6?null:"/cdh5/mr1",config, null, null, null);
    Assert.assertEquals(
        expectedLoaderKey,
        cdh5Mr1.getCdhClassLoader().getKey());

    // CDH5, MRv2
    CdhExecutor cdh5Mr2 = factory.createExecutor(CDH5, true, config, (String) null, (String) null, 10);
    expectedLoaderKey = factory.createLoaderKey("/cdh5", SystemUtils.IS_JAVA_1_6?null:"/cdh5/mr2",config, null, null, null);
    Assert.assertEquals(
        expectedLoaderKey,
        cdh5Mr2.getCdhClassLoader().getKey());

    // CDH6
    CdhExecutor cdh6 = factory.createExecutor(CDH6, config, (String) null, (String) null, 10);
    expectedLoaderKey = factory.createLoaderKey("/cdh6", null,config, null, null, null);
    Assert.assertEquals(
        expectedLoaderKey,
        cdh6.getCdhClassLoader().getKey());

    // CDH7
    CdhExecutor cdh7 = factory.createExecutor(CDH7, config, (String) null, (String) null, 10);
    expectedLoaderKey = factory.createLoaderKey("/cdh7", null, config, null, null, null);
    Assert.assertEquals(
        expectedLoaderKey,
        cdh7.getCdhClassLoader().getKey());
  }

  /**
   * A secure task runs as the login user even when its pool thread was created by a caller inside
   * another user's doAs; the thread must not inherit that caller's Subject.
   */
  @Test
  public void testSecureTaskRunsAsLoginUserOnThreadCreatedInDoAs() throws Exception {
    // mockUser's doAs returns the user's name, so the future's value reveals which user the task
    // ran as.
    final UserGroupInformation loginUser = mockUser("login");
    final UserGroupInformation otherUser = mockUser("other");
    // Like Hadoop's getCurrentUser: the Subject of the calling context if there is one, else the
    // login user.
    Mockito.when(hadoopFactory.getCurrentUser()).thenAnswer(new Answer<UserGroupInformation>() {
      @Override
      public UserGroupInformation answer(InvocationOnMock invocation) {
        // A non-null Subject in the access control context means the caller is inside
        // Subject.doAs.
        return Subject.getSubject(AccessController.getContext()) != null ? otherUser : loginUser;
      }
    });
    // Built directly with a single pool thread, so the only thread is the one started by the
    // submission below.
    final CdhExecutor executor =
        new CdhExecutor(TEST_VERSION, new CDHUrlClassLoader(null, null, "doAs"), true, 1);
    try {
      // The pool's only thread is started by this first submission, made inside another user's
      // doAs.
      Future<String> result = Subject.doAs(new Subject(),
          new PrivilegedExceptionAction<Future<String>>() {
            @Override
            public Future<String> run() throws Exception {
              return executor.runTask(new Callable<String>() {
                @Override
                public String call() {
                  return "done";
                }
              });
            }
          });
      // A result of "other" would mean the pool thread took the creating caller's Subject and ran
      // the task as that user.
      assertEquals("login", result.get());
      Mockito.verify(loginUser).reloginFromKeytab();
    } finally {
      // This executor is not in executors, so cleanup would not dispose it; dispose(true) does so
      // here.
      executor.dispose(true);
    }
  }

  /**
   * A mock user whose doAs runs the action and returns the user's name in place of its result.
   */
  private static UserGroupInformation mockUser(final String name) throws Exception {
    // The action's own result is discarded in favour of the name.
    UserGroupInformation ugi = Mockito.mock(UserGroupInformation.class);
    Mockito.when(ugi.getUserName()).thenReturn(name);
    Mockito.when(ugi.doAs((PrivilegedExceptionAction<Object>) Mockito.anyObject()))
        .thenAnswer(new Answer<Object>() {
          @Override
          public Object answer(InvocationOnMock invocation) throws Throwable {
            ((PrivilegedExceptionAction<?>) invocation.getArguments()[0]).run();
            return name;
          }
        });
    return ugi;
  }
}
