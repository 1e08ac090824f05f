/*
 * Renders a service, host or SCM configuration editor as HTML with Jamon, then a script block that
 * starts the client-side GenericConfigAndFilters module over that markup. Optional template
 * arguments get their defaults before the superclass sees them, and the constructor copies every
 * argument into a final field, so a render only reads fixed state. renderNoFlush writes, in order,
 * a suppress dialog, a control row, a filter panel, the property table, a save toolbar, and
 * finally an options object built from the same fields. The CSS classes, filter names and Knockout
 * bindings written here must match what the client module expects.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.UserSettingsEnum;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.FilterSectionTitle;
import com.wellerix.server.web.common.include.FilterValue;
import com.wellerix.server.web.common.include.ProdScript;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;

/**
 * Each instance serves one render with one set of arguments. The cluster, role-group and history
 * controls follow from which of service, isHostConfig and isScmConfig are set.
 */
public class GenericConfigAndFiltersImpl extends AbstractTemplateImpl implements GenericConfigAndFilters.Intf
{


  /**
   * Fills in each optional argument the caller left unset, and leaves explicitly set values alone.
   * Defaults are true for showSwitchToClassic, showChangeReason, showSearch and showFilters, and
   * false or null for the rest. The exceptions are title and defaultUpdateMessage, which become
   * localized strings. metadataJsonUrl and userSettings get no default here, so callers must
   * always supply them. The same data object is changed in place and returned, which lets the
   * constructor pass it straight to super.
   */
  protected static GenericConfigAndFilters.ImplData __jamon_setOptionalArguments(final GenericConfigAndFilters.ImplData jamonData)
  {
    if (!jamonData.getShowSwitchToClassic__IsNotDefault())
    {
      jamonData.setShowSwitchToClassic(true);
    }
    if (!jamonData.getRequiredAuthorities__IsNotDefault())
    {
      jamonData.setRequiredAuthorities(null);
    }
    if (!jamonData.getIsHostConfig__IsNotDefault())
    {
      jamonData.setIsHostConfig(false);
    }
    if (!jamonData.getEditIndividualValues__IsNotDefault())
    {
      jamonData.setEditIndividualValues(false);
    }
    if (!jamonData.getShowTitle__IsNotDefault())
    {
      jamonData.setShowTitle(false);
    }
    if (!jamonData.getDefaultUpdateMessage__IsNotDefault())
    {
      // The localized text is fetched when the template is built, so it follows the locale in
      // effect at construction rather than at render time.
      jamonData.setDefaultUpdateMessage(I18n.t("message.configRevision.generic"));
    }
    if (!jamonData.getShowChangeReason__IsNotDefault())
    {
      jamonData.setShowChangeReason(true);
    }
    if (!jamonData.getTitle__IsNotDefault())
    {
      jamonData.setTitle(I18n.t("label.configuration"));
    }
    if (!jamonData.getMultiClusterService__IsNotDefault())
    {
      jamonData.setMultiClusterService(false);
    }
    if (!jamonData.getAllClustersJsonUrl__IsNotDefault())
    {
      jamonData.setAllClustersJsonUrl(null);
    }
    if (!jamonData.getOtherClustersWithService__IsNotDefault())
    {
      jamonData.setOtherClustersWithService(null);
    }
    if (!jamonData.getService__IsNotDefault())
    {
      jamonData.setService(null);
    }
    if (!jamonData.getShowSearch__IsNotDefault())
    {
      jamonData.setShowSearch(true);
    }
    if (!jamonData.getShowFilters__IsNotDefault())
    {
      jamonData.setShowFilters(true);
    }
    if (!jamonData.getCustomMessage__IsNotDefault())
    {
      jamonData.setCustomMessage(null);
    }
    if (!jamonData.getIsScmConfig__IsNotDefault())
    {
      jamonData.setIsScmConfig(false);
    }
    return jamonData;
  }

