/*
 * Tests SearchRepositoryManager by pointing a mocked parameter store at a temporary directory and
 * overriding createDocuments so repositories build empty, with no database or service registry
 * needed. The first test drives the manager's background work by submitting a no-op task to its
 * executor and blocking on it, then checks the entries under the "search" subdirectory, the
 * per-locale repository map and the reuse or replacement of repositories after dirty(). The
 * remaining tests make the base or search directory missing, unreadable, unwritable or a plain
 * file, and expect initializeState to return false in each case and true only for a normal
 * directory.
 */
package com.wellerix.server.web.cmf.search.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.EntityUpdateListener;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.search.SearchDocument;
import com.wellerix.server.web.cmf.search.SearchRepository;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.mockito.Mockito;

public class SearchRepositoryManagerTest {

  @Test
  public void testSearchRepositoryManager() throws InterruptedException, ExecutionException,
      SearchRepository.QueryExecutionException, IOException {
    // Fresh temporary root, so the entry counts under "search" start from zero; it is deleted
    // recursively at the end.
    File baseDir = Files.createTempDir();
    File baseSearchDir = new File(baseDir, "search");
    EntityManagerFactory emf = null;
    ServiceHandlerRegistry shr = null;

    // Only need enough to createDocuments.
    OperationsManager om = Mockito.mock(OperationsManager.class);
    ScmParamTrackerStore store = Mockito.mock(ScmParamTrackerStore.class);
    // Any ParamSpec lookup returns the temp path, so whichever parameter the manager reads for its
    // storage location resolves here.
    Mockito.when(store.get((ParamSpec) Mockito.any())).thenReturn(baseDir.getPath());
    Mockito.doNothing().when(om).addRoleUpdateListener(null);
    ViewFactory viewFactory = Mockito.mock(ViewFactory.class);
    Mockito.when(viewFactory.getServiceExhaustiveViews(Mockito.<DbService>any()))
        .thenReturn(ImmutableList.of());

    // Anonymous subclass that returns an empty document list, which lets emf and shr stay null
    // while repositories are still built and written to disk.
    SearchRepositoryManager srm = new SearchRepositoryManager(store, emf, shr, viewFactory, om) {
      @Override
      List<SearchDocument> createDocuments(Locale locale) {
        return Lists.newArrayList();
      }
    };
    // Construction must register exactly one role update listener on the operations manager, and
    // the next line forbids any other call on it.
    Mockito.verify(om).addRoleUpdateListener(Mockito.<EntityUpdateListener>any());
    Mockito.verifyNoMoreInteractions(om);
    // Right after construction no locale has state yet and getRepository gives null, so
    // repositories are not built on the calling thread.
    assertTrue(srm.stateByLocale.isEmpty());
    assertNull(srm.getRepository(Locale.ENGLISH));
    assertNull(srm.getRepository(Locale.JAPANESE));

    // Submitting an empty task and waiting on its Future lets the assertions below assume earlier
    // queued work has finished.
    srm.executor.submit(new Runnable() {
      public void run() {
      }
    }).get();
    assertTrue(baseSearchDir.exists());
    assertTrue(baseSearchDir.isDirectory());
    // After the first round of background work the search directory holds exactly two entries.
    assertEquals(2, baseSearchDir.list().length);
    String englishDir = null;
    for (String d : baseSearchDir.list()) {
      if (d.contains("lucene..en.")) {
        englishDir = d;
      }
    }

    // English, requested earlier, is now available; French has not been requested before this
    // point and is expected to be null.
    assertNotNull(srm.getRepository(Locale.ENGLISH));
    assertNull(srm.getRepository(Locale.FRENCH));

    // The English state maps its single repository to 0, and the query below must leave that value
    // at 0.
    assertEquals(Integer.valueOf(0),
        Iterables.getOnlyElement(srm.stateByLocale.get(Locale.ENGLISH).repos.values()));
    srm.getRepository(Locale.ENGLISH).query("x", 10);
    assertEquals(Integer.valueOf(0),
        Iterables.getOnlyElement(srm.stateByLocale.get(Locale.ENGLISH).repos.values()));

    SearchRepository r = Iterables.getOnlyElement(srm.stateByLocale.get(Locale.ENGLISH).repos
        .keySet());
    // Forcing the value for the current repository to 1, then marking the manager dirty and
    // requesting English again, should cause a replacement repository to be built.
    srm.stateByLocale.get(Locale.ENGLISH).repos.put(r, 1);
    srm.dirty();
    srm.getRepository(Locale.ENGLISH);
    srm.executor.submit(new Runnable() {
      public void run() {
      }
    }).get();
    // After the flush the latest English repository must be a different object from the one
    // captured before.
    assertNotSame(r, srm.stateByLocale.get(Locale.ENGLISH).latest);

    // Added a repo and removed the old one.
    assertEquals(4, baseSearchDir.list().length);
    // A second dirty cycle is expected to reuse the previous cleanup rather than add entries, so
    // the count stays at 4.
    srm.dirty();
    srm.getRepository(Locale.ENGLISH);
    srm.executor.submit(new Runnable() {
      public void run() {
      }
    }).get();
    // Didn't create anything new, there must have already been a repo closed.
    assertEquals(4, baseSearchDir.list().length);

    // Now, create a new one and make sure we clean up the two existing directories.
    srm = new SearchRepositoryManager(store, emf, null, viewFactory, om) {
      @Override
      List<SearchDocument> createDocuments(Locale locale) {
        return Lists.newArrayList();
      }
    };
    // Constructing a new manager over the same directory drops the count from 4 to 3 before any
    // repository is requested.
    assertEquals(3, baseSearchDir.list().length);
    // Unlike the first manager, both English and French are expected to be non-null here without
    // waiting on the executor.
    assertNotNull(srm.getRepository(Locale.ENGLISH));
    assertNotNull(srm.getRepository(Locale.FRENCH));
    FileUtils.deleteDirectory(baseDir);
  }

