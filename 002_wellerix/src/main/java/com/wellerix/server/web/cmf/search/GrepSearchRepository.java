/*
 * Answers queries by scanning every document in memory instead of using an index. The query is
 * lower-cased and split on single spaces. A document matches only if each word is a substring of
 * one of its top-level String attribute values, and its score is its weight raised to at least 1.
 * Hits are kept in a TreeSet sorted by descending score, and the first limit of them are returned.
 */
package com.wellerix.server.web.cmf.search;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A simple in-memory search repository which does a string search over the documents to find
 * matching ones.
 */
public class GrepSearchRepository implements SearchRepository {
  private final List<SearchDocument> documents;

  public GrepSearchRepository(List<SearchDocument> documents) {
    this.documents = documents;
  }

  private static class ScoredResult implements Comparable<ScoredResult> {
    private final SearchDocument doc;
    private final float score;

    public ScoredResult(SearchDocument doc, float score) {
      this.doc = doc;
      this.score = score;
    }

    @Override
    public int compareTo(ScoredResult o) {
      // Negating the chain puts higher scores first. Ordering.arbitrary breaks ties between
      // distinct documents with equal scores, so the TreeSet does not drop one of them as a
      // duplicate.
      return -1
          * ComparisonChain.start().compare(score, o.score).compare(doc, o.doc, Ordering.arbitrary())
              .result();
    }
  }

  @Override
  public List<SearchDocument> query(String queryString, int limit) {
    return query(queryString, null, limit);
  }

  @Override
  public List<SearchDocument> query(String queryString, List<Long> clusterIds, int limit) {
    // Consecutive spaces produce empty words. An empty word is contained in every string, so it
    // matches any document that has at least one String value.
    String[] words = queryString.toLowerCase(Locale.ENGLISH).split(" ");
    TreeSet<ScoredResult> results = new TreeSet<ScoredResult>();
    for (SearchDocument doc : documents) {
      float score = scoreDoc(words, doc);
      if (score > 0) {
        results.add(new ScoredResult(doc, score));
      }
    }

    List<SearchDocument> ret = Lists.newArrayList();
    for (ScoredResult r : results) {
      if (ret.size() >= limit) {
        break;
      }
      ret.add(r.doc);
    }
    return ret;
  }

  private float scoreDoc(String[] words, SearchDocument doc) {
    for (String word : words) {
      if (!findWord(doc, word)) {
        return 0;
      }
    }

    // if all of the words match, return at least 1
    return Math.max(1, doc.weight);
  }

  private boolean findWord(SearchDocument doc, String word) {
    for (Object s : doc.attributes.values()) {
      if (s instanceof String && ((String) s).toLowerCase(Locale.ENGLISH).contains(word)) {
        return true;
      }
    }
    return false;
  }

}