  /**
   * Defaults must be applied inside the super call, before any getter below is read. Otherwise
   * unset booleans would be copied as their raw defaults and unset strings as null instead of the
   * intended values.
   */
  public GenericConfigAndFiltersImpl(final TemplateManager p_templateManager, final GenericConfigAndFilters.ImplData p_jamonImplData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_jamonImplData));
    // These fields are read from the same ImplData that __jamon_setOptionalArguments just filled,
    // so each one holds either the caller's value or its default.
    metadataJsonUrl = p_jamonImplData.getMetadataJsonUrl();
    userSettings = p_jamonImplData.getUserSettings();
    showSwitchToClassic = p_jamonImplData.getShowSwitchToClassic();
    requiredAuthorities = p_jamonImplData.getRequiredAuthorities();
    isHostConfig = p_jamonImplData.getIsHostConfig();
    editIndividualValues = p_jamonImplData.getEditIndividualValues();
    showTitle = p_jamonImplData.getShowTitle();
    defaultUpdateMessage = p_jamonImplData.getDefaultUpdateMessage();
    showChangeReason = p_jamonImplData.getShowChangeReason();
    title = p_jamonImplData.getTitle();
    multiClusterService = p_jamonImplData.getMultiClusterService();
    allClustersJsonUrl = p_jamonImplData.getAllClustersJsonUrl();
    otherClustersWithService = p_jamonImplData.getOtherClustersWithService();
    service = p_jamonImplData.getService();
    showSearch = p_jamonImplData.getShowSearch();
    showFilters = p_jamonImplData.getShowFilters();
    customMessage = p_jamonImplData.getCustomMessage();
    isScmConfig = p_jamonImplData.getIsScmConfig();
  }

  /**
   * All arguments are held as final fields so that renderNoFlush and renderGroupsAndRollBackLink
   * share them without passing them around. Any of the reference fields except metadataJsonUrl and
   * userSettings may be null when left at their default.
   */
  private final String metadataJsonUrl;
  private final Map<String, String> userSettings;
  private final boolean showSwitchToClassic;
  private final Set<String> requiredAuthorities;
  private final boolean isHostConfig;
  private final boolean editIndividualValues;
  private final boolean showTitle;
  private final String defaultUpdateMessage;
  private final boolean showChangeReason;
  private final String title;
  private final boolean multiClusterService;
  private final String allClustersJsonUrl;
  private final List<DbCluster> otherClustersWithService;
  private final DbService service;
  private final boolean showSearch;
  private final boolean showFilters;
  private final String customMessage;
  private final boolean isScmConfig;

  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // containerClass is used three times: as the outer div class, in the closing HTML comment, and
    // as the ".class" selector passed to the script. Keeping it in one local variable keeps all
    // three in step.
    String containerClass =  "generic-config-and-filters-container";
    String searchQueryParameter = "q";
    String groupKeyParameter = "groupKey";
    String groupParentParameter = "groupParent";
    // The settings key is always the SCM config page entry, whatever kind of configuration is
    // shown. The stored JSON for that key is looked up in the caller's map and sent to the script
    // along with the key.
    String settingsKey =  UserSettingsEnum.SCM_CONFIG_PAGE.toString();
    // This is null when the user has no saved entry under the key. userSettings itself must be
    // non-null or this line throws.
    String settingsJson = userSettings.get(settingsKey);
    // The cluster dropdown needs all four conditions. The service and its cluster supply the
    // display names, the flag enables the feature, and the list provides the diff targets. An
    // empty but non-null list still shows the dropdown, only without per-cluster entries.
    boolean showSingleOrClusterParams = service != null && service.getCluster() != null && multiClusterService && otherClustersWithService != null;

    // This flag only helps decide whether the control row is written at all. The link itself is
    // guarded separately in renderGroupsAndRollBackLink.
    boolean showRoleGroupsLink = service != null;
    // The FeatureManager bean is looked up from the application context on every render, not
    // cached in the template.
    FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
    // History needs the CONFIG_HISTORY feature plus some configurable target. For example, with
    // the feature on, service null, isHostConfig false and isScmConfig true, this is true.
    boolean showHistoryLink =
        fm.hasFeature(ProductState.Feature.CONFIG_HISTORY) && (service != null || isHostConfig || isScmConfig);

    // The suppress dialog is written ahead of the main container in validation mode, so it appears
    // once per page section and outside the filtered content.
    SuppressDialog suppressDialog = new SuppressDialog(getTemplateManager());
    suppressDialog.setForValidation(true);
    suppressDialog.renderNoFlush(jamonWriter);
