/*
 * Renders a chart page section with a stylesheet, a time-range selector, a search box, a
 * collapse-all link and one collapsible section per view, then writes a script that creates a
 * client-side ExhaustiveViewContainer. renderNoFlush writes the panel, calls the search-box and
 * all-views helpers, and then loops over the views a second time to emit one options object per
 * view. Both loops derive the element id "charts-<index>" from the same list position, so the
 * empty div and the script's container selector always line up. The constructor copies the views,
 * the context and the admin flag into fields, and rendering only reads them.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.include.QueryFeedback;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.TimeRangeSelection;
import com.google.common.collect.ImmutableList;

import java.util.Map;

public class ExhaustiveViewContainerImpl extends org.jamon.AbstractTemplateImpl
  implements ExhaustiveViewContainer.Intf
{
  
  /**
   * Returns the data unchanged because this template declares no optional arguments; it runs
   * before the superclass constructor sees the data.
   */
  protected static ExhaustiveViewContainer.ImplData __jamon_setOptionalArguments(ExhaustiveViewContainer.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ExhaustiveViewContainerImpl(org.jamon.TemplateManager p_manager, ExhaustiveViewContainer.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    // The context may be null; the script loop then leaves out the context key for every view.
    views = p_implData.getViews();
    context = p_implData.getContext();
    hasAdminAuthority = p_implData.getHasAdminAuthority();
  }
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      Css __jamon_css_0 = new Css(getTemplateManager());
      __jamon_css_0.renderNoFlush(jamonWriter, "/static/cms/css/chart.css" );
      jamonWriter.write("\n\n<div class=\"form-inline cmf-search-panel\">\n  <div class=\"pull-right\">\n    ");
      {
        {
          TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
          timeRangeSelection.renderNoFlush(jamonWriter);
        }
      }
      jamonWriter.write("\n  </div>\n  ");
      __jamon_innerUnit__renderSearchBox(jamonWriter);
      jamonWriter.write("\n  <a href=\"#\" class=\"btn btn-link CollapseAllLink\" data-collapsible-all-container=\".all-views-container\">\n    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.collapseAll") ), jamonWriter);
      jamonWriter.write("\n  </a>\n  <i class=\"charts-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i>\n</div>\n\n<div class=\"all-views-container\">\n  ");
      __jamon_innerUnit__renderAllViews(jamonWriter);
      jamonWriter.write("\n</div>\n\n");

      // Both flags are computed once and written identically into every view's options.
      boolean enableEditing = ViewUtils.isDashboardUser();
      boolean enableTriggers = hasAdminAuthority;
    
      jamonWriter.write("<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/view/ExhaustiveViewContainer\", \"cloudera/chart/TimeRange\" ], function(ExhaustiveViewContainer, TimeRange) {\n    jQuery(function($) {\n        var viewContainerOptions = [];\n        var views = [];\n        ");
      // The index must follow the same order as the loop in renderAllViews: the third view (i = 2)
      // gets the div id charts-2 there and the container "#charts-2" here.
      for (int i = 0; i < views.size(); i++) {
        jamonWriter.write("\n            views.push(");
        // The view is serialized as JSON and written without further escaping, so it lands in the
        // script as an object literal; getDisplayName is excluded from JSON, so the next lines add
        // displayName by hand.
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil.valueAsString(views.get(i))) ), jamonWriter);
        jamonWriter.write(");\n            views[views.length - 1].displayName = \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(views.get(i).getDisplayName()) ), jamonWriter);
        jamonWriter.write("\";\n            viewContainerOptions.push({\n                container: \"#charts-");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( i ), jamonWriter);
        jamonWriter.write("\",\n                view: views[views.length - 1],\n                ");
        // With no context, the options object simply lacks the key instead of carrying null.
        if (context != null) {
          jamonWriter.write("\n                context: ");
          org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil.valueAsString(context)) ), jamonWriter);
          jamonWriter.write(",\n                ");
        }
        jamonWriter.write("\n                enableEditing: ");
        // Writes the boolean as the literal true or false, which the script reads as a JavaScript
        // boolean.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( enableEditing ), jamonWriter);
        jamonWriter.write(",\n                enableRemoving: false,\n                enableExporting: true,\n                enableEnlarging: true,\n                enableLoadAll: false,\n                enableTriggers: ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( enableTriggers ), jamonWriter);
        jamonWriter.write("\n            });\n        ");
      }
      // The search input id here must match the id written by renderSearchBox.
      jamonWriter.write("\n\n        var options = {\n            viewContainerOptions: viewContainerOptions,\n            searchInputElement: \"#searchForCharts\",\n            searchClearElement: \"#clearSearchForCharts\"\n        };\n        var page = new ExhaustiveViewContainer(options);\n    });\n});\n</script>\n\n");
    }
    
  }
  
  private void __jamon_innerUnit__renderSearchBox(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The placeholder is strictly HTML-escaped because it sits inside an attribute value.
    jamonWriter.write("<div class=\"cui-search search-box inlineBlock\">\n    <input type=\"search\" class=\"form-control input-xxlarge\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.search") ), jamonWriter);
    jamonWriter.write("\" id=\"searchForCharts\"/>\n</div>\n");
  }
  
  private void __jamon_innerUnit__renderAllViews(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      {
        // Query feedback is written once, before all the sections.
        QueryFeedback queryFeedback = new QueryFeedback(getTemplateManager());
        queryFeedback.renderNoFlush(jamonWriter);
      }
    }
    jamonWriter.write("\n");
    for (int i = 0; i < views.size(); i++) {
      jamonWriter.write("\n");

      View view = views.get(i);
      // The id is derived from the list position, not from anything in the view, so reordering
      // views changes which element each one binds to.
      String viewId = "charts-" + i;
    
      // The toggler's selector targets this same section's div, so collapsing affects only this
      // view.
      jamonWriter.write("<section class=\"chart-section\">\n        <h3 class=\"chart-section-heading\">\n           <a href=\"#\" class=\"Toggler\" data-element-selector=\"#");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( viewId ), jamonWriter);
      jamonWriter.write("\">\n               <i class=\"cui-chevron cui-chevron-down\"></i> ");
      // The heading uses the display name, which may be a localized string built from the view's
      // resource id rather than its plain name.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( view.getDisplayName() ), jamonWriter);
      jamonWriter.write("\n           </a>\n        </h3>\n        <div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( viewId ), jamonWriter);
      jamonWriter.write("\"></div>\n    </section>\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Its order defines the charts-<index> ids used in both loops.
   */
  private final ImmutableList<View> views;
  private final Map<String, String> context;
  private final boolean hasAdminAuthority;
}
