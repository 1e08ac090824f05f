package com.wellerix.server.web.cmf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.MeasureBigClusterRestart2Test;
import com.wellerix.server.web.cmf.search.SearchRepository.QueryExecutionException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An integration test for {@link SearchEntityManager}.
 *
 * It loads in a small cluster from a test file and checks that a limited set of queries
 * return results that are sane.
 *
 */
public class SearchEntityManagerTest extends ApiBaseTest {

  @BeforeClass
  public static void importSmallCluster() throws JsonParseException, JsonMappingException,
  IOException {
    // Each query and import runs unauthenticated, so this is set for the class setup and again
    // before every test.
    currentUserMgr.setAuthenticated(false);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      // The built-in roles may already exist from an earlier setup; a failed create is rolled back
      // and the import still continues.
      em.rollback();
    } finally {
      em.close();
    }
    // Import a cluster deployment.
    InputStream fixture = MeasureBigClusterRestart2Test.class.getResourceAsStream(
      "cm-deployment-8-fixture.json");
    ApiDeployment deployment =
        new ApiObjectMapper().readValue(fixture, ApiDeployment.class);
    // The fixture below fixes the entity counts asserted in testGenerateEntities; changing that
    // file means changing those numbers.
    getRootProxy().getRootV8().getClouderaManagerResource().updateDeployment(deployment, true);
  }

  @Before
  public void setupAuth() {
    currentUserMgr.setAuthenticated(false);
  }

  @Test
  public void testGenerateEntities() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        SearchEntityManager sem = new SearchEntityManager(shr, cmfEM, viewFactory);
        sem.generate();
        Multimap<SearchEntityType, SearchEntity> byType = HashMultimap.create();
        for (SearchEntity se : sem.getEntities()) {
          byType.put(se.type, se);
        }
        // Check that we have the right number of each type of entity.
        assertEquals(1L, byType.get(SearchEntityType.GLOBAL).size());
        assertEquals(8L, byType.get(SearchEntityType.HOST).size());
        assertEquals(26L, byType.get(SearchEntityType.SERVICE).size());
        assertEquals(94L, byType.get(SearchEntityType.ROLE).size());
        // Config and command counts depend on the product's definitions, so only a lower bound is
        // checked.
        assertTrue(byType.get(SearchEntityType.CONFIG).size() > 100);
        assertTrue(byType.get(SearchEntityType.COMMAND).size() > 100);
      }
    });
  }

  @Test
  public void testEndToEndLucene() {
    testEndToEnd(true);
  }

  @Test
  public void testEndToEndGrep() {
    testEndToEnd(false);
  }

  /**
   * Run end-to-end queries a {@link SearchRepository}--either lucene or grep--and assert they do
   * reasonable non-brittle things.
   *
   * This is coupled to the actual configuration data in cm-deployment-8-fixture.json.  If that
   * file is replaced with some hand-tuned graph, then the test values here can be adjusted, etc.
   *
   */
  public void testEndToEnd(final boolean useLucene){
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        SearchEntityManager sem = new SearchEntityManager(shr, cmfEM, viewFactory);
        SearchTemplateManager stm = new SearchTemplateManager();
        try {
          stm.initialize();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }

        sem.generate();
        SearchRepository searchRepository = null;
        File dir = null;
        // Only the Lucene repository writes to a directory; dir stays null for grep, so the delete
        // at the end is skipped.
        if (useLucene) {
          dir = Files.createTempDir();
          try {
            List<SearchDocument> docs = stm.createDocuments(sem.getEntities());
            searchRepository = new LuceneSearchRepository(dir, docs);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        } else {
          searchRepository = new GrepSearchRepository(stm.createDocuments(sem.getEntities()));
        }

        List<SearchDocument> matchingDocs;
        try {
          matchingDocs = searchRepository.query("datanode", 1000);
        } catch (QueryExecutionException e) {
          throw new RuntimeException(e);
        }

        assertTrue(matchingDocs.size() > 10);

        // Numeric parts of the hosts should be indexed.
        try {
          // Host names are indexed with spaces around digit runs, so the single token "8" matches
          // exactly the one host containing it.
          assertEquals("Numericparts of hosts should get indexed.", 1,
            countMatchingDisplayName(searchRepository.query("8", 1000),
              "nightly-8.internal.example"));
        } catch (QueryExecutionException e) {
          throw new RuntimeException(e);
        }

        try {
          // Unique and semi-unique configs should come back.
          List<SearchDocument> matches = Lists.newArrayList();
          matches.addAll(searchRepository.query("dfs.namenode.replication.min", 1000));
          matches.addAll(searchRepository.query("dfs.replication.min", 1000));
          // Extra matches of "min" are just fine.
          assertTrue(matches.size() >= 4);
          int found = countMatchingDisplayName(matches, "Minimal Block Replication");
          // Should have two hits for this if looking at both gateway + hdfs.
          assertEquals(2, found);
          assertEquals(1, countMatchingDisplayName(searchRepository.query(
            "Enable Cgroup-based Resource Management", 1000), "Enable Cgroup-based Resource Management"));

          assertEquals(1, countMatchingDisplayName(
            searchRepository.query("Validate Parcel Relations", 1000),
              "Validate Parcel Relations"));

        } catch (QueryExecutionException e) {
          throw new RuntimeException(e);
        }

        // At the time of writing, 3 configs matched. However, that's pretty fragile -- there are
        // over 100 entities that are indexed and appear relevant to any one of those 3 keywords.

        String q = "Mail Server TCP Port";
        // Quoting turns the words into a phrase query; unquoted, Lucene matches each word on its
        // own and returns far more than 3 results.
        if (useLucene) {
          // Have to do this since lucene handles spaces, etc. differently and otherwise could
          // return unlimited results.
          q = "\"" + q + "\"";
        }

        try {
          assertEquals(3, searchRepository.query(q, 1000).size());
          // Nonsense queries should return nothing.

          assertEquals(0, searchRepository.query("thisisnotaword noristhisaword goshdarnit",
              1000).size());

        } catch (QueryExecutionException e) {
          throw new RuntimeException(e);
        }
        if (dir != null) {
          LuceneSearchRepository.delete(dir);
        }
      }
    });
  }

  private static int countMatchingDisplayName(List<SearchDocument> docs, String substr) {
    int c = 0;
    for (SearchDocument d : docs) {
      // Documents without a "display" attribute are skipped rather than counted.
      String name = (String) d.attributes.get("display");
      if (name != null && name.contains(substr)) {
        c++;
      }
    }
    return c;
  }
}
