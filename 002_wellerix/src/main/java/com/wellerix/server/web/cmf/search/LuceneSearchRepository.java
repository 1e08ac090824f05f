/*
 * Builds a Lucene index from search documents and answers queries against it. The first
 * constructor writes every document, then commits and closes the writer before opening the
 * searcher; the second constructor only opens an existing index. toLucene flattens nested
 * attribute maps into dotted field names, copies all text into one catch-all field that serves as
 * the parser's default field, and records the entity type in a category field. fromLucene reverses
 * that flattening for each hit. A query parses the text into prefix terms, optionally requires a
 * cluster-id match, and returns the top limit hits.
 */
package com.wellerix.server.web.cmf.search;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An inverted index search repository backed by Lucene.
 */
public class LuceneSearchRepository implements SearchRepository {

  /**
   * Holds the entity type name, which fromLucene reads back with valueOf and leaves out of the
   * rebuilt attributes.
   */
  private static final String CATEGORY = "category";

  // Lucene custom field for aggregating all fields.
  private static final String ALL = "_all_";

  /**
   * Characters that have syntax meaning to the query parser; query replaces them with spaces to
   * retry a query that failed to parse.
   */
  @VisibleForTesting
  static final Pattern LUCENE_SPECIAL_CHARACTERS = Pattern.compile("[-+&|!(){}\\[\\]^\"~*?:\\\\]");

  private static Logger LOG = LoggerFactory.getLogger(LuceneSearchRepository.class);

