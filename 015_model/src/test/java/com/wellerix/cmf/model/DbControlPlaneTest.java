/*
 * Checks that control plane entities survive a round trip through the persistence layer. Each test
 * builds entities with the static factory and persists them in one transaction. It then opens a
 * fresh entity manager to reload and compare the fields, and finally removes what it stored. The
 * private helpers share the em and transaction fields, so calls must go startTransaction, then
 * persist or cleanup, then endTransaction. Because endTransaction closes the manager, every later
 * step needs a new startTransaction.
 */
package com.wellerix.cmf.model;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link DbControlPlane}
 */
public class DbControlPlaneTest extends DbBaseTest {
  /**
   * Null until the first startTransaction and closed after each endTransaction, so any helper
   * called outside that pair works on a null or closed manager.
   */
  EntityManager em;
  EntityTransaction transaction;

  private void startTransaction() {
    em = getEntityManager();
    transaction = em.getTransaction();
    transaction.begin();
  }

  private void persist(Object... entities) {
    for (Object entity : entities) {
      em.persist(entity);
    }
  }

  private void cleanup(Object... entities) {
    for (Object entity : entities) {
      // The entity usually comes from an earlier manager that is already closed, so it is
      // detached; merge returns a managed copy, and remove is applied to that copy because JPA
      // rejects removing a detached instance.
      em.remove(em.merge(entity));
    }
  }

  private void endTransaction() {
    // Pending inserts and deletes are written by the flush and then committed; the manager is then
    // closed, so the next step must call startTransaction again.
    em.flush();
    transaction.commit();
    em.close();
  }

  /**
   * Runs in its own transaction, loads every stored control plane and counts those whose namespace
   * and DNS suffix both match. For example, after testDeleteControlPlanes removes its first
   * entity, that entity's namespace with the shared suffix counts 0, while the second namespace
   * still counts 1.
   */
  private void testControlPlaneExistence(String namespace, String dnsSuffix, int expectedNumber) {
    startTransaction();

    TypedQuery<DbControlPlane> query =
        em.createQuery("SELECT s from " + DbControlPlane.class.getName() + " s",
            DbControlPlane.class);

    List<DbControlPlane> list = query.getResultList();
    Assert.assertNotNull(list);

    Assert.assertEquals(list.stream().filter(s -> s.getNamespace().equals(namespace)
        && s.getDnsSuffix().equals(dnsSuffix)).count(), expectedNumber);

    endTransaction();
  }

  @Test
  public void testCreateNewControlPlane() {
    String namespace = "cloudera-dev";
    String dnsSuffix = "example.domain.com";
    String remoteRepoUrl = "remote/cdp-1.0.0";
    String k8Type = "Openshift";
    String version = "1.0.0";
    String longDummyText = "Lorem Ipsum is simply dummy text of the printing and typesetting " +
        "industry.Lorem Ipsum has been the industry's standard dummy text ever since the 1500s," +
        "when an unknown printer took a galley of type and scrambled it to make a type" +
        "specimen book. It has survived not only five centuries, but also the leap into" +
        "electronic typesetting, remaining essentially unchanged. It was popularised in" +
        "the 1960s with the release of Letraset sheets containing Lorem Ipsum passages,"+
        "and more recently with desktop publishing software like Aldus PageMaker including" +
        "versions of Lorem Ipsum.";

    // The same multi-sentence text fills both manifest and valuesYaml, so the commit must store
    // strings of several hundred characters in those fields.
    String manifest = longDummyText;
    String valuesYaml = longDummyText;
    DbControlPlane controlPlane = DbControlPlane
        .createDbControlPlaneFrom(namespace, dnsSuffix, remoteRepoUrl, k8Type, version,
            manifest, valuesYaml);
    startTransaction();
    persist(controlPlane);
    // The id and uuid are read after persist but before commit, so both must already be set at
    // this point; they are later compared with the reloaded row.
    Long controlPlaneId = controlPlane.getId();
    String uuid = controlPlane.getUuid();
    endTransaction();

    startTransaction();
    // Because the manager is new, its persistence context is empty, and find does not return the
    // instance held by the closed manager.
    controlPlane = em.find(DbControlPlane.class, controlPlaneId);

    Assert.assertEquals(controlPlane.getId(), controlPlaneId);
    Assert.assertEquals(controlPlane.getNamespace(), namespace);
    Assert.assertEquals(controlPlane.getDnsSuffix(), dnsSuffix);
    Assert.assertNotNull(uuid);
    Assert.assertEquals(controlPlane.getUuid(), uuid);
    Assert.assertEquals(controlPlane.getRemoteRepoUrl(), remoteRepoUrl);
    Assert.assertEquals(controlPlane.getK8Type(), k8Type);
    Assert.assertEquals(controlPlane.getVersion(), version);

    // Removing the entity in the same transaction that read it leaves the table as it was before
    // the test.
    cleanup(controlPlane);
    endTransaction();
  }


