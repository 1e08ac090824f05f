/*
 * Serves the HDFS disk-usage report page and its JSON and file-search endpoints for one service.
 * Each endpoint has a route with a nameservice segment and a shorter route that forwards with a
 * null nameservice. Each request ends in one of three full handlers, which open an entity manager
 * with beginForRollbackAndReadonly, validate the service id, require ROLE_ADMIN or AUTH_BDR_ADMIN,
 * and close the manager in a finally block. The report page turns a canned query from
 * FileSearchModel into an HdfsReportsPage. pathInfo and search build query terms and hand them to
 * fileSearch, which sends one FileSearchRequest through a Headlamp client and applies the offset
 * locally.
 */
package com.wellerix.server.web.headlamp.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.headlamp.api.FileSearchRequest;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.QueryTerm;
import com.wellerix.headlamp.api.QueryTerms;
import com.wellerix.reports.HeadlampServerUnavailableException;
import com.wellerix.reports.ReportFormat;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.reports.diskUsage.HdfsReportsPage;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.headlamp.HeadlampController;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.thrift.TException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping({"/*"})
public class BrowseController extends HeadlampController
{
  private static final String WITH_NS_PREFIX = "services/{serviceId}/nameservices/{nameservice}/hdfs/";
  private static final String WITHOUT_NS_PREFIX = "services/{serviceId}/hdfs/";

