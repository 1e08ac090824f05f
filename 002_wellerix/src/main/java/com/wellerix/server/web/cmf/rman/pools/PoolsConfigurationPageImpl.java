/*
 * Renders the resource pools configuration page for a service. It writes a stylesheet, four table
 * sub-templates, Knockout HTML templates for the tabbed page and the refresh spinner, and a script
 * that starts the client-side page module with endpoint URLs and settings. The constructor copies
 * every page input from the ImplData into final fields. child_render_3 reads those fields to write
 * the body, and the title-bar unit adds a breadcrumb back to the cluster. Permission checks on the
 * current user decide whether the deprecation notice names the add-queue-manager link and whether
 * the draft toolbar and error-resolve link appear.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.ClustersBaseImpl;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.rman.pools.include.PlacementRulesTable;
import com.wellerix.server.web.cmf.rman.pools.include.QueuesTable;
import com.wellerix.server.web.cmf.rman.pools.include.RulesTable;
import com.wellerix.server.web.cmf.rman.pools.include.UserLimitsTable;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.TitleBar;
import com.google.common.collect.ImmutableList;

/**
 * Holds one page's inputs as immutable fields; rendering only reads them, so an instance renders
 * the same output each time for a given user.
 */
public class PoolsConfigurationPageImpl
    extends com.wellerix.server.web.cmf.ClustersBaseImpl
    implements PoolsConfigurationPage.Intf
{

  /**
   * Runs inside the super(...) argument, before any field of this class is set, so it may only
   * touch the ImplData; it delegates to the parent so the parent's optional arguments get their
   * defaults.
   */
  protected static PoolsConfigurationPage.ImplData __jamon_setOptionalArguments(PoolsConfigurationPage.ImplData p_implData)
  {
  ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
  return p_implData;
  }

  public PoolsConfigurationPageImpl(org.jamon.TemplateManager p_templateManager, PoolsConfigurationPage.ImplData p_implData)
  {
    // The parent constructor receives the ImplData only after the optional-argument defaults are
    // filled in; the field copies below follow because Java requires super to run first.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
    service = p_implData.getService();
    pageModel = p_implData.getPageModel();
    helpLinks = p_implData.getHelpLinks();
    defaultValues = p_implData.getDefaultValues();
    isFairsharePreemptionEnabled = p_implData.getIsFairsharePreemptionEnabled();
    isACLEnabled = p_implData.getIsACLEnabled();
    cdhVersionAtLeast7 = p_implData.getCdhVersionAtLeast7();
    adminACL = p_implData.getAdminACL();
    capacitySchedulerConfigUrl = p_implData.getCapacitySchedulerConfigUrl();
    queueManagerConfigUrl = p_implData.getQueueManagerConfigUrl();
    addQueueManagerUrl = p_implData.getAddQueueManagerUrl();
  }
  
  private final DbCluster cluster;
  private final DbService service;
  private final PoolsPageModel pageModel;
  private final java.util.List<com.wellerix.server.web.common.Link> helpLinks;
  private final java.util.Map<String,String> defaultValues;
  private final boolean isFairsharePreemptionEnabled;
  private final boolean isACLEnabled;
  /**
   * Read only together with pageModel.showYARN() to decide whether the deprecation notice is
   * written.
   */
  private final boolean cdhVersionAtLeast7;
  /**
   * Passed to the client script as a quoted string after escaping, in the adminACL option.
   */
  private final String adminACL;
  private final String capacitySchedulerConfigUrl;
  private final String queueManagerConfigUrl;
  private final String addQueueManagerUrl;

  /**
   * The write order is also the page order: stylesheet, the four table sub-templates, the page
   * template, the refresher template, the container, then the startup script that fills the
   * container.
   */
  @Override
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.Css __jamon_Css0 = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    __jamon_Css0.renderNoFlush(jamonWriter, "/static/cms/css/Pools.css");
    jamonWriter.write("\n\n");

    // Each endpoint is built from the service plus an action name. Deploy and discard both target
    // deployDraft and differ only in updateActualVersion, true for deploy and false for discard.
    final String getUrl = CmfPath.Pools.buildGetUrl(service, "getConfigurationData");
    final String updateAllocsUrl = CmfPath.Pools.buildGetUrl(service, "setAllocationsData");
    final String updateRulesUrl = CmfPath.Pools.buildGetUrl(service, "setScheduleRulesData");
    final String deployDraftUrl = CmfPath.Pools.buildGetUrl(service, "deployDraft") + "?updateActualVersion=true";
    final String discardDraftUrl = CmfPath.Pools.buildGetUrl(service, "deployDraft") + "?updateActualVersion=false";

    // Both totals are read once: memory feeds the summary text, the queues table and the options
    // object, while vcores only reaches the options object.
    long totalConfiguredMemory = pageModel.getTotalConfiguredMemory();
    long vcores = pageModel.getTotalVCores();
    final String summary = pageModel.getSummary(service, totalConfiguredMemory);
    // Service config authority gates editing in the tables, the draft toolbar and the
    // error-resolve link; cluster admin authority only picks which deprecation message is shown.
    final boolean hasServiceConfigAuthority = CurrentUser.hasAuthorityForService(service, "AUTH_SERVICE_CONFIG");
    final boolean hasClusterAdminAuthority = CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN");
    // Every table receives the same hasServiceConfigAuthority flag; the queues table also gets the
    // summary and the memory total.
    QueuesTable __jamon_QueuesTable0 = new QueuesTable(getTemplateManager());
    __jamon_QueuesTable0.renderNoFlush(jamonWriter, summary, totalConfiguredMemory, hasServiceConfigAuthority);
    jamonWriter.write("\n");

    UserLimitsTable __jamon_UserLimitsTable1 = new UserLimitsTable(getTemplateManager());
    __jamon_UserLimitsTable1.renderNoFlush(jamonWriter, hasServiceConfigAuthority);
    jamonWriter.write("\n");

    RulesTable __jamon_RulesTable2 = new RulesTable(getTemplateManager());
    __jamon_RulesTable2.renderNoFlush(jamonWriter, hasServiceConfigAuthority);
    jamonWriter.write("\n");

    PlacementRulesTable __jamon_PlacementRulesTable3 = new PlacementRulesTable(getTemplateManager());
    __jamon_PlacementRulesTable3.renderNoFlush(jamonWriter, hasServiceConfigAuthority);
    // Opens the tmpl-rman-queues-page script block. Everything written until its closing tag is
    // Knockout template text that the client renders, not markup shown directly.
    jamonWriter.write("\n\n<!-- Renders the Pools Configuration Page. $data is a PageViewModel -->\n<script type=\"text/html\" id=\"tmpl-rman-queues-page\">\n\n");

  // The notice appears only when both flags hold. For example, an Impala page (showYARN false) or
  // a cluster where cdhVersionAtLeast7 is false gets no notice.
  if ( pageModel.showYARN() && cdhVersionAtLeast7) {
    jamonWriter.write("\n  ");

  // Admins get three i18n args, with the add-queue-manager URL first, then queue manager config
  // and capacity scheduler config. Other users get only the last two, so the args' positions
  // differ between the two message keys.
  if (hasClusterAdminAuthority) {
    jamonWriter.write("\n    <div class=\"alert alert-info alert-with-icon\" data-bind=\"i18n: { key: 'ui.rman.pool.fairScheduler.deprecated.message.clusterAdmin', html: true, args: ['");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(addQueueManagerUrl), jamonWriter);
    jamonWriter.write("','");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(queueManagerConfigUrl), jamonWriter);
    jamonWriter.write("', '");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(capacitySchedulerConfigUrl), jamonWriter);
    jamonWriter.write("'] }\"></div>\n  ");

} else {
    jamonWriter.write("\n    <div class=\"alert alert-info alert-with-icon\" data-bind=\"i18n: { key: 'ui.rman.pool.fairScheduler.deprecated.message.otherUsers', html: true, args: ['");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(queueManagerConfigUrl), jamonWriter);
    jamonWriter.write("', '");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(capacitySchedulerConfigUrl), jamonWriter);
    jamonWriter.write("'] }\"></div>\n  ");

}
    jamonWriter.write("\n");

}
    // The user-limits tab link is wrapped in a client-side showYARN check, but its content div is
    // always written and stays hidden until shownUserLimits is true.
    jamonWriter.write("\n\n\n<ul class=\"nav nav-tabs\">\n  <li data-bind=\"css: {active: shownPools}\"><a href=\"#tab=pools\" data-bind=\"i18n: 'ui.rman.pool.pools'\"></a></li>\n  <li data-bind=\"css: {active: shownRules}\"><a href=\"#tab=rules\" data-bind=\"i18n: 'ui.rman.pool.schedulingRules'\"></a></li>\n  <li data-bind=\"css: {active: shownPlacementRules}\"><a href=\"#tab=placementRules\" data-bind=\"i18n: 'ui.rman.pool.placementRules'\"></a></li>\n  <!-- ko if: options.showYARN -->\n  <li data-bind=\"css: {active: shownUserLimits}\"><a href=\"#tab=userLimits\" data-bind=\"i18n: 'ui.rman.pool.userLimits'\"></a></li>\n  <!-- /ko -->\n</ul>\n\n<div class=\"tab-content\">\n  <div class=\"pools-page-content\" data-bind=\"visible: shownPools\">\n    <!-- ko template: {name: 'tmpl-rman-queues-table', data: queuesTable} --><!-- /ko -->\n  </div>\n\n  <div class=\"pools-page-content\" data-bind=\"visible: shownUserLimits\">\n    <!-- ko template: {name: 'tmpl-rman-user-limits-table', data: userLimitsTable} --><!-- /ko -->\n  </div>\n\n  <div class=\"pools-page-content\" data-bind=\"visible: shownRules\">\n    <!-- ko template: {name: 'tmpl-rman-rules-table', data: rulesTable} --><!-- /ko -->\n  </div>\n\n  <div class=\"pools-page-content\" data-bind=\"visible: shownPlacementRules\">\n    <!-- ko template: {name: 'tmpl-rman-placement-rules-table', data: placementRulesTable} --><!-- /ko -->\n  </div>\n</div>\n\n");

  // Users without service config authority get no toolbar at all. For others, the client shows it
  // only while a draft exists or the refresher is active or in error.
  if ( hasServiceConfigAuthority ) {
    jamonWriter.write("\n<div class=\"bottom-toolbar cui-flex-space-between\" data-bind=\"visible: hasDraft() || refresher.hasError() || refresher.isActive()\">\n  <div>\n    <button class=\"btn btn-default btn-lg btn-large\" data-bind=\"click: discardDraft, enable: hasDraft, i18n: 'ui.rman.pool.discardChanges'\"></button>\n  </div>\n  <div>\n    <!-- ko template: {name: 'tmpl-rman-refresher', data: refresher} --><!-- /ko -->\n    <button class=\"btn btn-lg btn-large\" data-bind=\"css: { 'btn-primary': hasDraft, 'btn-default': !hasDraft() }, click: deployDraft, enable: hasDraft, i18n: 'ui.rman.pool.command.cluster.poolsRefresh.name'\"></button>\n  </div>\n</div><!-- .bottom-toolbar -->\n");

}
    // Closes the page template, defines the refresher template the toolbar refers to by name, and
    // opens the .resource-management-pools element that the options object names as container.
    jamonWriter.write("\n\n</script>\n\n<!-- Renders the refresh spinner $data is a PoolsRefresh -->\n<script type=\"text/html\" id=\"tmpl-rman-refresher\">\n<span class=\"error last-refresh-error\" data-bind=\"text: lastError, visible: hasError\"></span>\n<span data-bind=\"visible: isActive\">\n  <i data-bind=\"spinner: { spin: isActive }\"></i>\n  <span data-bind=\"text: retryMessage\"></span>\n</span>\n</script>\n\n<div>\n  <div class=\"resource-management-pools\">\n  ");

    // A non-null errorMessage replaces the whole page template with an error heading and text. The
    // resolve link is added only when the user has config authority and errorResolveLink is
    // non-null.
    if (pageModel.errorMessage != null) {
      jamonWriter.write("\n    <h2 data-bind=\"i18n: 'ui.rman.pool.error'\"></h2>\n    <p>");
org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(pageModel.errorMessage), jamonWriter);
      if (hasServiceConfigAuthority && pageModel.errorResolveLink != null) {
      jamonWriter.write(" ");

      com.wellerix.server.web.common.include.LinkRenderer __jamon_LinkRenderer4 = new com.wellerix.server.web.common.include.LinkRenderer(getTemplateManager());
      __jamon_LinkRenderer4.renderNoFlush(jamonWriter, pageModel.errorResolveLink);

      }
      jamonWriter.write("</p>\n  ");

    } else {
      // Without an error, the container instantiates the page template against the root view
      // model.
      jamonWriter.write("\n    <!-- ko template: {name: 'tmpl-rman-queues-page', data: $data} --><!-- /ko -->\n  ");

    }

    jamonWriter.write("\n  </div>\n</div>\n\n");

    // ProdScript is given the same module path that require loads below; the page module is
    // constructed on DOM ready with the options object.
    ProdScript __jamon_ProdScript5 = new ProdScript(getTemplateManager());
    __jamon_ProdScript5.renderNoFlush(jamonWriter, "cloudera/cmf/rman/pools/PoolsConfigurationPage");
    // Strings are written inside quotes, while booleans, numbers and the two JSON values are
    // written bare as JavaScript literals.
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/rman/pools/PoolsConfigurationPage\" ], function(PoolsConfigurationPage) {\n    jQuery(function($){\n        var options = {\n            container: \".resource-management-pools\",\n            getUrl: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(getUrl), jamonWriter);
    jamonWriter.write("\",\n            updateAllocsUrl: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(updateAllocsUrl), jamonWriter);
    jamonWriter.write("\",\n            updateRulesUrl: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(updateRulesUrl), jamonWriter);
    jamonWriter.write("\",\n            enableACLSettingUrl: \"");
// The two ACL setting URLs point at config dialogs for the YARN ACL-enabled and admin-ACL
// parameters of this service.
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(service, YarnParams.YARN_ACL_ENABLED)), jamonWriter);
    jamonWriter.write("\",\n            adminACLSettingUrl: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(service, YarnParams.YARN_ADMIN_ACL)), jamonWriter);
    jamonWriter.write("\",\n            deployDraftUrl: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(deployDraftUrl), jamonWriter);
    jamonWriter.write("\",\n            discardDraftUrl: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(discardDraftUrl), jamonWriter);
    jamonWriter.write("\",\n            clusterName: \"");
// Reads the cluster through the service rather than the cluster field.
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.getCluster().getName()), jamonWriter);
    jamonWriter.write("\",\n            helpLinks: ");
// helpLinks and defaultValues are serialized to JSON, passed through escapeForJS, and then written
// without further escaping so they land as object literals.
org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(helpLinks))), jamonWriter);
    jamonWriter.write(",\n            defaultValues: ");
