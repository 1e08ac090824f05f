/*
 * Spring MVC controller serving two search endpoints. search/json answers autocomplete requests
 * for host, role or service names by prefix, reading through a CmfEntityManager that is closed on
 * every path. It reports bad input in the response message instead of failing the request. search2
 * queries a SearchRepository chosen by locale, restricts users without global ROLE_USER authority
 * to cluster ids, groups the hits by entity type and turns each hit into a label, link and
 * category.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.Environment;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.web.cmf.search.SearchDocument;
import com.wellerix.server.web.cmf.search.SearchEntityType;
import com.wellerix.server.web.cmf.search.SearchRepository;
import com.wellerix.server.web.cmf.search.components.SearchRepositoryManager;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller that handles top level search requests.
 */
@Controller
@RequestMapping("/*")
public class SearchController extends BaseCmonController {

  /**
   * These are the accepted values of the autocomplete type parameter; they are compared with
   * exact, case-sensitive equals.
   */
  public static final String HOSTNAME_TYPE = "hostName";
  public static final String ROLEINSTANCE_TYPE = "roleInstance";
  public static final String SERVICE_TYPE = "service";

  @Autowired
  private SearchRepositoryManager searchRepositoryManager;
  @Autowired
  private ScmParamTrackerStore scmParamTrackerStore;

  /**
   * Runs the base initialization first. Any exception while reading or converting the stored
   * locale setting makes the controller fall back to English.
   */
  @Override
  public void initialize(EntityManagerFactory emf,
      ServiceDataProvider sdp,
      ClientProtocol cp) {
    super.initialize(emf, sdp, cp);

    Locale defaultLocale = null;
    String stringLocale = null;
    try {
      stringLocale = scmParamTrackerStore.get(ScmParams.LOCALE);
      SupportedLocale supportedLocale =
          SupportedLocale.fromString(stringLocale);
      defaultLocale = supportedLocale.getLocale();
    } catch (Exception e) {
      LOG.info("Failed to use server locale: {}", stringLocale, e);
      defaultLocale = Locale.ENGLISH;
    }

    if (searchRepositoryManager != null) {
      // The returned repository is discarded, so the call is made only for its effect on the
      // manager for that locale. It is skipped when no manager was injected.
      searchRepositoryManager.getRepository(defaultLocale);
    }
  }

  /**
   * Endpoint for serving auto-complete queries. Expected parameters are:
   * type, such as "hostName"
   * prefix, such as "cm-"
   * num, such as "30" (return at most 30 autocomplete suggestions)
   *
   * This also includes a message response, that ideally says: "success".
   */
  @RequestMapping(value = "search/json")
  @ResponseBody
  public AutoCompleteResponse searchAutoComplete(
      @RequestParam(value = "type", required = false) String type,
      @RequestParam(value = "prefix", required = false) String prefix,
      @RequestParam(value = "num", required = false) String num) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    AutoCompleteResponse acr = null;
    int numSuggestions = 0;

    try {
      cmfEM.beginForRollbackAndReadonly();
      // Validation runs inside the try, so its IllegalArgumentException becomes an error response
      // and the entity manager is still closed.
      validateParams(type, prefix, num);
      // This second parse cannot fail, because validateParams already proved that num is an int of
      // at least 1.
      numSuggestions = Integer.parseInt(num);

      // Validation guarantees that type is not blank, so these equals calls never see null. For
      // example, type=hostName, prefix=cm- and num=30 ask for up to 30 host names starting with
      // cm-.
      if (type.equals(HOSTNAME_TYPE)) {
        List<String> matches = Lists.newArrayList();

        for (DbHost host : cmfEM.prefixSearchHosts(prefix, numSuggestions)) {
          matches.add(host.getName());
        }

        acr = new AutoCompleteResponse<String>(type, matches, "success");

      } else if (type.equals(ROLEINSTANCE_TYPE)) {
        List<String> matches = Lists.newArrayList();

        for (DbRole role : cmfEM.prefixSearchRoles(prefix, numSuggestions)) {
          matches.add(role.getName());
        }

        acr = new AutoCompleteResponse<String>(type, matches, "success");

      } else if (type.equals(SERVICE_TYPE)) {
        List<ApiService> matches = Lists.newArrayList();

        for (DbService service : cmfEM.prefixSearchServices(
            prefix, numSuggestions)) {
          ApiService newService = new ApiService();
          newService.setName(service.getName());
          newService.setDisplayName(service.getDisplayName());
          // A service without a cluster is returned with no cluster reference instead of failing.
          if (service.getCluster() != null) {
            newService.setClusterRef(new ApiClusterRef(
                service.getCluster().getName(), service.getCluster()
                    .getDisplayName()));
          }
          matches.add(newService);
        }

        acr = new AutoCompleteResponse<ApiService>(type, matches, "success");

      } else {
        throw new IllegalArgumentException("Error: type not supported");
      }

    } catch (IllegalArgumentException e) {
      // Every IllegalArgumentException, whether from validation or from an unknown type, becomes a
      // response with no suggestions and the exception text as its message. Other exceptions
      // propagate once the finally block has closed the entity manager.
      acr = new AutoCompleteResponse<String>(type, ImmutableList.<String> of(), e.getMessage());

    } finally {
      cmfEM.close();
    }