  @RequestMapping({"services/{serviceId}/nameservices/{nameservice}/hdfs/report"})
  public ModelAndView hdfsReportPage(@PathVariable("serviceId") long serviceId, @PathVariable("nameservice") String nameservice, @RequestParam(value="searchType", required=false) String searchType, @RequestParam(value="value", required=false, defaultValue="") String value)
    throws Exception
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try
    {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "ROLE_ADMIN", "AUTH_BDR_ADMIN");
      // Only the shorter route passes null here, so the nameservice is filled in from
      // getFirstNameserviceOrNull before the page is built.
      if (nameservice == null) {
        nameservice = getFirstNameserviceOrNull(service);
      }
      return reportPageInternal(service, nameservice, searchType, value);
    }
    finally
    {
      // Closing in finally releases the entity manager even when validation, the permission check
      // or page building throws.
      cmfEM.close();
    }
  }

  // Route without a nameservice segment; passing null makes the full handler fill the nameservice
  // in from the service.
  @RequestMapping({"services/{serviceId}/hdfs/report"})
  public ModelAndView hdfsReportPage(@PathVariable("serviceId") long serviceId, @RequestParam(value="searchType", required=false) String searchType, @RequestParam(value="value", required=false, defaultValue="") String value)
    throws Exception
  {
    return hdfsReportPage(serviceId, null, searchType, value);
  }

  // Copies the canned query chosen by searchType and value onto the page, then passes makeRenderer
  // the quota bulkSet URL and the watched-directory add, remove and list URLs, all built for the
  // same service and nameservice.
  private ModelAndView reportPageInternal(DbService service, String nameservice, String searchType, String value) throws TException, IOException, HeadlampOperationException
  {
    HdfsReportsPage page = new HdfsReportsPage();

    CannedQuery query = FileSearchModel.getCannedQuery(service, nameservice, searchType, value);

    page.setMetadatas(FileSearchModel.FILE_SEARCH_METADATAS);
    page.setQueryTermsJson(query.getQueryTermsJson());
    page.setSearchUrl(query.getSearchUrl());
    page.setSearchType(query.getId());
    page.setSortBy(query.getSortBy());
    page.setSortReverse(query.getSortReverse());
    page.setFilterable(query.getFilterable());
    page.setSearchOnLoad(query.getSearchOnLoad());

    // searchType is compared against enum constant names, so showParent is true for exactly these
    // six queries. A null or unknown searchType gives false, because equals is called on the
    // constant's name and never on searchType.
    boolean showParent = (FileSearchModel.QueryId.LARGE_FILES.name().equals(searchType)) || (FileSearchModel.QueryId.LARGEST_NON_RECENT_FILES.name().equals(searchType)) || (FileSearchModel.QueryId.OWNED_BY_USER.name().equals(searchType)) || (FileSearchModel.QueryId.OWNED_BY_GROUP.name().equals(searchType)) || (FileSearchModel.QueryId.UNDER_REPLICATED_FILES.name().equals(searchType)) || (FileSearchModel.QueryId.ADVANCED.name().equals(searchType));

    page.setShowParent(showParent);

    String setQuotaUrl = CmfPath.Quota.buildGetUrl(service, nameservice, "bulkSet", null);
    String addWatchedDirsUrl = CmfPath.WatchedDir.buildGetUrl(service, nameservice, "add", null);
    String removeWatchedDirsUrl = CmfPath.WatchedDir.buildGetUrl(service, nameservice, "remove", null);
    String listWatchedDirsUrl = CmfPath.WatchedDir.buildGetUrl(service, nameservice, "list", null);
    return JamonModelAndView.of(page.makeRenderer(service.getCluster(), service, nameservice, setQuotaUrl, addWatchedDirsUrl, removeWatchedDirsUrl, listWatchedDirsUrl));
  }

  // Looks up a single path by running fileSearch with no sort field, limit 1 and offset 0, and
  // returns the result list as JSON wrapped with "OK".
  @RequestMapping({"services/{serviceId}/nameservices/{nameservice}/hdfs/pathInfo"})
  @ResponseBody
  public JsonResponse<String> pathInfo(@PathVariable("serviceId") long serviceId, @PathVariable("nameservice") String nameservice, @RequestParam(value="path", required=false, defaultValue="/") String path)
    throws TException
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try
    {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "ROLE_ADMIN", "AUTH_BDR_ADMIN");
      if (nameservice == null) {
        nameservice = getFirstNameserviceOrNull(service);
      }
      QueryTerms terms = new QueryTerms();
      // On this route a missing path defaults to "/"; the shorter route declares path as required.
      terms.addToTerms(FileSearchModel.getQueryTermsFromExactPath(path));

      List<FileSearchResult> searchResults = fileSearch(service, nameservice, terms.getTerms(), null, false, 1, 0);

      return new JsonResponse<>("OK", getSearchResultsAsJSON(searchResults));
    }
    catch (HeadlampServerUnavailableException e)
    {
      // An unavailable Headlamp server becomes an error JsonResponse rather than a thrown
      // exception, and is not logged.
      return new JsonResponse<>(e);
    } catch (RuntimeException e) {
      // Other runtime failures are logged and likewise returned as JSON; TException is not caught
      // and propagates to the caller.
      LOG.error("error", e);
      return new JsonResponse<>(e);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping({"services/{serviceId}/hdfs/pathInfo"})
  @ResponseBody
  public JsonResponse<String> pathInfo(@PathVariable("serviceId") long serviceId, @RequestParam("path") String path) throws TException, IOException, HeadlampOperationException
  {
    return pathInfo(serviceId, null, path);
  }

  // Parses the JSON query terms together with path, then writes the results straight to the
  // servlet response in the requested format. Unlike the other handlers, a null nameservice is
  // passed on unchanged.
  @RequestMapping({"services/{serviceId}/nameservices/{nameservice}/hdfs/search"})
  public void searchQuery(@PathVariable("serviceId") long serviceId, @PathVariable("nameservice") String nameservice, @RequestParam(value="path", required=false, defaultValue="/") String path, @RequestParam(value="json", required=true) String jsonQuoryTerms, @RequestParam(value="sortBy", required=false, defaultValue="name") String sortBy, @RequestParam(value="sortReverse", required=false, defaultValue="false") boolean sortReverse, @RequestParam(value="limit", required=false, defaultValue="1000") int limit, @RequestParam(value="offset", required=false, defaultValue="0") int offset, @RequestParam(value="format", required=true, defaultValue="DEFAULT") ReportFormat format, HttpServletResponse response)
    throws TException, IOException
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try
    {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "ROLE_ADMIN", "AUTH_BDR_ADMIN");
      QueryTerms terms = FileSearchModel.getQueryTermsFromJSON(jsonQuoryTerms, path, true);
      generateAndWriteSearchQueryTerms(service, nameservice, terms, sortBy, sortReverse, limit, offset, format, response);
    }
    finally
    {
      cmfEM.close();
    }
  }

  // Route without a nameservice segment; forwards every parameter with a null nameservice.
  @RequestMapping({"services/{serviceId}/hdfs/search"})
  public void searchQuery(@PathVariable("serviceId") long serviceId, @RequestParam(value="path", required=false, defaultValue="/") String path, @RequestParam(value="json", required=true) String jsonQuoryTerms, @RequestParam(value="sortBy", required=false, defaultValue="name") String sortBy, @RequestParam(value="sortReverse", required=false, defaultValue="false") boolean sortReverse, @RequestParam(value="limit", required=false, defaultValue="1000") int limit, @RequestParam(value="offset", required=false, defaultValue="0") int offset, @RequestParam(value="format", required=true, defaultValue="DEFAULT") ReportFormat format, HttpServletResponse response)
    throws TException, IOException
  {
    searchQuery(serviceId, null, path, jsonQuoryTerms, sortBy, sortReverse, limit, offset, format, response);
  }

  // A Headlamp server outage becomes an empty list, so the writer is still called with the
  // filename hdfs-disk-usage-report, the chosen format and no rows. TException and IOException
  // from the search or the write still propagate.
  private void generateAndWriteSearchQueryTerms(DbService service, String nameservice, QueryTerms terms, String sortBy, boolean sortReverse, int limit, int offset, ReportFormat format, HttpServletResponse response)
    throws TException, IOException
  {
    String filename = "hdfs-disk-usage-report";
    List<FileSearchResult> searchResults;
    try {
      searchResults = fileSearch(service, nameservice, terms.getTerms(), sortBy, sortReverse, limit, offset);
    }
    catch (HeadlampServerUnavailableException e)
    {
      searchResults = ImmutableList.of();
    }
    writeSearchResultToHttpResponse(searchResults, format, filename, response);
  }

  // Builds one FileSearchRequest keyed by the service's name and the nameservice, sends it with
  // fileSearch2 on the client from createHeadlampClient, and cuts the requested page out of the
  // returned list in memory.
  private List<FileSearchResult> fileSearch(DbService service, String nameservice, List<QueryTerm> queryTerms, String sortBy, boolean sortReverse, int limit, int offset)
    throws TException
  {
    HeadlampService.Iface client = createHeadlampClient();
    FileSearchRequest request = new FileSearchRequest();
    request.setHdfsName(service.getName());
    request.setNameservice(nameservice);
    request.setQueryTermList(queryTerms);
    request.setSortBy(sortBy);
    request.setSortReverse(sortReverse);

    // The server has no offset, so fetch limit + offset rows and skip the first ones here.
    if (limit == -1) {
      // A limit of -1 means no limit, so the field is unset; the offset is still applied to the
      // full list below.
      request.unsetLimit();
    } else {
      // Example: limit 1000 with offset 200 asks the server for 1200 rows. If all 1200 come back,
      // the sub-list keeps rows 200 to 1199, which is 1000 rows.
      request.setLimit(limit + offset);
    }
    List<FileSearchResult> fullResult = client.fileSearch2(request).getSearchResults();
    // A page that starts past the end is empty: 150 rows with offset 200 return an empty list.
    // Exactly offset rows also end up empty, through the subList below.
    if (fullResult.size() < offset) {
      return ImmutableList.of();
    }
    if (offset == 0) {
      return fullResult;
    }
    // subList returns a view backed by fullResult, not a separate list.
    return fullResult.subList(offset, fullResult.size());
  }
}
