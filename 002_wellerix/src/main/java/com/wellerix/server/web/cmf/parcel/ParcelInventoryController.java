/*
 * Serves the parcel pages and JSON endpoints of the web UI. The HTML views cover distribution
 * status, status, usage and the repository modal, and the JSON endpoints return parcel details, a
 * host overview, per-cluster product/version states and repository settings metadata. Each handler
 * that reads the database opens its own CmfEntityManager, begins a read-only rollback transaction
 * and closes the manager in a finally block, so no manager outlives a request. Most cluster-scoped
 * handlers resolve the cluster by name or id and check AUTH_PARCEL_OPERATOR on it before reading
 * parcel state. A parcelsJson list is decoded into ProductVersion pairs, and an empty list stands
 * for the cluster's activated releases.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.ParcelDetail;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.ButtonMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = {"/*"})
public class ParcelInventoryController extends WebController {
  // Autowired parcel manager, used by getParcelDetails and getHostOverview to read a cluster's
  // parcel status; getDetails instead obtains its manager through getParcelManager().
  @Autowired
  private ParcelManager parcelManager;
  
  // Used only by parcelsRepoMetadata to add the SCM-level settings to the config response.
  @Autowired
  private GenericConfigHelper genericConfigHelper;
  
  // Renders the distribution-status page for one cluster. Only when both product and version are
  // present are they serialized as a one-element JSON list; for example, product P with version
  // 1.0 becomes a list holding one ProductVersion. If either is missing, no parcel list is set on
  // the page.
  @RequestMapping(value = { "parcel/distributionStatus" }, method = { RequestMethod.GET })
  public ModelAndView getDistributionStatus(@RequestParam(value = "clusterName", required = false) String clusterName, @RequestParam(value = "clusterId", required = false) Long clusterId, @RequestParam(value = "product", required = false) String product, @RequestParam(value = "version", required = false) String version) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Read-only transaction; the finally block closes the manager whether rendering returns or
      // throws.
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterName, clusterId);
      
      ParcelDistributionStatus page = new ParcelDistributionStatus();
      
      if ((product != null) && (version != null))
      {

        List<ProductVersion> pvs = ImmutableList.of(new ProductVersion(product, version));
        
        page.setParcelsJson(JsonUtil.valueAsString(pvs));
      }
      
      page.setBreadcrumbs(ImmutableList.of(new Link(cluster.getDisplayName(), 
              CmfPath.to(CmfPath.Type.DEFAULT, cluster))));
      return JamonModelAndView.of(page.makeRenderer(cluster));
    } finally {
      cmfEM.close();
    }
  }
  
  // Writes a JSON array of parcel details for the requested product/version pairs. If the cluster
  // does not resolve, the result is an empty array rather than an error.
  @RequestMapping(value = { "parcel/parcelDetails.json" }, method = { RequestMethod.GET })
  public void getParcelDetails(@RequestParam(value = "clusterName", required = false) String clusterName, @RequestParam(value = "clusterId", required = false) Long clusterId, @RequestParam(value = "parcelsJson", required = true) String parcelsJson, HttpServletResponse response)
          throws IOException, ParcelException {
    // Parsed before the entity manager is created, so a malformed parcelsJson fails without any
    // database work.
    List<ProductVersion> pvs = JsonUtil.valueFromString(new TypeReference<List<ProductVersion>>() {
    }, parcelsJson);
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterName, clusterId);
      
      List<ParcelDetail> details = Lists.newArrayList();
      if (cluster == null) {
        writeJackson2JsonToHttpResponse(details, response);
        return;
      }
      
      verifyUserAnyAuth(cluster, "AUTH_PARCEL_OPERATOR");
      
      // An empty list such as "[]" is replaced by the parcels activated on the cluster, which may
      // itself be empty and then yields an empty array.
      if (pvs.isEmpty()) {
        pvs = getActivatedPvs(cluster);
      }
      
      // One status snapshot is read per request and looked up for each pair. Pairs the snapshot
      // does not know are logged and skipped, so the output can hold fewer entries than the input.
      ClusterParcelStatus status = parcelManager.getParcelStatus(cmfEM, cluster);
      for (ProductVersion pv : pvs) {
        ClusterParcelStatus.Info info = status.getInfo(pv);
        if (info == null) {
          LOG.warn("Unknown parcel {} for cluster {}", pv.toString(), cluster.getDisplayName());
        } else {
          details.add(info.getDetail().trim());
        }
      }
      writeJackson2JsonToHttpResponse(details, response);
    } finally {
      cmfEM.close();
    }
  }
  
  // Writes the detail for one product/version on one cluster as JSON. It writes JSON null both
  // when the cluster cannot be resolved and when the status has no entry for the pair. Unlike
  // getParcelDetails, the detail is written without trim().
  @RequestMapping(value = { "parcel/hostOverview.json" }, method = { RequestMethod.GET })
  public void getHostOverview(@RequestParam(value = "clusterId", required = false) Long clusterId, @RequestParam(value = "clusterName", required = false) String clusterName, @RequestParam(value = "product", required = true) String product, @RequestParam(value = "version", required = true) String version, HttpServletResponse response)
  
          throws IOException, ParcelException
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterName, clusterId);
      if (cluster == null) {
        writeJackson2JsonToHttpResponse(null, response);
        return;
      }
      verifyUserAnyAuth(cluster, "AUTH_PARCEL_OPERATOR");
      
      ClusterParcelStatus status = parcelManager.getParcelStatus(cmfEM, cluster);
      
      ClusterParcelStatus.Info info = status.getInfo(new ProductVersion(product, version));
      if (info != null) {
        ParcelDetail details = info.getDetail();
        
        writeJackson2JsonToHttpResponse(details, response);
      } else {
        writeJackson2JsonToHttpResponse(null, response);
      }
    } finally {
      cmfEM.close();
    }
  }
  
  // Renders the parcel status page, either for one cluster when clusterId or clusterName is given,
  // or for all clusters sorted for display. The renderer gets two authority flags: with a cluster,
  // hasAuthority is the cluster-level check and hasGlobalAuthority the global one; without one,
  // both take the global value.
  @RequestMapping(value = { "parcel/status" }, method = { RequestMethod.GET })
  public ModelAndView getStatus(@RequestParam(value = "clusterName", required = false) String clusterName, @RequestParam(value = "clusterId", required = false) Long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      
      List<MenuItem> pageButtons = Lists.newLinkedList();
      Parcels page = new Parcels();
      
      boolean hasAuthority = false;
      boolean hasGlobalAuthority = false;
      
      List<DbCluster> clusters;
      if ((clusterId != null) || (clusterName != null)) {
        DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterName, clusterId);
        
        // The authority check on the chosen cluster runs before the cluster list, breadcrumbs and
        // buttons are built.
        verifyUserAnyAuth(cluster, "AUTH_PARCEL_OPERATOR");
        
        clusters = ImmutableList.of(cluster);
        hasAuthority = CurrentUser.hasAuthorityForCluster(cluster, "AUTH_PARCEL_OPERATOR");
        hasGlobalAuthority = CurrentUser.hasGlobalAuthority("AUTH_PARCEL_OPERATOR");
        
        page.setSelectedAppTab("clusters");
        page.setBreadcrumbs(EntityLinkHelper.getBreadcrumbsForCluster(cluster));
        
        // Each mode starts the button list with a usage link: this cluster's usage here, global
        // usage in the other branch.
        pageButtons.add(new ButtonMenuItem(EntityLinkHelper.getParcelUsageForClusterLink(cluster)));
      } else {
        hasGlobalAuthority = CurrentUser.hasGlobalAuthority("AUTH_PARCEL_OPERATOR");
        hasAuthority = hasGlobalAuthority;
        // No per-cluster check is made across all clusters; only the global authority is
        // consulted.
        clusters = Humanize.sortClusters(cmfEM.findAllClusters());
        
        page.setBreadcrumbs(ImmutableList.of(EntityLinkHelper.getHomeLink()));
        
        pageButtons.add(new ButtonMenuItem(EntityLinkHelper.getGlobalParcelUsageLink()));
      }
      
      List<ClusterInfo> clusterInfos = Lists.newArrayListWithCapacity(clusters.size());
      for (DbCluster cluster : clusters) {
        clusterInfos.add(new ClusterInfo(cluster));
      }
      

      // Evaluated again instead of reusing hasGlobalAuthority, though both branches set that flag
      // from this same call. Global parcel operators get three more buttons, appended after the
      // usage link.
      if (CurrentUser.hasGlobalAuthority("AUTH_PARCEL_OPERATOR")) {
        AjaxLink parcelRepoConfig = new AjaxLink(I18n.t("label.configuration.allRepositorySettings"), CmfPath.Parcel.buildGetUrl("repoModal", null));
        
        parcelRepoConfig.setId("parcelRepoConfigBtn");
        AjaxLink parcelConfig = new AjaxLink(I18n.t("label.configuration.allParcelSettings"), CmfPath.GenericConfig.buildUrlForDialog(CommonConfigOperation.ALL_PARCEL_SETTINGS));
        

        parcelConfig.setId("parcelConfigBtn");
        // Unlike the two links above, this target is the literal "synchronizeRepos" rather than a
        // URL built through CmfPath.
        AjaxLink checkParcel = new AjaxLink(I18n.t("label.parcel.checkForNewParcels"), "synchronizeRepos");
        

        checkParcel.setId("checkParcelBtn");
        
        pageButtons.add(new ButtonMenuItem(parcelRepoConfig));
        pageButtons.add(new ButtonMenuItem(parcelConfig));
        pageButtons.add(new ButtonMenuItem(checkParcel));
      }
      
      page.setPageButtons(pageButtons);
      
      // The renderer receives wrappers built from the same cluster list, in the same order.
      return JamonModelAndView.of(page.makeRenderer(clusterInfos, hasGlobalAuthority, hasAuthority));
    } finally {
      cmfEM.close();
    }
  }
  
  // Renders parcel usage for one cluster, after the same authority check as getStatus, or for
  // every cluster sorted for display when neither identifier is given. The all-clusters branch
  // sets no breadcrumbs or app tab here.
  @RequestMapping(value = { "parcel/usageDetails" }, method = { RequestMethod.GET })
  public ModelAndView getUsage(@RequestParam(value = "clusterName", required = false) String clusterName, @RequestParam(value = "clusterId", required = false) Long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      
      ParcelUsage page = new ParcelUsage();
      
      List<DbCluster> clusters;
      if ((clusterId != null) || (clusterName != null)) {
        DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterName, clusterId);
        
        verifyUserAnyAuth(cluster, "AUTH_PARCEL_OPERATOR");
        
        page.setBreadcrumbs(EntityLinkHelper.getBreadcrumbsForCluster(cluster));
        
        page.setSelectedAppTab("clusters");
        clusters = ImmutableList.of(cluster);
      } else {
        clusters = Humanize.sortClusters(cmfEM.findAllClusters());
      }
      
      return JamonModelAndView.of(page.makeRenderer(clusters));
    } finally {
      cmfEM.close();
    }
  }
  
  // Renders the repository modal for users with global parcel authority and opens no entity
  // manager.
  @RequestMapping(value = { "parcel/repoModal" }, method = { RequestMethod.GET })
  public ModelAndView getParcelRepoModal()
  {
    verifyUserAnyGlobalAuth("AUTH_PARCEL_OPERATOR");
    
    SimpleKOComponent page = JSPageController.getSimpleKOComponent("cloudera/cmf/parcelRepo/ParcelRepoModal");
    

    // Both flags come from the current user and are passed to the client component as parameters,
    // so it can tell admins apart from plain parcel operators.
    boolean hasAdminAuthority = CurrentUser.hasGlobalAuthority("ROLE_ADMIN");
    boolean hasParcelAuthority = CurrentUser.hasGlobalAuthority("AUTH_PARCEL_OPERATOR");
    

    page.setParameters(ImmutableMap.of("hasAdminAuthority", Boolean.valueOf(hasAdminAuthority), "hasParcelAuthority", Boolean.valueOf(hasParcelAuthority)));
    


    return JamonModelAndView.of(page.makeRenderer("parcelRepoModal"));
  }
  
  // Mapped without a method restriction, so any HTTP method reaches it; the returned collection
  // becomes the response body. With no cluster identifier it returns every cluster's entry in the
  // inventory. With a cluster it returns a one-element list, narrowed first by parcelsJson and
  // then by product. A ParcelException raised in the try block is rethrown as a MessageException
  // that keeps its message.
  @RequestMapping({"parcel/details"})
  @ResponseBody
  public Collection<ClusterProductVersionAndState> getDetails(@RequestParam(value = "clusterName", required = false) String clusterName, @RequestParam(value = "clusterId", required = false) Long clusterId, @RequestParam(value = "product", required = false) String product, @RequestParam(value = "parcelsJson", required = false) String parcelsJson, @RequestParam(value = "remoteOnly", required = false) Boolean remoteOnly)
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The manager here comes from the service data provider, not from the autowired field.
      ParcelInventory inventory = getParcelManager().getParcelInventory(cmfEM);
      
      if ((clusterId == null) && (clusterName == null)) {
        List<ClusterProductVersionAndState> clusterDetails = inventory.getClusterProductVersionAndStates();
        
        for (ClusterProductVersionAndState clusterDetail : clusterDetails) {
          // A null or false remoteOnly leaves each entry as the inventory returned it.
          if ((remoteOnly != null) && (remoteOnly.booleanValue()))
          {
            clusterDetail.retainOnlyRemote();
          }
        }
        return clusterDetails;
      }
      
      DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterName, clusterId);
      // A cluster that does not resolve gives an empty collection rather than an error.
      if (cluster == null) {
        return ImmutableList.of();
      }
      verifyUserAnyAuth(cluster, "AUTH_PARCEL_OPERATOR");
      
      ClusterProductVersionAndState clusterDetail = inventory.getClusterProductVersionAndState(cluster);
      if (parcelsJson != null) {
        List<ProductVersion> pvs = JsonUtil.valueFromString(new TypeReference<List<ProductVersion>>() { }, parcelsJson);
        
        if (pvs.isEmpty()) {
          pvs = getActivatedPvs(cluster);
        }
        
        // For example, parcelsJson "[]" on a cluster with no activated releases fails here with an
        // IllegalArgumentException. That exception is not a ParcelException, so the catch below
        // does not convert it.
        Preconditions.checkArgument(!pvs.isEmpty(), "At least one parcel must be specified.");
        clusterDetail.retainOnly(Sets.newHashSet(pvs));
      }
      // Runs after the parcelsJson narrowing, on the same clusterDetail object.
      if (product != null) {
        clusterDetail.retainOnlyProduct(product);
      }
      return ImmutableList.of(clusterDetail);
    } catch (ParcelException ex) {
      throw new MessageException(ex.getMessage());
    } finally {
      cmfEM.close();
    }
  }
  
  // Builds product/version pairs in the order getActivatedReleases yields them. A cluster with
  // none gives an empty list, which callers handle differently: getParcelDetails then writes an
  // empty array, and getDetails fails its precondition.
  private List<ProductVersion> getActivatedPvs(DbCluster cluster) {
    List<ProductVersion> pvs = Lists.newArrayList();
    for (DbRelease release : cluster.getActivatedReleases()) {
      pvs.add(new ProductVersion(release.getProduct(), release.getVersion()));
    }
    return pvs;
  }
  
  private ParcelManager getParcelManager() {
    return getServiceDataProvider().getParcelManager();
  }
  
  // Writes repository settings metadata as JSON, built with the ALL_REPOSITORY_SETTINGS filter
  // strategy and filled from the SCM settings inside a read-only transaction.
  @RequestMapping(value={"parcel/repoConfig/metadata.json"}, method={RequestMethod.GET})
  public void parcelsRepoMetadata(HttpServletResponse response)
          throws IOException
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      CommonConfigOperation operation = CommonConfigOperation.ALL_REPOSITORY_SETTINGS;
      cmfEM.beginForRollbackAndReadonly();
      GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder().filterStrategy(operation);
      
      responseBuilder.sortByCustomComparator(null);
      
      genericConfigHelper.addConfigForScmSettings(cmfEM, responseBuilder);
      
      writeJackson2JsonToHttpResponse(responseBuilder.build(), response);
    } finally {
      cmfEM.close();
    }
  }
}