jamonWriter.write("\n\n<div class=\"");
org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf( containerClass  ), jamonWriter);
jamonWriter.write(" config-and-filters-container ");
// With filters off, only the "no-filters" class and the toggle component are affected. The filter
// panel markup below is still written, and its visibility is left to the client bindings.
if (!showFilters) {
jamonWriter.write("no-filters");
}
jamonWriter.write("\">\n\n    ");
// The whole control row is skipped unless at least one control would appear. In that case
// renderGroupsAndRollBackLink is not called either, so no history link is written even if its own
// checks would pass. Example: service null, showSearch false and the feature off gives no row.
if (showSingleOrClusterParams || showRoleGroupsLink || showHistoryLink || showSearch) {
jamonWriter.write("\n    <div class=\"row-fluid\">\n      ");
// The search box starts hidden (display:none). The client module is expected to reveal it once
// loaded, and it reads the "q" URL parameter named in the options below.
if (showSearch) {
jamonWriter.write("\n      <div class=\"col-xs-12 col-md-6 col-lg-6 table-controls\">\n        <div class=\"free-text-filter cui-search\" style=\"display:none;\">\n          <input class=\"form-control free-text-input\" placeholder=\"");
org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf( I18n.t("label.search")  ), jamonWriter);
jamonWriter.write("\" type=\"search\"/>\n        </div>\n      </div>\n      ");
}
jamonWriter.write("\n\n      <div class=\"col-xs-12 col-md-6 col-lg-6 table-controls\">\n        ");
if (showFilters) {
jamonWriter.write("\n          <!-- ko component: toggleFilterComponent --><!-- /ko -->\n        ");
}
jamonWriter.write("\n\n        ");
// This repeats the showSingleOrClusterParams test, so service.getCluster() is known to be non-null
// before its display name is read below.
if (service != null && service.getCluster() != null && multiClusterService && otherClustersWithService != null) {
// The button label is chosen on the client. The single-cluster label shows only while neither
// all-clusters view nor an all-clusters diff is active and currentDiffClusterId is the empty
// string.
jamonWriter.write("\n        <span class=\"single-or-cluster-params\" data-bind=\"visible: loaded\" style=\"display: none;\">\n            <div class=\"btn-group\">\n                <a class=\"btn btn-default dropdown-toggle\" data-toggle=\"dropdown\" href=\"javascript:void(0)\">\n                    <!-- ko if: !showingForAllClusters() && !showingDiffForAllClusters() && currentDiffClusterId() === '' -->\n                    ");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.typeOnCluster",
                                                              service.getDisplayName(),
                                                              service.getCluster().getDisplayName())  ), jamonWriter);
jamonWriter.write("\n                    <!-- /ko -->\n                    <!-- ko if: showingForAllClusters() -->\n                    ");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.typeOnAllClusters",
                                                              Humanize.humanizeServiceType(service.getServiceType()))  ), jamonWriter);
jamonWriter.write("\n                    <!-- /ko -->\n                    ");
// Writes one hidden label per other cluster, keyed by its id. Exactly the label whose id equals
// currentDiffClusterId() becomes visible when the user diffs against that cluster.
for (DbCluster otherCluster : otherClustersWithService) {
jamonWriter.write("\n                    <!-- ko if: currentDiffClusterId() === '");
// The id lands inside a single-quoted JavaScript comparison within an HTML comment. STRICT_HTML
// escaping is applied to it here.
org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf( otherCluster.getId() ), jamonWriter);
jamonWriter.write("' -->\n                    ");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.diffWithServiceOnCluster",
                                                                    Humanize.humanizeServiceType(service.getServiceType()),
                                                                    otherCluster.getDisplayName())  ), jamonWriter);
jamonWriter.write("\n                    <!-- /ko -->\n                    ");
}
jamonWriter.write("\n                    <!-- ko if: showingDiffForAllClusters() -->\n                    ");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.diffWithServiceOnAllClusters",
                                                                    Humanize.humanizeServiceType(service.getServiceType()))  ), jamonWriter);
// The menu offers four kinds of action in order: edit this cluster's service, edit across all
// clusters, diff against one cluster, and diff against all clusters. Each action calls a
// view-model function bound by the client module.
jamonWriter.write("\n                    <!-- /ko -->\n                    <span class=\"caret\"></span>\n                </a>\n                <ul class=\"dropdown-menu\">\n                    <li>\n                        <a class=\"config-nav-pill\" href=\"javascript:void(0)\" data-bind=\"click: editForSingleInstance\">");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.typeOnCluster",
                                                                    service.getDisplayName(),
                                                                    service.getCluster().getDisplayName())  ), jamonWriter);
