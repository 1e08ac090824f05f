/*
 * Renders the health-issues panel in three steps: the HealthIssuesTemplates output, then a hidden
 * container, then an inline script. The container's Knockout bindings switch between a per-check
 * list and per-cluster entity sections. The script loads the client-side HealthIssues module,
 * builds it from the JSON and calls applyBindings. The JSON and the showTitle flag come from the
 * ImplData, which is filled in during construction. One panel id ties the markup to the script's
 * container option.
 */
package com.wellerix.server.web.cmf.include;

public class HealthIssuesImpl extends
        org.jamon.AbstractTemplateImpl implements
        com.wellerix.server.web.cmf.include.HealthIssues.Intf
{
    private final String healthIssuesJSON;
    private final boolean showTitle;
    // Fills in defaults for optional arguments the caller did not set.
    protected static com.wellerix.server.web.cmf.include.HealthIssues.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.HealthIssues.ImplData p_implData)
    {
        // The IsNotDefault flag is set only when a caller called setShowTitle, so an unset flag
        // means titles stay on. For example, a page that passes only the JSON gets true, while the
        // popup sets false before rendering.
        if(!p_implData.getShowTitle__IsNotDefault())
        {
            p_implData.setShowTitle(true);
        }
        return p_implData;
    }
    public HealthIssuesImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.HealthIssues.ImplData p_implData)
    {
        // Defaults must be applied before the fields below are read; otherwise showTitle would not
        // pick up its true default.
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        healthIssuesJSON = p_implData.getHealthIssuesJSON();
        showTitle = p_implData.getShowTitle();
    }

    
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // This id is used as the div id and again as the container selector, so the script receives
    // "#allHealthIssuesPanel" and finds this div.
    final java.lang.String id = "allHealthIssuesPanel";
    
    com.wellerix.server.web.cmf.include.HealthIssuesTemplates healthIssuesTemplates = new com.wellerix.server.web.cmf.include.HealthIssuesTemplates(getTemplateManager());
    healthIssuesTemplates.renderNoFlush(jamonWriter);
    
    jamonWriter.write("\n");
    jamonWriter.write("\n");
    jamonWriter.write("<div class=\"all-health-issues\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    // The div starts with display:none and shows only once the visible:true binding takes effect
    // after applyBindings, so unbound markup is not displayed. Here showTitle decides whether the
    // 'All' toggle and the per-cluster header links appear.
    jamonWriter.write("\" data-bind=\"visible: true\" style=\"display: none\">\n  <!-- ko template: {name: 'template-health-issues-view'} --><!-- /ko -->\n\n  <div class=\"tab-content well\">\n    <!-- ko template: {name: 'template-health-issues-filter'} --><!-- /ko -->\n    <!-- ko template: {name: 'template-health-issues-no-results'} --><!-- /ko -->\n    <ul class=\"list-unstyled unstyled\" data-bind=\"visible: view() === 'CHECK' && !isNoResults()\">\n        <li>\n            <a href=\"#\" aria-role=\"button\" data-bind=\"click: toggleChecks, visible: unhealthyCheckRows().length > 0 && showTitle\">\n                <h2>\n                    <i class=\"cui-chevron\" data-bind=\"css: {'cui-chevron-down': showChecks}\"></i>\n                    <span data-bind=\"i18n: 'ui.all'\"></span>\n                </h2>\n            </a>\n            <!-- ko template: {name: 'template-health-issues-check-list'} --><!-- /ko -->\n        </li>\n    </ul>\n\n      <ul class=\"list-unstyled unstyled\" data-bind=\"visible: view() === 'ENTITY' && !isNoResults()\">\n          <!-- ko foreach: unhealthyEntitySections -->\n              <li>\n                  <a href=\"#\" aria-role=\"button\" data-bind=\"click: function() { $parent.toggleCluster(clusterName) }, visible: $parent.showTitle\">\n                      <h2>\n                          <i class=\"cui-chevron\" data-bind=\"css: {'cui-chevron-down': !$parent.isClusterCollapsed(clusterName)}\"></i>\n                          <span data-bind=\"text: clusterName\"></span>\n                      </h2>\n                  </a>\n                  <!-- ko template: {name: 'template-health-issues-entity-list'} --><!-- /ko -->\n              </li>\n          <!-- /ko -->\n      </ul>\n  </div>\n</div>\n\n");
    
    com.wellerix.server.web.common.include.ProdScript prodScript = new com.wellerix.server.web.common.include.ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/include/HealthIssues");
    
    jamonWriter.write("\n");
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([ 'cloudera/cmf/include/HealthIssues' ], function(HealthIssues) {\n    jQuery(function($) {\n        var options = {\n            data: ");
    // The JSON goes through Util.escapeForJS and is then written with no further escaping. It
    // therefore lands in the options object as a script value, not wrapped in quotes.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.Util.escapeForJS(healthIssuesJSON) ), jamonWriter);
    jamonWriter.write(",\n            showTitle: ");
    // A boolean prints as true or false, which gives the module a JavaScript boolean literal.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( showTitle ), jamonWriter);
    jamonWriter.write(",\n            displayLimit: 20,\n            mgmtClusterName: null,\n            container: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\"\n        };\n        var module = new HealthIssues(options);\n        module.applyBindings();\n    });\n});\n</script>\n");
  }

}
