/*
 * Tests FileSearchModel's canned queries and its two ways of building QueryTerms. Canned queries
 * are looked up by QueryId name for a mocked service and the nameservice ns1. Their search URL,
 * label and JSON term specs are compared as exact strings. The JSON and path helpers are checked
 * by walking the returned terms.
 */
package com.wellerix.server.web.headlamp.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.model.DbService;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.headlamp.api.QueryTerm;
import com.wellerix.headlamp.api.QueryTerms;

import org.junit.Test;
import org.mockito.Mockito;

public class FileSearchModelTest extends LicenseBaseTest {
  /**
   * Expected canned spec for low replication: two mandatory, editable range terms of one search
   * type, an upper end of 3 with endInclusive 0 and a lower end of 1 with startInclusive 1.
   */
  private static final String UNDER_REPLICATED_SPECS_JSON =
      "{\"specs\":[" +
      "{\"term\":{\"fileSearchType\":11,\"endOfRange\":3,\"endInclusive\":0},\"mandatory\":true,\"readonly\":false}," +
      "{\"term\":{\"fileSearchType\":11,\"startOfRange\":1,\"startInclusive\":1},\"mandatory\":true,\"readonly\":false}" +
      "]}";
  /**
   * The same two ranges as bare terms without the mandatory and readonly wrapper; this is the
   * input for getQueryTermsFromJSON, and here the upper bound leaves out endInclusive.
   */
  private static final String UNDER_REPLICATED_TERMS_JSON =
      "{\"terms\":[" +
      "{\"fileSearchType\":11,\"endOfRange\":3}," +
      "{\"fileSearchType\":11,\"startOfRange\":1,\"startInclusive\":1}" +
      "]}";
  /**
   * The basic query is a single optional term with empty query text.
   */
  private static final String BASIC_SPECS_JSON =
      "{\"specs\":[{\"term\":{\"fileSearchType\":0,\"queryText\":\"\"},\"mandatory\":false,\"readonly\":false}]}";

  @Test
  public void testUnderReplicatedFiles() {
    DbService service = Mockito.mock(DbService.class);
    String nameservice = "ns1";
    // The empty last argument is passed for both canned queries.
    CannedQuery query = FileSearchModel.getCannedQuery(
        service, nameservice, FileSearchModel.QueryId.UNDER_REPLICATED_FILES.name(), "");
    assertEquals("/cmf/services/0/nameservices/ns1/hdfs/search",
        query.getSearchUrl());
    assertEquals("Files With Low Replication", query.getLabel());
    String actual = query.getQueryTermsJson();
    // The whole JSON string is compared, so key order and spacing in the generated specs must
    // match exactly.
    assertEquals(UNDER_REPLICATED_SPECS_JSON, actual);
  }

  @Test
  public void testGetQueryTermsForBasicNameSearch() {
    DbService service = Mockito.mock(DbService.class);
    String nameservice = "ns1";
    CannedQuery cannedQuery = FileSearchModel.getCannedQuery(
        service, nameservice, FileSearchModel.QueryId.BASIC.name(), "");
    assertEquals(BASIC_SPECS_JSON, cannedQuery.getQueryTermsJson());
    assertEquals("/cmf/services/0/nameservices/ns1/hdfs/search",
        cannedQuery.getSearchUrl());
  }

  @Test
  public void testGetQueryTermsFromJSON() throws Exception {
    String json = UNDER_REPLICATED_TERMS_JSON;
    String path = "/foo";
    boolean isPrefix = true;
    QueryTerms queryTerms = FileSearchModel.getQueryTermsFromJSON(
        json, path, isPrefix);
    // Only REPLICATION and PARENT terms are inspected; terms of any other type pass through the
    // loop unchecked.
    for (QueryTerm term : queryTerms.getTerms()) {
      if (term.getFileSearchType().equals(FileSearchType.REPLICATION)) {
        // Each replication term sets only one of its two bounds, so either bound matching is
        // accepted.
        assertTrue((term.getStartOfRange() == 1) ||
                   (term.getEndOfRange() == 3));
      } else if (term.getFileSearchType().equals(FileSearchType.PARENT)){
        // A PARENT term must carry the path and prefix flag given to the method.
        assertEquals(path, term.getQueryText());
        assertEquals(isPrefix, term.isIsPrefix());
      }
    }
  }

  @Test
  public void testGetQueryTermsFromPath() throws Exception {
    String path = "/foo";
    boolean isPrefix = true;
    QueryTerms queryTerms = FileSearchModel.getQueryTermsFromPath(
        path, isPrefix);
    // Every returned term should carry the given path and prefix flag.
    for (QueryTerm term : queryTerms.getTerms()) {
      assertEquals(path, term.getQueryText());
      assertEquals(isPrefix, term.isIsPrefix());
    }
  }
}