// This entry is disabled while the all-clusters view is already showing, so it cannot be
// re-triggered.
jamonWriter.write("</a>\n                    </li>\n                    <li>\n                        <a class=\"config-nav-pill\" href=\"javascript:void(0)\" data-bind=\"click: editForAllClusters, enable: !showingForAllClusters()\">");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.typeOnAllClusters",
                                                                    Humanize.humanizeServiceType(service.getServiceType()))  ), jamonWriter);
jamonWriter.write("</a>\n                    </li>\n                    <li class=\"divider\"></li>\n                    ");
// This loop runs over the same list as the label loop above. The click handler id and the label id
// therefore match, and an entry disables itself when its cluster is the current diff target.
for (DbCluster otherCluster : otherClustersWithService) {
jamonWriter.write("\n                    <li>\n                        <a class=\"config-nav-pill\" href=\"javascript:void(0)\" data-bind=\"click: function() { diffWithCluster('");
org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf( otherCluster.getId() ), jamonWriter);
jamonWriter.write("') }, enable: currentDiffClusterId() !== '");
org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf( otherCluster.getId() ), jamonWriter);
jamonWriter.write("'\">\n                            ");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.diffWithServiceOnCluster",
                                                                    Humanize.humanizeServiceType(service.getServiceType()),
                                                                    otherCluster.getDisplayName())  ), jamonWriter);
jamonWriter.write("\n                        </a>\n                    </li>\n                    ");
}
jamonWriter.write("\n                    <li>\n                        <a class=\"config-nav-pill\" href=\"javascript:void(0)\" data-bind=\"click: diffForAllClusters, enable: !showingDiffForAllClusters()\">\n                            ");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.diffWithServiceOnAllClusters",
                                                                    Humanize.humanizeServiceType(service.getServiceType()))  ), jamonWriter);
// The separate spinner span is bound to switchingMetadataSource, showing progress while the client
// loads configuration from another source after a menu choice.
jamonWriter.write("\n                        </a>\n                    </li>\n                </ul>\n            </div>\n        </span>\n        <span class=\"single-or-cluster-params\">\n            <i data-bind=\"spinner: { spin: switchingMetadataSource }\"></i>\n        </span>\n        ");
}
jamonWriter.write("\n\n        ");
 // This is reached only inside the control row, so the role-group and history links share the
 // row's visibility rule.
 renderGroupsAndRollBackLink(jamonWriter); 
jamonWriter.write("\n      </div><!-- .table-controls -->\n    </div><!-- .row-fluid -->\n    ");
}
// The filter panel is always written. Its visibility comes from the client's loaded() and
// filterIsVisible() observables, and the 'filter-panel-hidden' class is toggled on the same
// condition.
jamonWriter.write("\n\n    <div class=\"clearfix\">\n        <div class=\"filter-panel well\" data-bind=\"css: { 'filter-panel-hidden': !filterIsVisible() }, visible: loaded() && filterIsVisible()\" style=\"display:none\">\n            <h3>\n                <span class=\"clear-all-filters pull-right\" style=\"display:none;\">");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.clearAll")  ), jamonWriter);
jamonWriter.write("</span>\n                ");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.filters")  ), jamonWriter);
// data-filter-name is the key the client filters on, and data-pourover-filter names the client
// function that builds each filter. Changing either here needs the matching change in the script
// module.
jamonWriter.write("\n            </h3>\n            <div class=\"filters\">\n                <div class=\"filter\" data-hide-for-one-alt=\"true\" data-filter-name=\"category\" data-pourover-filter=\"makeConfigCategoryFilter\" style=\"display:none;\">\n                    ");

    // The section titled with label.scope carries filter name "category", while the next one,
    // titled label.category, carries "displayGroup". The label keys and filter names are not meant
    // to match one to one.
    FilterSectionTitle categoryTitle = new FilterSectionTitle(getTemplateManager());
    categoryTitle.renderNoFlush(jamonWriter, I18n.t("label.scope"));