  @Test
  public void testBaseDirNotExistException() {
    File baseDir = com.google.common.io.Files.createTempDir();
    // Deleting the freshly created directory leaves a path that does not exist.
    baseDir.delete();
    try {
      SearchRepositoryManager srm = runTest(baseDir);
      assertFalse(srm.initializeState());
    } finally {
      TestUtils.deleteDirectory(baseDir);
    }
  }

  @Test
  public void testBaseDirNotReadable() {
    File baseDir = com.google.common.io.Files.createTempDir();
    baseDir.setReadable(false);
    try {
      SearchRepositoryManager srm = runTest(baseDir);
      assertFalse(srm.initializeState());
    } finally {
      // Readability is restored before cleanup so the recursive delete can list the directory.
      baseDir.setReadable(true);
      TestUtils.deleteDirectory(baseDir);
    }
  }

  @Test
  public void testBaseDirNotWritable() {
    File baseDir = com.google.common.io.Files.createTempDir();
    baseDir.setWritable(false);
    try {
      SearchRepositoryManager srm = runTest(baseDir);
      assertFalse(srm.initializeState());
    } finally {
      TestUtils.deleteDirectory(baseDir);
    }
  }

  @Test
  public void testSearchDirNotReadable() {
    File baseDir = com.google.common.io.Files.createTempDir();
    File baseSearchDir = new File(baseDir, "search");
    baseSearchDir.mkdir();
    baseSearchDir.setReadable(false);
    try {
      SearchRepositoryManager srm = runTest(baseDir);
      assertFalse(srm.initializeState());
    } finally {
      baseSearchDir.setReadable(true);
      TestUtils.deleteDirectory(baseDir);
    }
  }

  @Test
  public void testSearchDirNotWritable() {
    File baseDir = com.google.common.io.Files.createTempDir();
    File baseSearchDir = new File(baseDir, "search");
    baseSearchDir.mkdir();
    baseSearchDir.setWritable(false);
    try {
      SearchRepositoryManager srm = runTest(baseDir);
      assertFalse(srm.initializeState());
    } finally {
      TestUtils.deleteDirectory(baseDir);
    }
  }

  @Test
  public void testSearchDirNotADirectory() throws IOException {
    File baseDir = com.google.common.io.Files.createTempDir();
    File baseSearchDir = new File(baseDir, "search");
    // A plain file named "search" takes the place of the expected subdirectory.
    baseSearchDir.createNewFile();
    try {
      SearchRepositoryManager srm = runTest(baseDir);
      assertFalse(srm.initializeState());
    } finally {
      TestUtils.deleteDirectory(baseDir);
    }
  }

  @Test
  public void testSearchDirInGoodCondition() throws IOException {
    File baseDir = com.google.common.io.Files.createTempDir();
    File baseSearchDir = new File(baseDir, "search");
    baseSearchDir.mkdir();
    try {
      SearchRepositoryManager srm = runTest(baseDir);
      assertTrue(srm.initializeState());
    } finally {
      TestUtils.deleteDirectory(baseDir);
    }
  }

  /**
   * Builds a manager with the same mocks and empty-document override as the first test over the
   * given directory; nothing is run on it, so callers invoke initializeState themselves.
   */
  private SearchRepositoryManager runTest(File baseDir) {
    EntityManagerFactory emf = null;
    ServiceHandlerRegistry shr = null;

    // Only need enough to createDocuments.
    OperationsManager om = Mockito.mock(OperationsManager.class);
    ScmParamTrackerStore store = Mockito.mock(ScmParamTrackerStore.class);
    Mockito.when(store.get((ParamSpec) Mockito.any())).thenReturn(baseDir.getPath());
    Mockito.doNothing().when(om).addRoleUpdateListener(null);
    ViewFactory viewFactory = Mockito.mock(ViewFactory.class);
    Mockito.when(viewFactory.getServiceExhaustiveViews(Mockito.<DbService>any()))
        .thenReturn(ImmutableList.of());

    SearchRepositoryManager srm = new SearchRepositoryManager(store, emf, shr, viewFactory, om) {
      @Override
      List<SearchDocument> createDocuments(Locale locale) {
        return Lists.newArrayList();
      }
    };
    return srm;
  }
}
