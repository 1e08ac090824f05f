/*
 * Renders the HTML page for a chart view and the script that starts its client-side module. The
 * constructor first fills every unset optional argument with its default through
 * __jamon_setOptionalArguments, then copies all values into final fields. renderNoFlush reads only
 * those fields and writes, without flushing, a stylesheet include, an optional title, a filter
 * form with a time range selector and an optional description. Next comes one of two chart
 * layouts, chosen by whether chartsLibrary is null. It ends with a script that passes the fields
 * as options to the page module; the data-bind attributes in the markup depend on that module
 * being bound.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.include.QueryFeedback;
import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.TimeRangeSelection;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class SimpleViewImpl extends AbstractTemplateImpl implements SimpleView.Intf
{
  
  /**
   * Gives each optional argument the caller left unset its default and returns the same ImplData
   * object, changed in place; values the caller set stay as they are. pageDescription, context,
   * entities and chartsLibrary default to null, which makes renderNoFlush skip the blocks that use
   * them. The flags default to triggers off, and standalone page, load-all and filters on.
   */
  protected static SimpleView.ImplData __jamon_setOptionalArguments(SimpleView.ImplData p_implData)
  {
    if(!p_implData.getEnableTriggers__IsNotDefault())
    {
      p_implData.setEnableTriggers(false);
    }
    if(!p_implData.getDefaultFilter__IsNotDefault())
    {
      p_implData.setDefaultFilter("");
    }
    if(!p_implData.getAllEntitiesLabel__IsNotDefault())
    {
      p_implData.setAllEntitiesLabel("");
    }
    if(!p_implData.getPageDescription__IsNotDefault())
    {
      p_implData.setPageDescription(null);
    }
    if(!p_implData.getContext__IsNotDefault())
    {
      p_implData.setContext(null);
    }
    if(!p_implData.getEntities__IsNotDefault())
    {
      p_implData.setEntities(null);
    }
    if(!p_implData.getEntityType__IsNotDefault())
    {
      p_implData.setEntityType("");
    }
    if(!p_implData.getEnableEditing__IsNotDefault())
    {
      // The editing default depends on ViewUtils.isDashboardUser() and is computed once, when the
      // template is built, not at render time.
      p_implData.setEnableEditing(ViewUtils.isDashboardUser());
    }
    if(!p_implData.getStandalonePage__IsNotDefault())
    {
      p_implData.setStandalonePage(true);
    }
    if(!p_implData.getEntitiesHeader__IsNotDefault())
    {
      p_implData.setEntitiesHeader("");
    }
    if(!p_implData.getEnableLoadAll__IsNotDefault())
    {
      p_implData.setEnableLoadAll(true);
    }
    if(!p_implData.getShowFilters__IsNotDefault())
    {
      p_implData.setShowFilters(true);
    }
    if(!p_implData.getChartsLibrary__IsNotDefault())
    {
      p_implData.setChartsLibrary(null);
    }
    if(!p_implData.getFilterPlaceholderExample__IsNotDefault())
    {
      p_implData.setFilterPlaceholderExample("");
    }
    return p_implData;
  }
  
  public SimpleViewImpl(TemplateManager p_templateManager, SimpleView.ImplData p_implData)
  {
    // Defaults have to be applied inside the super call, because the getters below must read the
    // filled-in values from the same ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // pageTitle and getViewUrl have no defaults here and come straight from the caller; a null
    // pageTitle leaves out the heading.
    pageTitle = p_implData.getPageTitle();
    getViewUrl = p_implData.getGetViewUrl();
    enableTriggers = p_implData.getEnableTriggers();
    defaultFilter = p_implData.getDefaultFilter();
    allEntitiesLabel = p_implData.getAllEntitiesLabel();
    pageDescription = p_implData.getPageDescription();
    context = p_implData.getContext();
    entities = p_implData.getEntities();
    entityType = p_implData.getEntityType();
    enableEditing = p_implData.getEnableEditing();
    standalonePage = p_implData.getStandalonePage();
    entitiesHeader = p_implData.getEntitiesHeader();
    enableLoadAll = p_implData.getEnableLoadAll();
    showFilters = p_implData.getShowFilters();
    chartsLibrary = p_implData.getChartsLibrary();
    filterPlaceholderExample = p_implData.getFilterPlaceholderExample();
  }
  
  /**
   * Writes the whole page in document order. Nested templates such as Css, TimeRangeSelection,
   * QueryFeedback and ProdScript write into the same writer at the point where they are created,
   * so moving their blocks moves their output.
   */
  @Override public void renderNoFlush(final Writer jamonWriter) throws IOException
  {
    
    // The heading tag is always h1; only its CSS class changes. A standalone page gets "h1" and an
    // embedded one gets "h2".
    String titleClass = standalonePage ? "h1" : "h2";
    
    {
      Css css = new Css(getTemplateManager());
      // The view's stylesheet is included before any page markup.
      css.renderNoFlush(jamonWriter, "/static/cms/css/SimpleView.css");
    }
    jamonWriter.write("\n\n<div class=\"simple-view-page-container\">\n\n    ");
    if(pageTitle != null)
    {
      jamonWriter.write("<h1 class=\"");
      // Attribute values go through STRICT_HTML escaping, while element text such as the title
      // uses HTML escaping.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(titleClass), jamonWriter);
      jamonWriter.write("\">");
      Escaping.HTML.write(StandardEmitter.valueOf(pageTitle), jamonWriter);
      jamonWriter.write("</h1>\n\n    ");
    }
    jamonWriter.write("<div class=\"form-inline cmf-search-panel\">\n      <div class=\"pull-right\">\n        ");
    {
      TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
      timeRangeSelection.renderNoFlush(jamonWriter);
    }
    // The filter form starts with display:none and is shown by its visible binding on showFilters
    // once the script has bound the page.
    jamonWriter.write("\n      </div>\n\n        <form class=\"input-append inlineBlock search-box\"\n              data-bind=\"visible: showFilters, submit: loadView, css: { 'cui-search': !hasSections }\"\n            style=\"display: none\">\n            <input type=\"search\" class=\"form-control query input-xlarge\"\n                placeholder=\"");
    // filterPlaceholderExample is passed as an argument to the localized placeholder message, so
    // it is escaped together with the translated text.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.filterViewPlaceholder", filterPlaceholderExample)), jamonWriter);
    jamonWriter.write("\"\n                data-bind=\"value: filter, visible: !hasSections\">\n            <button class=\"btn btn-default\" type=\"submit\" data-bind=\"visible: !hasSections\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.filter")), jamonWriter);
    jamonWriter.write("</button>\n            <a href=\"#\" data-bind=\"click: toggleDescriptions, visible: true, text: showDescriptionsLabel\" style=\"display: none;\"></a>\n        </form>\n    </div>\n\n    ");
    if(pageDescription != null)
    {
      jamonWriter.write("\n    <p class=\"page-description\">\n        ");
      // The description is written with no escaping, so callers can pass markup that appears as-is
      // inside the paragraph.
      Escaping.NONE.write(StandardEmitter.valueOf(pageDescription ), jamonWriter);
      jamonWriter.write("\n    </p>\n    ");
    }
    jamonWriter.write("\n\n    ");
    // A non-null chartsLibrary selects the two-pane layout: sections and entities on the left,
    // topic tabs and charts on the right. With null there is a single chart pane. Both branches
    // emit QueryFeedback and the div with id simpleViewContainer, which the script targets as
    // "#simpleViewContainer".
    if(chartsLibrary != null)
    {
      // Within each section, the text filter box appears only when the entities are displayed and
      // there are more than 10 of them. When entities are not displayed, the search form below is
      // shown in its place.
      jamonWriter.write("\n    <div class=\"clearfix entities-and-charts\" data-bind=\"visible: true\" style=\"display: none;\">\n        <div class=\"entities-pane\">\n            <ul class=\"nav nav-list\">\n            <!-- ko foreach: sections -->\n                <li data-bind=\"css: {current: $root.selectedSection().name === name, active: $root.selectedSection().name === name && !$root.selectedEntity()}\">\n                    <!-- ko if: entityType !== null && (entities.length > 0 || !displayEntities) -->\n                        <span class=\"collapse-link\" data-bind=\"visible: !collapsed(), click: function() { $root.toggleSection($data) }\">\n                            <i class=\"cui-chevron cui-chevron-down\" data-bind=\"css: {'cui-chevron-white': $root.selectedSection().name === name && !$root.selectedEntity()}\"></i>\n                        </span>\n                        <span class=\"expand-link\" data-bind=\"visible: collapsed, click: function() { $root.toggleSection($data) }\">\n                            <i class=\"cui-chevron\" data-bind=\"css: {'cui-chevron-white': $root.selectedSection().name === name && !$root.selectedEntity()}\"></i>\n                        </span>\n                    <!-- /ko -->\n                    <a href=\"#\" class=\"section-link\" data-bind=\"text: displayName, click: function() { $root.sectionClicked($data) } \"></a>\n                    <!-- ko if: entityType !== null && (entities.length > 0 || !displayEntities) -->\n                    <div class=\"entities\" data-bind=\"visible: !collapsed()\">\n                        <div class=\"entity-filter\" data-bind=\"visible: displayEntities && entities.length > 10\">\n                            <input type=\"text\" class=\"form-control input-xlarge\"\n                                data-bind=\"value: entityFilterValue, valueUpdate: 'afterkeyup'\"\n                                placeholder=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.filter")), jamonWriter);
      jamonWriter.write("\"/>\n                        </div>\n                        <form class=\"entity-filter\" data-bind=\"visible: !displayEntities, submit: search\">\n                            <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"value: entitySearchValue\" placeholder=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.searchByName")), jamonWriter);
      jamonWriter.write("\"/>\n                            <p>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.chartslibrary.tooManyEntities")), jamonWriter);
      // The "no records" item is shown only when the filtered entity list is empty.
      jamonWriter.write("</p>\n                        </form>\n                        <ul class=\"nav nav-list\" data-bind=\"visible: displayEntities\">\n                            <!-- ko foreach: filteredEntities -->\n                            <li data-bind=\"css: {active: $root.selectedSection().name === $parent.name && $root.selectedEntity() && $root.selectedEntity().name === name }\">\n                                <a target=\"#\" data-bind=\"text: displayName, click: function() { $root.entityClicked($data) } \"></a>\n                            </li>\n                            <!-- /ko -->\n                            <li class=\"text-muted text-center\" data-bind=\"visible: filteredEntities().length === 0\">\n                                ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("ui.dataTable.sZeroRecords")), jamonWriter);
      jamonWriter.write("\n                            </li>\n                        </ul>\n                    </div>\n                    <!-- /ko -->\n                </li>\n            <!-- /ko -->\n            </ul>\n        </div>\n        <div class=\"charts-pane\" data-bind=\"css: {'multiple-topics': currentTopics() && currentTopics().length > 1}\">\n            <ul class=\"nav nav-tabs\" data-bind=\"visible: currentTopics() && currentTopics().length > 1\">\n                 <!-- ko foreach: currentTopics -->\n                    <li data-bind=\"css: {active: $root.selectedTopic().name === name}\" class=\"active\">\n                        <a href=\"#\" data-bind=\"text: displayName, click: function() { $root.topicClicked($data) } \"></a>\n                    </li>\n                 <!-- /ko -->\n            </ul>\n            <div class=\"tab-content\">\n                ");
      {
        QueryFeedback queryFeedback = new QueryFeedback(getTemplateManager());
        queryFeedback.renderNoFlush(jamonWriter);
      }
      jamonWriter.write("\n                <div id=\"simpleViewContainer\"></div>\n            </div>\n        </div>\n    </div>\n    ");
    }
    else
    {
      jamonWriter.write("\n    <div class=\"clearfix\">\n        <div class=\"charts-pane\">\n            ");
      {
        QueryFeedback queryFeedback = new QueryFeedback(getTemplateManager());
        queryFeedback.renderNoFlush(jamonWriter);
      }
      jamonWriter.write("\n            <div id=\"simpleViewContainer\"></div>\n        </div>\n    </div><!-- .clearfix -->\n    ");
    }
    jamonWriter.write("\n</div>\n\n");
    {
      ProdScript prodScript = new ProdScript(getTemplateManager());
      // The module's script include is emitted before the inline script that requires the same
      // module name.
      prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/view/SimpleViewPage");
    }
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/view/SimpleViewPage\" ], function(SimpleViewPage) {\n    jQuery(function($) {\n        var options = {\n            container: '.simple-view-page-container',\n            getViewUrl: \"");
    // String options are put through Util.escapeForJS and then JAVASCRIPT escaping, because they
    // are written inside double-quoted JavaScript string literals.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(getViewUrl )), jamonWriter);
    jamonWriter.write("\",\n            showFilters: ");
    // Booleans are written as the bare words true or false, which form JavaScript boolean
    // literals. HTML escaping leaves them unchanged.
    Escaping.HTML.write(StandardEmitter.valueOf(showFilters ), jamonWriter);
    jamonWriter.write(",\n            defaultFilter: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(defaultFilter )), jamonWriter);
    jamonWriter.write("\",\n            entityType: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(entityType )), jamonWriter);
    jamonWriter.write("\",\n            ");
    // chartsLibrary is written as a JSON literal: it is serialized with JsonUtil, passed through
    // escapeForJS and written with no further escaping. When it is null the key is left out, so
    // the client sees it as undefined. Each optional key carries its own trailing comma, so the
    // object literal stays valid whichever keys are present.
    if(chartsLibrary != null)
    {
      jamonWriter.write("\n                chartsLibrary: ");
      Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(chartsLibrary ))), jamonWriter);
      jamonWriter.write(",\n            ");
    }
    jamonWriter.write("\n            ");
    // The entities map is embedded the same way, and only when it is non-null.
    if(entities != null)
    {
      jamonWriter.write("\n                entities: ");
      Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(entities ))), jamonWriter);
      jamonWriter.write(",\n            ");
    }
    jamonWriter.write("\n            viewContainerOptions: {\n                container: \"#simpleViewContainer\",\n                ");
    // Context is placed inside viewContainerOptions rather than at the top level, so it goes to
    // the chart container and not to the page module itself.
    if(context != null)
    {
      jamonWriter.write("\n                context: ");
      Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(context ))), jamonWriter);
      jamonWriter.write(",\n                ");
    }
    jamonWriter.write("\n                enableEditing: ");
    Escaping.HTML.write(StandardEmitter.valueOf(enableEditing ), jamonWriter);
    // Removing is always off and exporting and enlarging are always on; only editing, load-all and
    // triggers come from fields.
    jamonWriter.write(",\n                enableRemoving: false,\n                enableExporting: true,\n                enableEnlarging: true,\n                enableLoadAll: ");
    Escaping.HTML.write(StandardEmitter.valueOf(enableLoadAll ), jamonWriter);
    jamonWriter.write(",\n                enableTriggers: ");
    Escaping.HTML.write(StandardEmitter.valueOf(enableTriggers ), jamonWriter);
    jamonWriter.write(",\n                showDescription: true,\n                // We load each chart individually so each gets its own limit.\n                tsqueryFetcherBucketSize: 1\n            }\n        };\n        var module = new SimpleViewPage(options);\n        module.applyBindings();\n    });\n});\n</script>\n");
  }
  
  /**
   * All fields are set once in the constructor from the defaulted ImplData and are only read
   * afterwards.
   */
  private final String pageTitle;
  private final String getViewUrl;
  private final boolean enableTriggers;
  private final String defaultFilter;
  private final String allEntitiesLabel;
  private final String pageDescription;
  /**
   * Serialized as JSON into viewContainerOptions.context when non-null.
   */
  private final Map<String,String> context;
  /**
   * Keyed by strings, each value a list of entity descriptions; serialized as JSON into the
   * entities option when non-null.
   */
  private final Map<String,List<ViewFactory.EntityDescription>> entities;
  private final String entityType;
  private final boolean enableEditing;
  private final boolean standalonePage;
  private final String entitiesHeader;
  private final boolean enableLoadAll;
  private final boolean showFilters;
  /**
   * Its null-ness chooses between the two-pane and single-pane layouts and decides whether the
   * chartsLibrary option is written.
   */
  private final ViewFactory.ChartsLibrary chartsLibrary;
  private final String filterPlaceholderExample;
}
