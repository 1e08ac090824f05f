/*
 * Tests SearchController's autocomplete and its static resort method. Before each test a new
 * controller is initialized with the emf, sdp and cp fields from BaseTest. testAutoComplete
 * creates a service, hosts and roles through CLI strings, then checks rejected inputs, prefix
 * matches and the result limit. testResort checks that documents are regrouped by entity type
 * while keeping their input order within each type.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.search.SearchDocument;
import com.wellerix.server.web.cmf.search.SearchEntityType;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SearchControllerTest extends BaseTest {
  private SearchController searchController;

  public SearchControllerTest() {
  }

  @Before
  public void setupTest() {
    // A new controller is made for each test, so no controller state carries over between tests.
    searchController = new SearchController();
    searchController.initialize(emf, sdp, cp);
  }

  @Test
  public void testAutoComplete() {
    // Create some entities.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createServiceString("hdfs1", "HDFS"),
        TestUtils.createHostString("host1", "host1", "127.0.0.1"),
        TestUtils.createHostString("host2", "host2", "127.0.0.2"),
        TestUtils.createHostString("host3", "host3", "127.0.0.3"),
        TestUtils.createHostString("host4", "host4", "127.0.0.4"),
        TestUtils.createRoleString(
            "hdfs1-namenode1", "hdfs1", "host1", HdfsServiceHandler.RoleNames.NAMENODE.name()),
        TestUtils.createRoleString("hdfs1-secondarynamenode2",
            "hdfs1", "host2", HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name()),
        TestUtils.createRoleString("hdfs1-datanode3", "hdfs1", "host3",
            HdfsServiceHandler.RoleNames.DATANODE.name())));

    try {
      // Basic checks, invalid type, missing values, etc...
      SearchController.AutoCompleteResponse acr =
          searchController.searchAutoComplete("invalidtype", "hd", "2");
      assertFalse(acr.getMessage().equals("success"));
      acr = searchController.searchAutoComplete(null, "hdf", "2");
      assertFalse(acr.getMessage().equals("success"));
      acr = searchController.searchAutoComplete("roleInstance", null, "2");
      assertFalse(acr.getMessage().equals("success"));
      acr = searchController.searchAutoComplete("roleInstance", "h", null);
      assertFalse(acr.getMessage().equals("success"));
      acr = searchController.searchAutoComplete("roleInstance", "h", "z");
      assertFalse(acr.getMessage().equals("success"));

      // Only "hdfs1-datanode3" starts with "hdfs1-d", so a limit of 10 still yields one
      // suggestion.
      acr = searchController.searchAutoComplete("roleInstance", "hdfs1-d", "10");
      assertEquals(acr.getMessage(), "success");
      assertEquals(1, acr.getSuggestions().size());
      assertEquals(acr.getSuggestions().get(0), "hdfs1-datanode3");

      // All four hosts match "host", but the limit of 2 keeps only two, and the assertions require
      // host1 and host2 in that order.
      acr = searchController.searchAutoComplete("hostName", "host", "2");
      assertEquals(acr.getMessage(), "success");
      assertEquals(2, acr.getSuggestions().size());
      assertEquals(acr.getSuggestions().get(0), "host1");
      assertEquals(acr.getSuggestions().get(1), "host2");

      // With no match the suggestion list is empty rather than null; the message is not checked
      // here.
      acr = searchController.searchAutoComplete("hostName", "zzzzzzz", "10");
      assertEquals(0, acr.getSuggestions().size());

    } catch (IOException e) {
      // An IOException is only printed, so it does not fail the test.
      e.printStackTrace();
    }
  }

  /**
   * Only type and score are set, which is all resort needs in this test.
   */
  SearchDocument makeSearchDocument(SearchEntityType type, long score) {
    SearchDocument r = new SearchDocument();
    r.type = type;
    r.score = (float)score;
    return r;
  }

  @Test
  public void testResort() {
    // Scores 1 to 7 are spread over the types so that a correct result lists them in score order.
    // The CHART documents (1 to 4) come first, then COMMAND (5), then CONFIG (6, 7). For example,
    // CHART 3 at input index 3 must end up at index 2.
    List<SearchDocument> in = Lists.newArrayList(
        makeSearchDocument(SearchEntityType.CHART, 1),
        makeSearchDocument(SearchEntityType.CHART, 2),
        makeSearchDocument(SearchEntityType.COMMAND, 5),
        makeSearchDocument(SearchEntityType.CHART, 3),
        makeSearchDocument(SearchEntityType.CONFIG, 6),
        makeSearchDocument(SearchEntityType.CONFIG, 7),
        makeSearchDocument(SearchEntityType.CHART, 4)
    );

    List<SearchDocument> out = SearchController.resort(in);

    assertEquals(in.size(), out.size());
    for (int i = 0; i < out.size(); i++) {
      // Each output index must equal score minus 1; the float scores are exact small integers, so
      // the int cast gives exact values.
      assertEquals(i, (int) (out.get(i).score - 1));
    }
  }
}