  // Holds the Lucene objects.
  private final IndexSearcher searcher;
  /**
   * The empty stop-word set means no words are dropped, so common words such as "the" are indexed
   * and can be searched.
   */
  private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_31, Collections.emptySet());
  /**
   * Shared by all queries; parse serializes access to it because a QueryParser keeps state while
   * parsing.
   */
  private final QueryParser parser = makeParser(analyzer);
  private final File dir;
  private final FSDirectory index;

  private static PrefixingQueryParser makeParser(Analyzer analyzer) {
    PrefixingQueryParser ret = new PrefixingQueryParser(Version.LUCENE_31, ALL, analyzer);
    // Caps each prefix expansion at the 1000 top-scoring terms, so a short prefix such as "h"
    // cannot expand into an unbounded number of clauses.
    ret.setMultiTermRewriteMethod(new MultiTermQuery.TopTermsScoringBooleanQueryRewrite(1000));
    return ret;
  }

  public LuceneSearchRepository(File dir, List<SearchDocument> docs) throws IOException {
    this.dir = dir;
    index = NIOFSDirectory.open(dir);
    IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_31, analyzer);
    IndexWriter writer = new IndexWriter(index, conf);
    for (SearchDocument searchDoc : docs) {
      Document doc = toLucene(searchDoc);
      writer.addDocument(doc);
    }
    // Committing and closing before the searcher is created makes the added documents visible to
    // it.
    writer.commit();
    writer.close(true);
    searcher = new IndexSearcher(index);
  }

  /**
   * Opens an index already written to dir, for example by the other constructor; no documents are
   * added.
   */
  public LuceneSearchRepository(File dir) throws IOException {
    this.dir = dir;
    index = NIOFSDirectory.open(dir);
    searcher = new IndexSearcher(index);
  }

  /**
   * Delete a Lucene index directory. Not thread-safe (don't use this on a directory which you have
   * a searcher open on).
   * 
   * Failures to delete files are logged rather than thrown.
   */
  public static void delete(File directory) {
    // listFiles returns null when the path is not a directory or cannot be read, and in that case
    // nothing is deleted.
    File[] children = directory.listFiles();
    if (children == null) {
      LOG.info("Directory not deleted: {}", directory.getPath());
      return;
    }
    // A non-empty directory without segments.gen is left untouched, so a directory that is not an
    // index is not wiped; an empty directory is simply removed.
    if (children.length != 0 && !new File(directory, "segments.gen").exists()) {
      LOG.info("Directory {} does not seem to be a Lucene index (no segments.gen).", directory);
      return;
    }
    // Only direct children are deleted, and the directory itself can be removed only if every
    // child was.
    for (File f : children) {
      if (!f.delete()) {
        LOG.info("File not deleted: {}", f.getPath());
      }
    }
    if (!directory.delete()) {
      LOG.info("Directory not deleted: {}", directory.getPath());
    }
  }

  /**
   * Treat all input as prefix queries.
   */
  private static final class PrefixingQueryParser extends QueryParser {
    public PrefixingQueryParser(Version matchVersion, String f, Analyzer a) {
      super(matchVersion, f, a);
    }

    @Override
    protected Query newTermQuery(Term term) {
      // Every plain term becomes a prefix match, so the query "hdf" matches an indexed token
      // "hdfs"; the capped rewrite method from makeParser applies here too.
      PrefixQuery q = new PrefixQuery(term);
      q.setRewriteMethod(getMultiTermRewriteMethod());
      return q;
    }
  }

  @VisibleForTesting
  static Document toLucene(SearchDocument searchDoc) {
    Document doc = new Document();
    StringBuilder megaField = new StringBuilder();
    for (Map.Entry<String, Object> entry : searchDoc.attributes.entrySet()) {
      // Dots are reserved as the separator for nested keys, and fromLucene would split a dotted
      // key wrongly; such a key fails with IllegalArgumentException.
      Preconditions.checkArgument(!entry.getKey().contains("."));

      // skip "__entity_debug" fields, which is only for debugging.
      if ("__entity_debug".equals(entry.getKey())) {
        continue;
      }
      // cluster id is indexed as a numeric field.
      if ("__cluster_id".equals(entry.getKey())) {
        // Indexed numerically so query can match it with an exact NumericRangeQuery; the continue
        // keeps it out of the catch-all text.
        NumericField clusterIdField = new NumericField("__cluster_id",
            Field.Store.YES, true);
        Object val = entry.getValue();
        clusterIdField.setLongValue((Long) val);
        doc.add(clusterIdField);
        continue;
      }

      addField(doc, megaField, entry.getKey(), entry.getValue());
    }
    // The type is also appended to the catch-all text, so searching for a type name such as "host"
    // matches entities of that type.
    addField(doc, megaField, CATEGORY, searchDoc.type.toString());
    // The field is not stored, so it is only searchable and never comes back on a hit.
    doc.add(new Field(ALL, megaField.toString(), Field.Store.NO, Field.Index.ANALYZED));
    // The document boost raises this document's score across every field, so heavier documents
    // rank higher.
    doc.setBoost(searchDoc.weight);
    return doc;
  }

  /**
   * Recurses through nested maps and prefixes each key with its parent's key. For {service: {name:
   * hdfs1}}, it adds the field "service.name" and appends " service.name hdfs1" to the catch-all
   * text.
   */
  private static void addField(Document doc, StringBuilder megaField, String key, Object value) {
    if (value instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String, Object> mapv = (Map<String, Object>) value;
      for (Map.Entry<String, Object> e : mapv.entrySet()) {
        Preconditions.checkArgument(!e.getKey().contains("."));
        addField(doc, megaField, key + "." + e.getKey(), e.getValue());
      }
    } else {
      // Lucene has no null fields, so we store "null" explicitly.
      String strValue = value == null ? "null" : value.toString();
      Field f = new Field(key, strValue, Field.Store.YES, Field.Index.ANALYZED);
      // A match on the display attribute counts double.
      if (key.equals("display")) {
        f.setBoost(2.0f);
      }
      doc.add(f);
      megaField.append(" ");
      megaField.append(key);
      megaField.append(" ");
      megaField.append(value);
    }
  }

  private synchronized Query parse(String queryString) throws ParseException {
    return parser.parse(queryString);
  }

  @Override
  public List<SearchDocument> query(String queryString, int limit) throws QueryExecutionException {
    return query(queryString, null, limit);
  }

  @Override
  public List<SearchDocument> query(String queryString, List<Long> clusterIds, int limit)
      throws QueryExecutionException {
    // top level query consists of base query which is given, and if there are
    // any specified clusters, we'll add a MUST clause to require that the entity
    // is in one of those specified clusters.

    BooleanQuery topLevelQuery = new BooleanQuery();
    // A null list means no cluster restriction. Otherwise the SHOULD clauses form an any-of group
    // that is itself required, so a hit's __cluster_id must equal at least one listed id.
    if (clusterIds != null) {
      BooleanQuery anyClusterMatch = new BooleanQuery();
      for (Long clusterId : clusterIds) {
        Query q = NumericRangeQuery.newLongRange(
            "__cluster_id", clusterId, clusterId, true, true);
        BooleanClause clause = new BooleanClause(q, BooleanClause.Occur.SHOULD);
        anyClusterMatch.add(clause);
      }
      topLevelQuery.add(anyClusterMatch, BooleanClause.Occur.MUST);
    }

    Query query;
    try {
      // Trimming first lets a blank query return an empty list without reaching the parser.
      queryString = queryString.trim();
      if (queryString.isEmpty()) {
        return Collections.emptyList();
      }
      query = parse(queryString);
    } catch (ParseException e) {
      // Special characters become spaces, so "foo(" is retried as "foo". If the retry also fails,
      // the error is rethrown as QueryExecutionException.
      String queryString2 = LUCENE_SPECIAL_CHARACTERS.matcher(queryString).replaceAll(" ").trim();
      LOG.debug("Failed to parse: {}, trying {}", new Object[] { queryString, queryString2 }, e);
      try {
        query = parse(queryString2);
      } catch (ParseException e2) {
        // OK, we give up.
        LOG.error("Failed to parse: {} and {}", new Object[] { queryString, queryString2 }, e2);
        throw new SearchRepository.QueryExecutionException(e2.getMessage(), e2);
      }
    } catch (Exception e) {
      // Any other failure, such as a NullPointerException from a null query string, is wrapped the
      // same way.
      LOG.error("Failed to parse (unexpected): {}", queryString, e);
      throw new SearchRepository.QueryExecutionException(e.getMessage(), e);
    }

    // Here is where we combine them.
    topLevelQuery.add(query, BooleanClause.Occur.MUST);

    TopDocs results = null;
    try {
      // This check comes after parsing, so an unparsable query still throws even when limit is
      // zero.
      if (limit == 0) {
        return Collections.emptyList();
      }
      results = searcher.search(topLevelQuery, limit);
    } catch (IOException e) {
      LOG.error("Failed to search: {}", queryString, e);
      throw new SearchRepository.QueryExecutionException(e.getMessage(), e);
    }
    List<SearchDocument> docs = Lists.newArrayListWithExpectedSize(results.scoreDocs.length);

    for (ScoreDoc scoreDoc : results.scoreDocs) {
      Document doc = null;
      try {
        // A hit whose stored document cannot be loaded is logged and skipped, so the result may be
        // shorter than the number of hits.
        doc = searcher.doc(scoreDoc.doc);
      } catch (CorruptIndexException e) {
        LOG.error("Doc id: {}", scoreDoc.doc, e);
        continue;
      } catch (IOException e) {
        LOG.error("Doc id: {}", scoreDoc.doc, e);
        continue;
      }
      docs.add(fromLucene(doc, scoreDoc.score));
    }

    return docs;
  }

  /**
   * Turn a Lucene document into a SearchDocument.
   */
  @VisibleForTesting
  static SearchDocument fromLucene(Document doc, float score) {
    SearchDocument ret = new SearchDocument();
    // The type comes from the stored category field written by toLucene.
    ret.type = SearchEntityType.valueOf(doc.get(CATEGORY));
    ret.score = score;
    for (Fieldable f : doc.getFields()) {
      String name = f.name();
      if (CATEGORY.equals(name) || ALL.equals(name)) {
        continue;
      }
      // Dotted names are rebuilt into nested maps. "service.name" creates or reuses a map under
      // "service" and puts "name" into it, with the value taken from doc.get.
      String[] parts = name.split("\\.");
      Preconditions.checkState(parts.length > 0);
      Map<String, Object> cur = ret.attributes;
      for (int i = 0; i < parts.length - 1; i++) {
        if (!cur.containsKey(parts[i])) {
          Map<String, Object> next = Maps.newHashMap();
          cur.put(parts[i], next);
          cur = next;
        } else {
          @SuppressWarnings("unchecked")
          Map<String, Object> next = (Map<String, Object>) cur.get(parts[i]);
          cur = next;
        }
      }
      cur.put(parts[parts.length - 1], doc.get(name));

    }
    return ret;
  }

  /**
   * Closes the searcher before the directory it reads from. A failed searcher close is only
   * logged, and the directory is still closed.
   */
  public void close() {
    try {
      searcher.close();
    } catch (IOException e) {
      LOG.warn("Failed to close {}", searcher, e);
    }
    index.close();
  }

  public File getDirectory() {
    return dir;
  }
}
