/*
 * Builds Lucene indexes in temporary directories from small document sets. It checks query
 * parsing, result limits, prefix matching, ordering by score, round-tripping of nested attributes
 * and removal of the index directory. Each index test creates its own directory with
 * Files.createTempDir and ends by passing it to LuceneSearchRepository.delete. testDeletion closes
 * the repository before deleting, so no open index holds files in the directory.
 */
package com.wellerix.server.web.cmf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.junit.Test;

/**
 * Basic tests for the lucene search repository, checking that we're correctly hooking
 * Lucene up.
 */
public class LuceneSearchRepositoryTest {

  @Test
  public void testSearch() throws Exception {
    SearchDocument a = new SearchDocument();
    a.attributes.put("name", "alice");
    a.attributes.put("career", "fun");
    a.attributes.put("planet", "earth");
    a.type = SearchEntityType.ROLE;
    a.score = 10;

    SearchDocument b = new SearchDocument();
    b.attributes.put("name", "bob");
    b.attributes.put("career", "sadness");
    b.attributes.put("planet", "earth");
    b.type = SearchEntityType.ROLE;
    b.score = 10;

    File dir = Files.createTempDir();

    SearchRepository repo = new LuceneSearchRepository(dir, Lists.newArrayList(a, b));

    assertEquals("both match", 2, repo.query("earth", 10).size());
    assertEquals("limit 1", 1, repo.query("earth", 1).size());
    assertEquals("limit 0", 0, repo.query("earth", 0).size());
    assertEquals("no mathces", 0, repo.query("venus", 10).size());
    // Terms from different fields of one document combine, so "alice fun" and "sadness bob" each
    // hit a single document.
    assertEquals("multi-field one doc", 1, repo.query("alice fun", 10).size());
    assertEquals("multi-field on doc", 1, repo.query("sadness bob", 10).size());
    assertEquals("no matches", 0, repo.query("notalice notbob", 10).size());
    // Empty and whitespace-only queries return nothing rather than every document.
    assertEquals("no search", 0, repo.query("", 10).size());
    assertEquals("whitespace search",0, repo.query(" ", 10).size());
    assertEquals("whitespace search2", 0, repo.query("\n\t\n", 10).size());
    // "ali" matches alice, which shows that query terms are matched as prefixes.
    assertEquals("prefix query", 1, repo.query("ali", 10).size());
    // A leading minus excludes documents with that term, so "earth -alice" leaves only bob and
    // excluding both leaves none. A dangling "-" is still accepted, and "earth" alone then matches
    // both documents.
    assertEquals("lucene expressions work", 1, repo.query("earth -alice", 10).size());
    assertEquals("lucene expressions work (2)", 0, repo.query("earth -alice -bob", 10).size());
    assertEquals("handle bad lucene expressions", 2, repo.query("earth -", 10).size());

    LuceneSearchRepository.delete(dir);
  }

  @Test
  public void testLuceneSpecialCharactersRegex() {
    // Every Lucene operator is listed, separated by spaces. Once the pattern removes each one,
    // only spaces remain, and trim turns them into the empty string.
    String badness = " + - && || ! ( ) { } [ ] ^ \" ~ * ? : \\";
    assertEquals("", LuceneSearchRepository.LUCENE_SPECIAL_CHARACTERS.matcher(badness)
      .replaceAll("").trim());
  }
  @Test
  public void testNestedDoc() throws IOException {
    SearchDocument a = new SearchDocument();
    a.type = SearchEntityType.ROLE;
    a.score = 10;
    // Attributes nest maps two levels deep. This checks that toLucene followed by fromLucene
    // rebuilds the same structure, compared entry by entry with Maps.difference.
    a.attributes = ImmutableMap.<String, Object>of(
        "a", "a",
        "b", ImmutableMap.<String, Object>of(
          "ba", "ba",
          "bb", ImmutableMap.<String, Object>of("bba", "bba")
      ));

    Document lucene = LuceneSearchRepository.toLucene(a);
    SearchDocument b = LuceneSearchRepository.fromLucene(lucene, 5);

    assertEquals(a.type, b.type);

    MapDifference<String, Object> diff = Maps.difference(a.attributes, b.attributes);
    assertTrue(diff.areEqual());
  }

  @Test
  public void testResultSortedness() throws Exception {
    List<SearchDocument> docs = Lists.newArrayList();
    // Of the 1000 documents, those with i % 7 == 5 get "x5": 5, 12, ..., 999, which is 143
    // documents. So a limit of 50 must cut the results to exactly 50.
    for (int i = 0; i < 1000; i++) {
      SearchDocument d = new SearchDocument();
      d.type = SearchEntityType.values()[i % 5];
      d.attributes.put("x", "x" + (i % 7));
      docs.add(d);
    }
    File dir = Files.createTempDir();
    SearchRepository repo = new LuceneSearchRepository(dir, docs);
    List<SearchDocument> results = repo.query("x5", 50);
    assertEquals("Right number of max results", 50, results.size());
    float currentScore = Float.MAX_VALUE;
    for (SearchDocument doc : results) {
      // should be sorted by score.
      assertTrue(doc.score <= currentScore);
      currentScore = doc.score;
    }
    LuceneSearchRepository.delete(dir);
  }

  @Test
  public void testDeletion() throws Exception {
    File dir = Files.createTempDir();
    SearchDocument a = new SearchDocument();
    a.type = SearchEntityType.ROLE;
    a.score = 10;
    a.attributes = ImmutableMap.<String, Object>of("a", "a");
    LuceneSearchRepository repo = new LuceneSearchRepository(dir, Lists.newArrayList(a));
    // Close the index first so that no open file locks keep delete from working.
    repo.close();
    LuceneSearchRepository.delete(dir);
    assertFalse(dir.exists());
  }

  @Test
  public void testPrefixScoring() throws Exception {
    SearchDocument alice = new SearchDocument();
    alice.attributes.put("name", "alice");
    alice.type = SearchEntityType.ROLE;
    alice.score = 8;

    SearchDocument arthur = new SearchDocument();
    arthur.attributes.put("name", "arthur");
    arthur.type = SearchEntityType.ROLE;
    arthur.score = 4;

    SearchDocument allison = new SearchDocument();
    allison.attributes.put("name", "allison");
    allison.type = SearchEntityType.ROLE;
    allison.score = 2;

    File dir = Files.createTempDir();
    SearchRepository repo = new LuceneSearchRepository(dir, Lists.newArrayList(alice, arthur,
      allison));

    // All three names start with "a", "al" matches alice and allison, and "ar" matches only
    // arthur. In each case the expected order follows the preset scores 8, 4 and 2 from high to
    // low.
    List<SearchDocument> a = repo.query("a", 10);
    List<SearchDocument> al = repo.query("al", 10);
    List<SearchDocument> ar = repo.query("ar", 10);

    assertEquals("correct sort 3", Lists.newArrayList("alice", "arthur", "allison"), names(a));
    assertEquals("correct sort 2", Lists.newArrayList("alice", "allison"), names(al));
    assertEquals("correct sort 1", Lists.newArrayList("arthur"), names(ar));

    LuceneSearchRepository.delete(dir);
  }

  /**
   * Collects the "name" attribute of each result in order, cast to String, so the assertions
   * compare the ranking directly.
   */
  private List<String> names(List<SearchDocument> a) {
    List<String> ret = Lists.newArrayList();
    for (SearchDocument d : a) {
      ret.add((String)d.attributes.get("name"));
    }
    return ret;
  }
}