jamonWriter.write("\n                    <ul class=\"category-filter-values\"></ul>\n                </div>\n                <div class=\"filter\" data-hide-for-one-alt=\"true\" data-filter-name=\"displayGroup\" data-pourover-filter=\"makeExactFilter\" style=\"display:none;\">\n                    ");

    FilterSectionTitle displayGroupTitle = new FilterSectionTitle(getTemplateManager());
    displayGroupTitle.renderNoFlush(jamonWriter, I18n.t("label.category"));
jamonWriter.write("\n                    <ul class=\"display-group-filter-values\"></ul>\n                </div>\n                <div class=\"filter\" data-hide-for-one-alt=\"true\" data-filter-name=\"status\" data-show-inactive=\"true\" data-pourover-filter=\"makeStatusFilter\" style=\"display:none;\">\n                    ");

    // The status filter has data-show-inactive set, unlike the two sections above. Its values are
    // written here on the server, whereas the other lists start empty and are filled on the
    // client.
    FilterSectionTitle statusTitle = new FilterSectionTitle(getTemplateManager());
    statusTitle.renderNoFlush(jamonWriter, I18n.t("label.status"));
jamonWriter.write("\n                    <ul>\n                        ");

    // Only the error and warning values get a CSS class and an icon. The edited, nonDefault and
    // override values below use plain localized text.
    FilterValue errorFilterValue = new FilterValue(getTemplateManager());
    errorFilterValue.setClazz("error-filter-value");
    // Each status value supplies its inner content as a local template fragment. FilterValue calls
    // back into it to render the label between its own wrapping markup.
    class ErrorFilterFragment extends AbstractTemplateImpl implements FilterValue.Fragment_content
    {
      public ErrorFilterFragment(TemplateManager p_templateManager)
      {
        super(p_templateManager);
      }

      /**
       * The returned renderer's renderTo hands the writer to this fragment's renderNoFlush.
       * Rendering through either path therefore writes the same icon and label.
       */
      public Renderer makeRenderer()
      {
        return new AbstractRenderer()
        {
          public void renderTo(Writer jamonWriter)
            throws IOException
          {
            renderNoFlush(jamonWriter);
          }
        };
      }

      @Override
      public void renderNoFlush(final Writer jamonWriter)
        throws IOException
      {
        jamonWriter.write("<i class=\"config-error-icon fa fa-times-circle\"></i>");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.error")  ), jamonWriter);
      }

    }

    // "error" is the status value the client filters on. It must equal the key used in
    // humanFilterValues and the 'error' alternative in the invalid-count binding below.
    errorFilterValue.renderNoFlush(jamonWriter, "error", new ErrorFilterFragment(getTemplateManager()));
jamonWriter.write("\n                        ");

    FilterValue warningFilterValue = new FilterValue(getTemplateManager());
    warningFilterValue.setClazz("warning-filter-value");
    class WarningFilterFragment extends AbstractTemplateImpl implements FilterValue.Fragment_content
    {
      public WarningFilterFragment(TemplateManager p_templateManager)
      {
        super(p_templateManager);
      }

      public Renderer makeRenderer()
      {
        return new AbstractRenderer()
        {
          public void renderTo(Writer jamonWriter)
            throws IOException
          {
            renderNoFlush(jamonWriter);
          }
        };
      }

      @Override
      public void renderNoFlush(final Writer jamonWriter)
        throws IOException
      {
        jamonWriter.write("<i class=\"config-warning-icon fa fa-warning\"></i>");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.warning")  ), jamonWriter);
      }

    }

    warningFilterValue.renderNoFlush(jamonWriter, "warning", new WarningFilterFragment(getTemplateManager()));
jamonWriter.write("\n                        ");

    // The fragments below follow the same pattern, each differing only in its I18n key. The value
    // strings "edited", "nonDefault" and "override" must match the humanFilterValues keys in the
    // script.
    FilterValue editedFilterValue = new FilterValue(getTemplateManager());
    class EditedFilterFragment extends AbstractTemplateImpl implements FilterValue.Fragment_content
    {
      public EditedFilterFragment(TemplateManager p_templateManager)
      {
        super(p_templateManager);
      }

      public Renderer makeRenderer()
      {
        return new AbstractRenderer()
        {
          public void renderTo(Writer jamonWriter)
            throws IOException
          {
            renderNoFlush(jamonWriter);
          }
        };
      }

      @Override
      public void renderNoFlush(final Writer jamonWriter)
        throws IOException
      {
        org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.edited")  ), jamonWriter);
      }

    }

    editedFilterValue.renderNoFlush(jamonWriter, "edited", new EditedFilterFragment(getTemplateManager()));
