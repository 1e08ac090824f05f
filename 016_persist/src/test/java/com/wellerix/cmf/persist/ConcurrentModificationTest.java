/*
 * Checks that concurrent writers to the same persisted data are caught by optimistic locking. For
 * each entity kind, an EntityWork first creates data in one committed transaction. Its mutate step
 * then runs in a transaction that stays open and uncommitted while a worker thread runs the same
 * mutate in its own entity manager and commits. The held transaction then commits and must fail
 * with a RollbackException caused by OptimisticLockException. The tests differ only in which
 * entity, field or child collection they create and change.
 */
package com.wellerix.cmf.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbGlobalSetting;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.DbUserRole;
import com.wellerix.cmf.model.DbUserSetting;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.user.UserRole;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.persistence.OptimisticLockException;
import javax.persistence.RollbackException;

import org.junit.Test;

public class ConcurrentModificationTest extends DbBaseTest {
  /**
   * Callback pair driven by testEntity. init is run once inside a transaction that the harness
   * begins and commits. mutate is called twice, once per entity manager, and must look its
   * entities up afresh through the manager it is given. Neither method begins, commits or rolls
   * back, because the harness owns the transaction.
   */
  private static interface EntityWork {
    void init(CmfEntityManager em);
    void mutate(CmfEntityManager em);

  }
  
  /**
   * Expects the conflict. Every test in this class calls this overload, so each one requires the
   * held commit to fail.
   */
  private void testEntity(EntityWork ew) throws InterruptedException, ExecutionException {
    testEntity(ew, true);
  }
  
  // Run an init block to create the entity
  // Start a transaction that will mutate the entity but doesn't commit
  // Then, in a separate thread, commit the mutation
  // Finally, commit the original mutation and verify it failed
  private void testEntity(EntityWork ew, boolean shouldFail) throws InterruptedException, ExecutionException {
    // The setup data is committed and the manager is closed before any mutation, so both later
    // transactions read the same stored state. On a runtime failure the transaction is rolled back
    // and the exception rethrown, and the finally block closes the manager on every path.
    CmfEntityManager em = new CmfEntityManager(getEntityManagerFactory());
    try {
      em.begin();
      ew.init(em);
      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
    
    // em1 must stay open until the end, so it is closed here only when begin or mutate throws. On
    // the normal path, closing is left to the finally block at the end of the method. Its mutate
    // runs before the worker starts, so it reads the data as init left it.
    final CmfEntityManager em1 = new CmfEntityManager(getEntityManagerFactory());
    try {
      em1.begin();
      ew.mutate(em1);
    } catch (RuntimeException e) {
      em1.rollback();
      em1.close();
      throw e;
    }
    
    // At this point, we've started a transaction on the original mutation, but don't commit it.
    ThreadFactory tf = new ThreadFactoryBuilder().setNameFormat("ConcurrencyTestThread-%d").setDaemon(true).build();
    // The executor has a single thread and the factory marks it as a daemon, so it does not keep
    // the JVM alive. Mutations that write Thread.currentThread().getName() therefore store a
    // ConcurrencyTestThread-N name in the worker, but the test thread's own name in em1.
    ExecutorService ex = Executors.newSingleThreadExecutor(tf);
    // The second writer uses a fresh manager and a full begin, mutate, commit cycle. Its commit
    // lands before em1's, making em1's pending change stale. It returns true only after that
    // commit has succeeded.
    Callable<Boolean> c = new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        CmfEntityManager em = new CmfEntityManager(getEntityManagerFactory());
        try {
          em.begin();
          ew.mutate(em);
          em.commit();
        } catch (RuntimeException e) {
          em.rollback();
          throw e;
        } finally {
          em.close();
        }
        
        return true;
      }
    };
    Future<Boolean> f = ex.submit(c);
    // get blocks until the worker has committed or failed, which orders the two commits. If the
    // worker throws, the failure reaches the caller as an ExecutionException and the test errors
    // out instead of reaching em1's commit.
    Boolean result = f.get();
    assertEquals(true, result.booleanValue());
    
