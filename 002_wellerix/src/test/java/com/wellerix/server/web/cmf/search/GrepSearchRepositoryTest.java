/*
 * Checks the in-memory grep repository against two small document sets. The first set covers term
 * matching and result limits. The second covers the ordering of results by score.
 */
package com.wellerix.server.web.cmf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

/**
 * A test for {@link GrepSearchRepository}.
 *
 */
public class GrepSearchRepositoryTest {

  @Test
  public void testSearch() throws Exception {
    SearchDocument a = new SearchDocument();
    a.attributes.put("name", "alice");
    a.attributes.put("career", "fun");
    a.attributes.put("planet", "earth");
    a.type = SearchEntityType.ROLE;
    a.weight = 10;

    SearchDocument b = new SearchDocument();
    b.attributes.put("name", "bob");
    b.attributes.put("career", "sadness");
    b.attributes.put("planet", "earth");
    b.type = SearchEntityType.ROLE;
    b.weight = 10;

    SearchRepository repo = new GrepSearchRepository(
      Lists.newArrayList(a, b));

    // Both documents share the planet "earth", so two of them match. The second argument caps the
    // count, so limits of 1 and 0 give 1 and 0 results.
    assertEquals(2, repo.query("earth", 10).size());
    assertEquals(1, repo.query("earth", 1).size());
    assertEquals(0, repo.query("earth", 0).size());
    assertEquals(0, repo.query("venus", 10).size());
    // Every term of a multi-term query must match one document. "earth fun" fits only alice, and
    // no document holds both "fun" and "bob".
    assertEquals(1, repo.query("earth fun", 10).size());
    assertEquals(0, repo.query("fun bob", 10).size());
  }

  @Test
  public void testScoring() throws Exception {
    List<SearchDocument> docs = Lists.newArrayList();
    // Builds twenty documents, ten for each of the first two entity types, all with weight 1 and
    // the same name. All twenty match "x", so the limit of 10 is what cuts the results down.
    for (int typeIndex = 0; typeIndex < 2; typeIndex++) {
      for (int i = 0; i < 10; i++) {
        SearchDocument d = new SearchDocument();
        d.weight = 1;
        d.attributes.put("name", "x");
        d.type = SearchEntityType.values()[typeIndex];
        docs.add(d);
      }
    }
    SearchRepository repo = new GrepSearchRepository(docs);
    assertEquals(0, repo.query("doesnotexist", 10).size());
    List<SearchDocument> results = repo.query("x", 10);
    assertEquals(10, results.size());
    // Starting from Float.MAX_VALUE lets the first score pass. After that, each score must not
    // exceed the one before it.
    float currentScore = Float.MAX_VALUE;
    for (int i = 0; i < 10; i++) {
      // should be sorted by score.
      assertTrue(results.get(i).score <= currentScore);
      currentScore = results.get(i).score;
    }
  }

}