jamonWriter.write("\n                        ");

    FilterValue nonDefaultFilterValue = new FilterValue(getTemplateManager());
    class NonDefaultFilterFragment extends AbstractTemplateImpl implements FilterValue.Fragment_content
    {
      public NonDefaultFilterFragment(TemplateManager p_templateManager)
      {
        super(p_templateManager);
      }

      public Renderer makeRenderer()
      {
        return new AbstractRenderer()
        {
          public void renderTo(Writer jamonWriter)
            throws IOException
          {
            renderNoFlush(jamonWriter);
          }
        };
      }

      @Override
      public void renderNoFlush(final Writer jamonWriter)
        throws IOException
      {
        org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.nonDefault")  ), jamonWriter);
      }

    }

    nonDefaultFilterValue.renderNoFlush(jamonWriter, "nonDefault", new NonDefaultFilterFragment(getTemplateManager()));
jamonWriter.write("\n                        ");

    FilterValue overrideFilterValue = new FilterValue(getTemplateManager());
    class OverrideFilterFragment extends AbstractTemplateImpl implements FilterValue.Fragment_content
    {
      public OverrideFilterFragment(TemplateManager p_templateManager)
      {
        super(p_templateManager);
      }

      public Renderer makeRenderer()
      {
        return new AbstractRenderer()
        {
          public void renderTo(Writer jamonWriter)
            throws IOException
          {
            renderNoFlush(jamonWriter);
          }
        };
      }

      @Override
      public void renderNoFlush(final Writer jamonWriter)
        throws IOException
      {
        org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.hasOverrides")  ), jamonWriter);
      }

    }

    overrideFilterValue.renderNoFlush(jamonWriter, "override", new OverrideFilterFragment(getTemplateManager()));
jamonWriter.write("\n                    </ul>\n                </div>\n            </div><!-- .filters -->\n        </div><!-- .filter-panel -->\n\n        <div class=\"table-panel\">\n            ");
// The title defaults to the localized configuration label but is written only when showTitle is
// set, which defaults to false.
if (showTitle) {
jamonWriter.write("<h3>");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( title ), jamonWriter);
jamonWriter.write("</h3>");
}
// customMessage is not written into the HTML here. The client receives it through the options
// object and inserts it through the safeHTML binding.
jamonWriter.write("\n\n            <div class=\"form-horizontal\">\n                <!-- ko if: customMessage --><p class=\"paragraph-md\" data-bind=\"safeHTML: customMessage\"></p><!-- /ko -->\n\n                <div class=\"param-specs param-spec-container\">\n                    <div class=\"config-info-and-controls\">\n                        <div class=\"all-read-only-message\" data-bind=\"visible: allPropertiesReadOnly, text: allPropertiesReadOnlyReason\" style=\"display:none;\"></div>\n                    </div>\n                    <form>\n                        <div class=\"toggle-all-descriptions\" data-bind=\"click: showAllDescriptions, visible: !allDescriptionsShown() && hasEntries()\" style=\"display:none;\">");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.showAllDescriptions")  ), jamonWriter);
jamonWriter.write("</div>\n                        <div class=\"toggle-all-descriptions\" data-bind=\"click: hideAllDescriptions, visible: allDescriptionsShown() && hasEntries()\" style=\"display:none;\">");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.hideAllDescriptions")  ), jamonWriter);
jamonWriter.write("</div>\n                        ");

    // Writes the empty-table status, using label.noConfigFound as the message when no properties
    // pass the filters.
    FilterTableGetStatus filterTableGetStatus = new FilterTableGetStatus(getTemplateManager());
    filterTableGetStatus.renderNoFlush(jamonWriter, I18n.t("label.noConfigFound"));