    try {
      // With shouldFail set, reaching fail means the stale commit went through. fail throws
      // AssertionError, which is not a RuntimeException, so neither catch below takes it and only
      // the finally block runs.
      em1.commit();
      if (shouldFail) {
        fail("No concurrent modification exception thrown.");
      }
    } catch (RollbackException e) {
      // The check compares exact classes with getClass, so a subclass of OptimisticLockException
      // as the cause would not pass.
      em1.rollback();
      assertEquals(OptimisticLockException.class, e.getCause().getClass());
    } catch (RuntimeException e) {
      // Any other runtime failure from the commit is not the expected conflict, so it is rethrown
      // after rollback and the test errors.
      em1.rollback();
      throw e;
    } finally {
      em1.close();
    }
  }
  
  @Test
  public void testDbService() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em) {
        DbService s1 = new DbService("service1", "FOO");
        em.persistService(s1);
      }

      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbService s1 = em.findServiceByName("service1");
        assertNotNull(s1);
        assertEquals("service1", s1.getDisplayName());
        // The display name is set to the calling thread's name, so the two transactions write
        // different values to the same service row.
        s1.setDisplayName(Thread.currentThread().getName());
      }
      
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbHost() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em) {
        // Host id and name are both host1. mutate looks the host up by id but checks and renames
        // the name.
        DbHost h1 = new DbHost("host1", "host1", "127.0.0.1", "/default");
        em.persistHost(h1);
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbHost h1 = em.findHostByHostId("host1");
        assertNotNull(h1);
        assertEquals("host1", h1.getName());
        h1.setName(Thread.currentThread().getName());
      }   
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbRole() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em) {
        DbService s1 = new DbService("service1", "FOO");
        em.persistService(s1);
        
        DbHost h1 = new DbHost("host1", "h1", "1.1.1.1", "/default");
        em.persistHost(h1);
        
        // The role is linked to h1 and s1 through DbTestUtils.createRole, and this block makes no
        // separate persist call for it.
        DbTestUtils.createRole("role1", h1, "BAR", s1);
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbRole r1 = em.findRoleByName("role1");
        assertNotNull(r1);
        assertEquals("role1", r1.getName());
        r1.setName(Thread.currentThread().getName());
      }         
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbClientConfig() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em) {
        DbService s1 = new DbService("service1", "FOO");
        em.persistService(s1);
        
        DbClientConfig c1 = new DbClientConfig("foo.txt", "text/plain", "text".getBytes());
        // The client config is attached through the already persisted service within the same
        // transaction. mutate reaches it only through the service's getClientConfig.
        s1.addClientConfig(c1);
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbService s2 = em.findServiceByName("service1");
        assertNotNull(s2);
        DbClientConfig c1 = s2.getClientConfig();
        assertEquals("text/plain", c1.getMimeType());
        c1.setMimeType(Thread.currentThread().getName());
      } 
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbCluster() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em) {
        DbCluster c1 = new DbCluster("cluster1", 4l);
        em.persistCluster(c1);
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        // The cluster is found by name, and then the name itself is changed, so both writers start
        // from cluster1.
        DbCluster c1 = em.findClusterByName("cluster1");
        assertNotNull(c1);
        assertEquals("cluster1", c1.getName());
        c1.setName(Thread.currentThread().getName());
      }       
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbCommand() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em) {
        DbCommand c1 = new DbCommand("command1");
        em.persistCommand(c1);
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        // getOnlyElement throws unless exactly one command named command1 is found. This enforces
        // that init created a single match.
        DbCommand c1 = Iterables.getOnlyElement(em.findCommandsByName("command1"));
        assertNotNull(c1);
        assertEquals("command1", c1.getName());
        c1.setName(Thread.currentThread().getName());
      }     
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbConfig() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {

      @Override
      public synchronized void init(CmfEntityManager em) {
        DbService s1 = new DbService("service1", "FOO");
        em.persistService(s1);

        DbConfig c1 = new DbConfig(s1, "key", "value");
        s1.addConfig(c1);
      }

      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbService s1 = em.findServiceByName("service1");
        assertNotNull(s1);

        // getImmutableConfigs must return exactly one config, namely the key/value pair added in
        // init.
        DbConfig c1 = Iterables.getOnlyElement(s1.getImmutableConfigs());
        assertEquals("value", c1.getValue());
        c1.setValue(Thread.currentThread().getName());
      }     
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbServiceAddConfig() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {

      @Override
      public synchronized void init(CmfEntityManager em) {
        DbService s1 = new DbService("service1", "FOO");
        em.persistService(s1);
      }

      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbService s1 = em.findServiceByName("service1");
        assertNotNull(s1);
        // The change is a new child config rather than an edit of an existing row. Its key is the
        // current thread name, so the two transactions add configs with different keys to the same
        // service.
        DbConfig c1 = new DbConfig(s1, Thread.currentThread().getName(), "foo");
        s1.addConfig(c1);
      }     
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbServiceRemoveConfig() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {

      @Override
      public synchronized void init(CmfEntityManager em) {
        DbService s1 = new DbService("service1", "FOO");
        em.persistService(s1);

        DbConfig c1 = new DbConfig(s1, "key", "value");
        s1.addConfig(c1);
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbService s1 = em.findServiceByName("service1");
        assertNotNull(s1);

        DbConfig c1 = Iterables.getOnlyElement(s1.getImmutableConfigs());
        assertEquals("value", c1.getValue());
        // Both transactions remove the same config from the service, so the conflict arises on the
        // second removal.
        s1.removeConfig(c1);
      }
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbConfigContainerAddConfig() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em) {  
      }

      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbConfigContainer cc1 = em.findConfigContainerByType(Enums.ConfigContainerType.SCM);
        assertNotNull(cc1);
        DbConfig c1 = new DbConfig(cc1, Thread.currentThread().getName(), "foo");
        cc1.addConfig(c1);
      }

    };
    testEntity(ew);
  }
  
  @Test
  public void testDbConfigContainerRemoveConfig() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em)  {
        DbConfigContainer cc1 = em.findConfigContainerByType(Enums.ConfigContainerType.SCM);
        // The container returned by the SCM lookup is passed to persistConfigContainer before a
        // config is added to it. mutate then expects that config to be the only one.
        em.persistConfigContainer(cc1);
        DbConfig c1 = new DbConfig(cc1, "key", "value");
        cc1.addConfig(c1);
      }

      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbConfigContainer cc1 = em.findConfigContainerByType(Enums.ConfigContainerType.SCM);
        assertNotNull(cc1);
        DbConfig c1 = Iterables.getOnlyElement(cc1.getImmutableConfigs());
        assertEquals("value", c1.getValue());
        cc1.removeConfig(c1);
      }

    };
    testEntity(ew);
  }
  
  @Test
  public void testDbCredential() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em) {
        DbCredential c1 = new DbCredential("bob", "keytab".getBytes());
        em.persistCredential(c1);
      }

      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbCredential c1 = em.findCredentialByPrincipal("bob");
        assertNotNull(c1);
        assertEquals("keytab", new String(c1.getKeytab()));
        // Both transactions write the same bytes, so this case expects a conflict even when the
        // two writes carry identical values.
        c1.setKeytab("foo".getBytes());
      }      
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbProcess() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em) {
        DbService s1 = new DbService("service1", "FOO");
        em.persistService(s1);
        DbHost h1 = new DbHost("host1", "host1", "127.0.0.1", "/default");
        em.persistHost(h1);
        
        DbRole r1 = DbTestUtils.createRole("role1", h1, "BAR", s1);
        
        // The process is initialised with the role and added to it, after the service, host and
        // role chain has been built.
        DbProcess p1 = new DbProcess("process1");
        p1.initWithRole(r1);
        p1.setProgram("program1");
        r1.addProcess(p1);
      }

      @Override
      public synchronized void mutate(CmfEntityManager em) {     
        // The process is reached through the host's getImmutableProcesses rather than through the
        // role. The host must expose exactly one process, or getOnlyElement throws.
        DbProcess p1 = Iterables.getOnlyElement(em.findHostByHostId("host1").getImmutableProcesses());
        assertEquals("program1", p1.getProgram());
        p1.setProgram(Thread.currentThread().getName());
      } 
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbRoleConfigGroup() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {

      @Override
      public synchronized void init(CmfEntityManager em) {
        DbService s1 = new DbService("service1", "FOO");
        em.persistService(s1);

        DbRoleConfigGroup g1 = new DbRoleConfigGroup("BAR", "group1");
        // The group is added to the persisted service, and mutate finds it as the service's single
        // role config group.
        s1.addRoleConfigGroup(g1);
      }
            
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbService s1 = em.findServiceByName("service1");
        assertNotNull(s1);

        DbRoleConfigGroup g1 = Iterables.getOnlyElement(s1.getRoleConfigGroups());
        assertEquals("group1", g1.getName());
        g1.setName(Thread.currentThread().getName());
      }

    };
    testEntity(ew);
  }
  
  @Test
  public void testDbUser() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em) {
        DbUser u1 = new DbUser("bob", "DEADBEEF", 0L);
        em.persistUser(u1);
      }

      @Override
      public synchronized void mutate(CmfEntityManager em) {
        // The user is found by name, and the password hash is replaced with the thread name. The
        // initial hash is checked first to confirm that the committed state was read.
        DbUser u1 = em.findUserByName("bob");
        assertNotNull(u1);
        assertEquals("DEADBEEF", u1.getPasswordHash());
        u1.setPasswordHash(Thread.currentThread().getName());
      }     
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbUserRole() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {

      @Override
      public synchronized void init(CmfEntityManager em) {
        DbUser u1 = new DbUser("bob", "DEADBEEF", 0L);
        em.persistUser(u1);

        DbUserRole r1 = new DbUserRole(u1, UserRole.ROLE_USER);
        u1.getUserRoles().add(r1);
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbUser u1 = em.findUserByName("bob");
        assertNotNull(u1);

        DbUserRole r1 = Iterables.getOnlyElement(u1.getUserRoles());
        assertEquals(UserRole.ROLE_USER, r1.getUserRole());
        // Both transactions change the single user role from ROLE_USER to ROLE_ADMIN, giving
        // identical values on both sides.
        r1.setUserRole(UserRole.ROLE_ADMIN);
      }     
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbUserAddRole() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {

      @Override
      public synchronized void init(CmfEntityManager em) {
        DbUser u1 = new DbUser("bob", "DEADBEEF", 0L);
        em.persistUser(u1);

        DbUserRole r1 = new DbUserRole(u1, UserRole.ROLE_USER);
        u1.getUserRoles().add(r1);
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbUser u1 = em.findUserByName("bob");
        assertNotNull(u1);

        // Each transaction adds its own new ROLE_ADMIN role to bob's role collection, on top of
        // the ROLE_USER role from init.
        DbUserRole r2 = new DbUserRole(u1, UserRole.ROLE_ADMIN);
        u1.getUserRoles().add(r2);
      }
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbUserSetting() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {

      @Override
      public synchronized void init(CmfEntityManager em) {
        DbUser u1 = new DbUser("bob", "DEADBEEF", 0L);
        em.persistUser(u1);

        DbUserSetting s1 = new DbUserSetting("key", "value");
        u1.addUserSetting(s1);
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        DbUser u1 = em.findUserByName("bob");
        assertNotNull(u1);

        // The user must own exactly one setting, the key/value pair added in init, which is then
        // overwritten with the thread name.
        DbUserSetting s1 = Iterables.getOnlyElement(u1.getUserSettings());
        assertEquals("value", s1.getValue());
        s1.setValue(Thread.currentThread().getName());
      }

    };
    testEntity(ew);
  }
  
  @Test
  public void testDbGlobalSetting() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      @Override
      public synchronized void init(CmfEntityManager em) {
        DbGlobalSetting s1 = new DbGlobalSetting("key", "value");
        em.persistGlobalSetting(s1);
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        // The setting is looked up by key and its value checked before it is replaced with the
        // thread name.
        DbGlobalSetting s1 = em.findGlobalSettingByKey("key");
        assertEquals("value", s1.getValue());
        s1.setValue(Thread.currentThread().getName());
        
      }

    };
    testEntity(ew);
  }
  
  @Test
  public void testDbRelease() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      
      @Override
      public synchronized void init(CmfEntityManager em) {
        DbRelease r = new DbRelease("boo", "1.0");
        em.persistRelease(r);
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        // The release is found by product and version. Both transactions change the product from
        // boo to bah, so the same value is written twice.
        DbRelease r = em.findReleaseByProductVersion("boo", "1.0");
        r.setProduct("bah");
      }
      
    };
    testEntity(ew);
  }
  
  @Test
  public void testDbParcel() throws InterruptedException, ExecutionException {
    EntityWork ew = new EntityWork() {
      
      @Override
      public synchronized void init(CmfEntityManager em) {
        DbRelease r = new DbRelease("bob", "1.0");
        em.persistRelease(r);
        
        DbParcel p = new DbParcel(r, "RHEL", "bob.parcel", "DEADBEEF", false, ParcelStatus.MISSING);
        em.persistParcel(p);
        
      }
      
      @Override
      public synchronized void mutate(CmfEntityManager em) {
        // The parcel is found by file name, and its hash is checked to confirm that the row from
        // init was read. Only the product is then changed to the thread name.
        DbParcel p1 = em.findParcelByFileName("bob.parcel");
        assertNotNull(p1);
        assertEquals("DEADBEEF", p1.getHash());
        p1.setProduct(Thread.currentThread().getName());
      }
      
    };
    testEntity(ew);
  }
}