  @Test
  public void testDeleteControlPlanes() {
    // The two control planes share a DNS suffix but differ in namespace, so the existence checks
    // can tell the deleted one from the survivor.
    DbControlPlane controlPlane1 = DbControlPlane
        .createDbControlPlaneFrom("cloudera-dev",
            "example.domain.com",
            "foo",
            "Openshift",
            "1.0.0", "somejson", "someyaml");

    DbControlPlane controlPlane2 = DbControlPlane
        .createDbControlPlaneFrom("cloudera-int",
            "example.domain.com",
            "bar",
            "Openshift",
            "1.1.0", "somejson", "someyaml");

    startTransaction();
    persist(controlPlane1, controlPlane2);
    endTransaction();

    startTransaction();
    // The deletion commits in its own transaction, so the later existence queries, each run in a
    // new manager, see the row gone.
    em.remove(em.merge(controlPlane1));
    endTransaction();

    testControlPlaneExistence("cloudera-dev", "example.domain.com", 0);
    testControlPlaneExistence("cloudera-int", "example.domain.com", 1);

    // Removes the surviving entity so that no rows from this test remain.
    startTransaction();
    cleanup(controlPlane2);
    endTransaction();
  }

  @Test
  public void testNullsAllowed() {
    String namespace = "cloudera-dev";
    String dnsSuffix = "example.domain.com";
    String remoteRepoUrl = "remote/cdp-1.0.0";
    String k8Type = "Openshift";

    // Version, manifest and valuesYaml are null here; the test passes only if the factory and the
    // mapped fields accept null for all three and return null after the reload.
    DbControlPlane controlPlane = DbControlPlane
        .createDbControlPlaneFrom(namespace, dnsSuffix, remoteRepoUrl, k8Type, null, null, null);

    startTransaction();
    persist(controlPlane);
    Long controlPlaneId = controlPlane.getId();
    String uuid = controlPlane.getUuid();
    endTransaction();

    startTransaction();
    controlPlane = em.find(DbControlPlane.class, controlPlaneId);

    Assert.assertEquals(controlPlane.getId(), controlPlaneId);
    Assert.assertEquals(controlPlane.getNamespace(), namespace);
    Assert.assertEquals(controlPlane.getDnsSuffix(), dnsSuffix);
    Assert.assertNotNull(uuid);
    Assert.assertEquals(controlPlane.getUuid(), uuid);
    Assert.assertEquals(controlPlane.getRemoteRepoUrl(), remoteRepoUrl);
    Assert.assertEquals(controlPlane.getK8Type(), k8Type);
    Assert.assertEquals(controlPlane.getVersion(), null);
    Assert.assertEquals(controlPlane.getValuesYaml(), null);
    Assert.assertEquals(controlPlane.getManifest(), null);

    cleanup(controlPlane);
    endTransaction();
  }
}