// Two property lists share the same component. Non-parameter validations come first, then the
// filtered configuration entries, and both allow suppression of their messages.
jamonWriter.write("\n                        <!-- ko component: { name: 'cmf-config-property-list', params: { properties: nonParamValidations, visible: true, allowSuppression: true } } --><!-- /ko -->\n                        <!-- ko component: { name: 'cmf-config-property-list', params: { properties: filteredEntries, visible: true, allowSuppression: true } } --><!-- /ko -->\n                    </form>\n                </div>\n            </div>\n            ");

    // Pagination comes after the form, inside the table panel, so it pages the filtered entries
    // shown above.
    FilterTablePagination filterTablePagination = new FilterTablePagination(getTemplateManager());
    filterTablePagination.renderNoFlush(jamonWriter);
// The invalid-count and edited-count messages are mutually exclusive through errorsPreventSave().
// Clicking either toggles the status filter between its value and 'all'. For example, clicking
// edited-count while the edited filter is active switches the filter back to 'all'.
jamonWriter.write("\n        </div><!-- .table-panel -->\n        <div class=\"bottom-toolbar form-inline\" data-bind=\"visible: !allPropertiesReadOnly() && hasEntries()\" style=\"display:none;\">\n              <div class=\"toolbar-inner\">\n                  <div class=\"invalid-count\" data-bind=\"\n                    visible:  errorsPreventSave() && editedValueCount() > 0,\n                    poFilterClick: {\n                        pouroverAccessor: getPouroverView,\n                        filter: 'status',\n                        alternative: errorFilterActive() ? 'all' : 'error'\n                    },\n                    numericI18nText: {\n                        zeroKey: 'ui.configuration.errorsPreventSave'\n                    }\" style=\"display: none;\"></div>\n                  <div class=\"edited-count\" data-bind=\"\n                    visible: editedValueCount() > 0 && !errorsPreventSave(),\n                    poFilterClick: {\n                        pouroverAccessor: getPouroverView,\n                        filter: 'status',\n                        alternative: editedFilterActive() ? 'all' : 'edited'\n                    },\n                    numericI18nText: {\n                        singleKey: 'ui.configuration.edited.countMessageSingle',\n                        multipleKey: 'ui.configuration.edited.countMessageMultiple',\n                        value: editedValueCount\n                    }\" style=\"display: none;\"></div>\n                  <div class=\"saved-count\" data-bind=\"\n                    visible: savedValueCount,\n                    numericI18nText: {\n                        singleKey: 'ui.configuration.saved.countMessageSingle',\n                        multipleKey: 'ui.configuration.saved.countMessageMultiple',\n                        value: savedValueCount\n                    }\" style=\"display: none;\"></div>\n                  <i data-bind=\"spinner: { spin: isSaving }\"></i>\n                  ");
// The reason field is bound to saveReason and shown only while saving is enabled. When
// showChangeReason is false, no reason input is written.
if (showChangeReason) {
jamonWriter.write("\n                  <div class=\"input-container\" data-bind=\"visible: enableSave\">");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.reasonForChange")  ), jamonWriter);
jamonWriter.write(":\n                    <input class=\"form-control save-reason\" data-bind=\"visible: enableSave, value: saveReason\" type=\"text\">\n                  </div>\n                  ");
}
// The save button's style and enabled state both follow enableSave. The CTRL+S text is only a
// hint, and any shortcut handling lives in the client module.
jamonWriter.write("\n                  <button class=\"btn btn-lg btn-large\" data-bind=\"click: saveChanges, css: { 'btn-primary': enableSave, 'btn-default': !enableSave() }, enable: enableSave\">\n                  ");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.saveConfiguration")  ), jamonWriter);
jamonWriter.write("\n                  <span class=\"small\">(CTRL+S)</span>\n                  </button>\n                </div><!-- .alignRight -->\n        </div><!-- .bottom-toolbar -->\n    </div><!-- .clearfix -->\n</div><!-- .");
org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf( containerClass ), jamonWriter);
jamonWriter.write(" -->\n\n");

    // The module's script is written before the inline require call below, so the module is
    // available when that call loads it.
    ProdScript prodScript = new ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/include/GenericConfigAndFilters");
