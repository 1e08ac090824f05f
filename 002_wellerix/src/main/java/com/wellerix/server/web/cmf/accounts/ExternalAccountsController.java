/*
 * Serves the external accounts page and the JSON list of where one account is used. Both endpoints
 * share one authority check. The connectivity list is built inside a read-only entity manager that
 * is always closed, walking every cluster and then every Navigator Metadata Server role.
 */
package com.wellerix.server.web.cmf.accounts;

import com.wellerix.cmf.externalAccounts.S3GuardParams;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.mgmt.NavMetaServerParams;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.s3.S3ServiceHandler;
import com.wellerix.server.web.cmf.SimplePage;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.wizard.service.ClusterHelper;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * The external accounts page (Administration, one category of accounts at a time; the accounts
 * themselves are read and added through the API) and the connectivity of an account: which
 * clusters' object stores and which Navigator Metadata Servers can use it, and whether they do.
 */
@Controller
public class ExternalAccountsController extends WebController {

  /**
   * A Spring Security expression: any one of the three roles allows access to both endpoints.
   */
  private static final String AUTHORITIES =
      "hasRole('ROLE_ADMIN') or hasRole('AUTH_EXTERNAL_ACCOUNT_CONFIG') or hasRole('AUTH_NAVIGATOR')";

  /**
   * When the category parameter is absent it defaults to AWS; a value that is not a constant of
   * the enum fails conversion before this method runs.
   */
  @RequestMapping(value = "accounts", method = RequestMethod.GET)
  @PreAuthorize(AUTHORITIES)
  public ModelAndView renderAccountsPage(@RequestParam(value = "category", required = false,
      defaultValue = "AWS") DbExternalAccountCategory category) {
    SimplePage page = JSPageController.getSimplePage("cloudera/cmf/accounts/ExternalAccountsPage");
    page.setSelectedAppTab("administration");
    // The page receives the enum's name as a string, for example "AWS".
    page.setParameters(ImmutableMap.<String, Object>of("category", category.name()));
    return JamonModelAndView.of(page.makeRenderer());
  }

  @RequestMapping(value = "accounts/{accountName}/connectivityInfo.json",
      method = RequestMethod.GET)
  @PreAuthorize(AUTHORITIES)
  @ResponseBody
  public List<Map<String, Object>> getConnectivityInfo(@PathVariable String accountName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is only read and then rolled back, so nothing here writes to the database.
      cmfEM.beginForRollbackAndReadonly();
      List<Map<String, Object>> result = Lists.newArrayList();
      // The object store of a cluster is the one its (first) HDFS service reaches.
      for (DbCluster cluster : cmfEM.findAllClusters()) {
        DbService hdfs = ClusterHelper.getFirstHdfsServiceInCluster(cmfEM, cluster);
        // A cluster without HDFS adds no entry to the result.
        if (hdfs == null) {
          continue;
        }
        ObjectStoreConnector connector = DependencyUtils.createDependencyConnectorFromChain(
            hdfs, getServiceHandlerRegistry(), cmfEM, ObjectStoreConnector.CONNECTOR_TYPE);
        // With no object store in the dependency chain, the connector is null, so objectStore,
        // type and account are null and connected ends up false.
        DbService objectStore = connector == null ? null : connector.getService();
        String type = objectStore == null ? null : objectStore.getServiceType();
        DbExternalAccount account = connector == null ? null : connector.getAccount();
        // A null type gives false, because equals on a constant with null is false. So s3Guard
        // needs both an S3 object store and a CDH version in the supported set.
        boolean s3Guard = S3ServiceHandler.SERVICE_TYPE.equals(type)
            && S3GuardParams.SUPPORTED_CDH.contains(cluster.getCdhVersion());
        // The account is matched by name; a cluster whose store uses a different account is still
        // listed, with connected false.
        result.add(ConnectivityInfo.forCluster(cluster, hdfs, objectStore, type,
            account != null && accountName.equals(account.getName()), s3Guard));
      }
      // Every Navigator Metadata Server role is listed, whether or not it uses this account.
      for (DbRole role : cmfEM.findRolesByType(MgmtServiceHandler.SERVICE_TYPE,
          MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name())) {
        // A missing telemetry bucket is sent as an empty string, and Objects.equal compares the
        // account names without failing on null.
        result.add(ConnectivityInfo.forNavigator(role,
            Strings.nullToEmpty(NavMetaServerParams.NAV_TELEMETRY_BUCKET_NAME.extract(role)),
            Objects.equal(accountName,
                NavMetaServerParams.EXTRACTION_EXTERNAL_ACCOUNT.extract(role)),
            Objects.equal(accountName,
                NavMetaServerParams.TELEMETRY_EXTERNAL_ACCOUNT.extract(role))));
      }
      // Cluster entries come first, then the Navigator entries, in the order the queries return
      // them.
      return result;
    } catch (ParamParseException e) {
      // Only configuration parse failures are wrapped with the account name; other runtime
      // exceptions pass through unchanged.
      throw new IllegalStateException("Cannot read the configuration of " + accountName, e);
    } finally {
      // Runs on return and on every exception, so the entity manager never stays open.
      cmfEM.close();
    }
  }
}