org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(defaultValues))), jamonWriter);
    jamonWriter.write(",\n            cdhVersion: \"");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.getCluster().getCdhVersion().getVersion().toString()), jamonWriter);
    jamonWriter.write("\",\n            isFairsharePreemptionEnabled: ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(isFairsharePreemptionEnabled), jamonWriter);
    jamonWriter.write(",\n            isNestedUserQueuesSupported: ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(pageModel.isNestedUserQueuesSupported()), jamonWriter);
    jamonWriter.write(",\n            isACLEnabled: ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(isACLEnabled), jamonWriter);
    jamonWriter.write(",\n            adminACL: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(adminACL)), jamonWriter);
    jamonWriter.write("\",\n            showYARN: ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(pageModel.showYARN()), jamonWriter);
    jamonWriter.write(",\n            showImpala: ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(pageModel.showImpala()), jamonWriter);
    jamonWriter.write(",\n            totalConfiguredMemory: ");
// Written as a bare number. For example, a total of 4096 becomes the line totalConfiguredMemory:
// 4096.
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(totalConfiguredMemory), jamonWriter);
    jamonWriter.write(",\n            vcores: ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(vcores), jamonWriter);
    jamonWriter.write("\n        };\n        var module = new PoolsConfigurationPage(options);\n    });\n});\n</script>\n");
  }

  /**
   * Builds a single breadcrumb linking to the cluster's default page. The title uses the YARN
   * resource pool label when showYARN is true, otherwise the Impala label.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    final Link clusterLink = new Link(cluster.getDisplayName(), CmfPath.to(CmfPath.Type.DEFAULT, cluster));
    TitleBar __jamon_TitleBar6 = new TitleBar(getTemplateManager());
    __jamon_TitleBar6.setBreadcrumbs(ImmutableList.of(clusterLink));
    __jamon_TitleBar6.renderNoFlush(jamonWriter, pageModel.showYARN() ? I18n.t("label.rman.resourcePoolConfig.yarn") : I18n.t("label.rman.resourcePoolConfig.impala"));
    jamonWriter.write("\n");
  }
  

  }