// The query string is parsed only when splitting on '?' yields exactly two parts. Example:
// ".../config?q=port" gives {q: "port"}, while a URL with no '?' or with two of them gives {}.
jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\"cloudera/Util\",\"cloudera/cmf/include/GenericConfigAndFilters\"], function(Util, GenericConfigAndFilters) {\n  jQuery(function($) {\n    var hrefParts = Util.getWindowLocation().split('?');\n    var urlParameters = (hrefParts.length === 2) ?\n      Util.unparam(hrefParts[1]) : {};\n\n    var options = {\n      container: \".");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( containerClass ), jamonWriter);
jamonWriter.write("\",\n      defaultUpdateMessage: \"");
// Free-text string options go through Util.escapeForJS and then Jamon's JAVASCRIPT escaping before
// landing inside double-quoted JavaScript strings.
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(defaultUpdateMessage) ), jamonWriter);
jamonWriter.write("\",\n      metadataJsonUrl: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(metadataJsonUrl) ), jamonWriter);
jamonWriter.write("\",\n      allClustersJsonUrl: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(allClustersJsonUrl) ), jamonWriter);
jamonWriter.write("\",\n      isHostConfig: \"");
// isHostConfig is written inside quotes, so the client receives the text "true" or "false", not a
// boolean.
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( isHostConfig ), jamonWriter);
jamonWriter.write("\",\n      urlParameters: urlParameters,\n      searchQueryParameter: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(searchQueryParameter) ), jamonWriter);
jamonWriter.write("',\n      groupKeyParameter: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(groupKeyParameter) ), jamonWriter);
jamonWriter.write("',\n      groupParentParameter: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(groupParentParameter) ), jamonWriter);
// These labels reuse the same I18n keys as the status fragments above, so the panel text and the
// client-side filter labels stay identical.
jamonWriter.write("',\n      humanFilterValues: {\n        clearAll: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.clearAll") ), jamonWriter);
jamonWriter.write("',\n        error: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.error") ), jamonWriter);
jamonWriter.write("',\n        warning: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.warning") ), jamonWriter);
jamonWriter.write("',\n        edited: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.configuration.edited") ), jamonWriter);
jamonWriter.write("',\n        nonDefault: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.nonDefault") ), jamonWriter);
jamonWriter.write("',\n        override: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.configuration.hasOverrides") ), jamonWriter);
// This is null when the user had no saved settings for settingsKey. It is passed through
// Util.escapeForJS before JAVASCRIPT escaping.
jamonWriter.write("'\n      },\n      settingsJson: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(settingsJson) ), jamonWriter);
jamonWriter.write("\",\n      settingsKey: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(settingsKey) ), jamonWriter);
jamonWriter.write("\",\n      saveConfigTip: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("message.saveConfigTip") ), jamonWriter);
jamonWriter.write("',\n      customMessage: \"");
org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(customMessage) ), jamonWriter);
// editIndividualValues is written without quotes, so the client gets a JavaScript boolean literal
// here, unlike isHostConfig.
jamonWriter.write("\",\n      editIndividualValues: ");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( editIndividualValues ), jamonWriter);
jamonWriter.write("\n    };\n    var module = new GenericConfigAndFilters(options);\n  });\n});\n</script>\n");
}

  /**
   * Writes the right-hand links of the control row. It is called only from renderNoFlush, and only
   * when that row is written.
   */
  private void renderGroupsAndRollBackLink(final Writer jamonWriter)
    throws IOException
  {
    // A role-groups link needs a service to build its path, so it is omitted for host and SCM
    // configuration where service is null.
    if (service != null)
    {
jamonWriter.write("\n    <a class=\"btn btn-link btn-sm\" data-event-category=\"Configuration Buttons\" data-event=\"Role Groups Clicked\" href=\"");
org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.CONFIG_GROUPS, service) ), jamonWriter);
jamonWriter.write("\">");
org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.roleGroups") ), jamonWriter);
jamonWriter.write("</a>\n    ");
}
jamonWriter.write("\n    ");

    // The history link is always handed to ConfigHistoryLink. This method passes the host, SCM and
    // authority arguments through and adds no feature or null check of its own, even when service
    // is null.
    ConfigHistoryLink configHistoryLink = new ConfigHistoryLink(getTemplateManager());
    configHistoryLink.setIsHostConfig(isHostConfig);
    configHistoryLink.setRequiredAuthorities(requiredAuthorities);
    configHistoryLink.setIsScmConfig(isScmConfig);
    configHistoryLink.renderNoFlush(jamonWriter, service);
jamonWriter.write("\n");
  }

}