    return acr;
  }

  /**
   * Checks type, prefix and num in that order and throws on the first problem; blank means null,
   * empty or whitespace only. num must parse as an int of at least 1, so "0" and "-3" are
   * rejected. "99999999999" is rejected as well, because it overflows int and fails parsing.
   */
  private void validateParams(String type, String prefix, String num) {
    if (StringUtils.isBlank(type)) {
      throw new IllegalArgumentException(
          "Error: Must provide parameter 'type'"
              + "to autcomplete on (e.g.'hostname')");
    }

    if (StringUtils.isBlank(prefix)) {
      throw new IllegalArgumentException(
          "Error: Must provide parameter'prefix' "
              + "with at least one letter to autcomplete on");
    }

    if (StringUtils.isBlank(num)) {
      throw new IllegalArgumentException(
          "Error: Must provide parameter 'num' "
              + "with the number of desired suggestions");
    } else {
      try {
        int numInt = Integer.parseInt(num);
        if (numInt < 1) {
          throw new IllegalArgumentException("Error: 'num' must be an "
              + "integer greather than 1");
        }
      } catch (NumberFormatException nfe) {
        throw new IllegalArgumentException("Error: Parameter 'num' must be a"
            + "valid integer");
      }
    }
  }

  public static class AutoCompleteResponse <T> {
    private final String type;
    private final List<T> suggestions;
    private final String message;

    public AutoCompleteResponse(String type, List<T> suggestions, String message) {
      this.type = type;
      this.suggestions = suggestions;
      this.message = message;
    }

    public String getType() {
      return type;
    }

    public List<T> getSuggestions() {
      // Callers get a read-only view of the stored list, not a copy of it.
      return Collections.unmodifiableList(suggestions);
    }

    public String getMessage() {
      return message;
    }
  }

  /**
   * Endpoint for serving search.
   * Expects one parameter: query
   */
  @RequestMapping(value = "search2")
  @ResponseBody
  public List<TypeaheadCompletion> search2(
      @RequestParam(value = "query", required = true) String query) throws IOException {
    // The repository is chosen by the request's locale. When it is null, the caller receives a
    // single error-category entry instead of results.
    SearchRepository repo = searchRepositoryManager.getRepository(I18n.getLocale());
    if (repo == null) {
      return ImmutableList.of(new TypeaheadCompletion("Search repo building...", "", "error"));
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    List<SearchDocument> matchingDocs;
    try {
      cmfEM.beginForRollbackAndReadonly();

      int defaultLimit = 16;
      // Users with global ROLE_USER authority query without a cluster filter; everyone else is
      // limited to the ids of the clusters returned by findAllClusters. Both calls pass 16 as the
      // limit.
      if (CurrentUser.hasGlobalAuthority("ROLE_USER")) {
        matchingDocs = repo.query(query, defaultLimit);
      } else {
        List<DbCluster> clusters = cmfEM.findAllClusters();
        List<Long> clusterIds = Lists.newArrayListWithExpectedSize(clusters.size());
        for (DbCluster cluster : clusters) {
          clusterIds.add(cluster.getId());
        }
        matchingDocs = repo.query(query, clusterIds, defaultLimit);
      }
    } catch (SearchRepository.QueryExecutionException e) {
      LOG.info("Failed to do search: {}", query, e);
      // A failed query is also returned as a single error-category entry that carries the
      // exception message.
      return ImmutableList.of(new TypeaheadCompletion("Query failed: " + e.getMessage(), "", "error"));
    } finally {
      cmfEM.close();
    }

    List<TypeaheadCompletion> ret = Lists.newArrayListWithCapacity(matchingDocs.size());
    // The hits are regrouped by entity type before conversion, so the repository's ordering
    // survives only within each type.
    matchingDocs = resort(matchingDocs);

    for (SearchDocument doc : matchingDocs) {
      ret.add(convertToResult(doc));
    }

    return ret;
  }

  /**
   * Groups the documents by type so that documents of the same type appear together.
   * Types are ordered by their first appearance, and documents keep their original
   * order within each type.
   */
  @VisibleForTesting
  static List<SearchDocument> resort(List<SearchDocument> matchingDocs) {
    // LinkedHashMultimap keeps its keys in first-insertion order and each key's values in
    // insertion order. Being a set multimap, it also keeps just one of any documents that are
    // equal. For example, [A:d1, B:d2, A:d3] becomes [d1, d3, d2].
    Multimap<SearchEntityType, SearchDocument> docs = LinkedHashMultimap.create();
    for (SearchDocument d : matchingDocs) {
      docs.put(d.type, d);
    }

    List<SearchDocument> ret = Lists.newArrayList();
    for (Collection<SearchDocument> col : docs.asMap().values()) {
      ret.addAll(col);
    }

    return ret;
  }

  /**
   * One search2 result. Error entries use the category "error" and an empty URL.
   */
  public static class TypeaheadCompletion {
    private final String label;
    private final String url;
    private final String category;

    public TypeaheadCompletion(String label, String url, String category) {
      super();
      this.label = label;
      this.url = url;
      this.category = category;
    }

    public String getLabel() {
      return label;
    }

    public String getUrl() {
      return url;
    }

    public String getCategory() {
      return category;
    }
  }

  private TypeaheadCompletion convertToResult(SearchDocument doc) {
    // The category is the type's string form in lower case; for example, a type that prints as
    // HOST gives host.
    return convertToResult(doc, doc.type.toString().toLowerCase());
  }

  private TypeaheadCompletion convertToResult(SearchDocument doc, String categoryVal) {
    // The display and link attributes must hold Strings, otherwise the cast throws
    // ClassCastException.
    String display = (String)doc.attributes.get("display");
    if (Environment.getDevMode()) {
      // In dev mode the label is prefixed with the score, so a score of 0.8 with display web01
      // gives "0.8 web01".
      display = doc.score + " " + display;
    }

    String link = (String)doc.attributes.get("link");

    return new TypeaheadCompletion(display, link, categoryVal);
  }
}
