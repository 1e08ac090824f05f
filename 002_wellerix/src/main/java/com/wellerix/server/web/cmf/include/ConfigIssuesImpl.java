/*
 * Implementation half of the configuration issues template. Its constructor first fills in
 * defaults for optional arguments the caller left unset, then copies all three arguments into
 * final fields. renderNoFlush then writes, in order: the shared client templates, the hidden panel
 * markup, the production script include for the module, and an inline script. That script loads
 * the module, builds an options object from the fields and the panel id, and applies the bindings
 * once the page is ready.
 */
package com.wellerix.server.web.cmf.include;

/**
 * Renders the configuration issues panel: shared client templates, hidden markup bound by a client
 * module, then a script that starts that module on the panel with the actionables it was given.
 */
public class ConfigIssuesImpl extends
        org.jamon.AbstractTemplateImpl implements
        com.wellerix.server.web.cmf.include.ConfigIssues.Intf
{
    /**
     * These fields are fixed at construction, so every render of this instance uses the same
     * values.
     */
    private final String actionablesJSON;
    private final boolean showTitle;
    private final boolean dialogMode;
    // Fills in defaults for optional arguments the caller did not set.
    protected static com.wellerix.server.web.cmf.include.ConfigIssues.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.ConfigIssues.ImplData p_implData)
    {
        // Example: if the caller called setShowTitle(false), the flag is true and false is kept.
        // If the caller never called it, showTitle becomes true.
        if(!p_implData.getShowTitle__IsNotDefault())
        {
            p_implData.setShowTitle(true);
        }
        if(!p_implData.getDialogMode__IsNotDefault())
        {
            p_implData.setDialogMode(false);
        }
        return p_implData;
    }
    public ConfigIssuesImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.ConfigIssues.ImplData p_implData)
    {
        // The defaults are applied within the super call's argument, so they are in place before
        // the fields below read the ImplData.
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        actionablesJSON = p_implData.getActionablesJSON();
        showTitle = p_implData.getShowTitle();
        dialogMode = p_implData.getDialogMode();
    }


  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The same id is used for the element and for the module's container selector.
    final java.lang.String id = "allConfigIssuesPanel";

    com.wellerix.server.web.cmf.include.ConfigIssuesTemplates configIssuesTemplates = new com.wellerix.server.web.cmf.include.ConfigIssuesTemplates(getTemplateManager());
    configIssuesTemplates.renderNoFlush(jamonWriter);

    jamonWriter.write("\n");
    jamonWriter.write("\n");
    jamonWriter.write("<div class=\"all-config-issues\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    // The inline display:none hides the panel until the visible: true binding takes effect, so
    // unbound markup is not shown. Each group's header link appears only when showTitle is true,
    // and it toggles that group by its key.
    jamonWriter.write("\" data-bind=\"visible: true\" style=\"display: none\">\n  <div class=\"tab-content well\">\n    <!-- ko template: {name: 'template-config-issues-filter'} --><!-- /ko -->\n    <!-- ko template: {name: 'template-config-issues-no-results'} --><!-- /ko -->\n    <ul class=\"list-unstyled unstyled\" data-bind=\"visible: !isNoResults()\">\n      <!-- ko foreach: actionablesBySelectedGroup -->\n        <li>\n          <a href=\"#\" aria-role=\"button\" data-bind=\"click: function() { $parent.toggle(key) }, visible: $parent.showTitle\">\n            <h2>\n              <i class=\"cui-chevron\" data-bind=\"css: {'cui-chevron-down': !$parent.isCollapsed(key)}\"></i>\n              <span data-bind=\"text: key\"></span>\n              <span data-bind=\"text: ' (' + values().length + ')'\"></span>\n            </h2>\n          </a>\n          <!-- ko template: {name: 'template-config-issues-table'} --><!-- /ko -->\n        </li>\n      <!-- /ko -->\n    </ul>\n  </div>\n</div>\n\n");

    com.wellerix.server.web.common.include.ProdScript prodScript = new com.wellerix.server.web.common.include.ProdScript(getTemplateManager());
    // The module path given here is the same one the inline require call loads below.
    prodScript.renderNoFlush(jamonWriter, "wellerix/cmf/include/ConfigIssues");

    jamonWriter.write("\n");
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([ 'wellerix/cmf/include/ConfigIssues' ], function(ConfigIssues) {\n    jQuery(function($) {\n        var options = {\n            data: ");
    // No HTML escaping here; the JSON is placed as a script literal and only the JS escape applies.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.Util.escapeForJS(actionablesJSON) ), jamonWriter);
    jamonWriter.write(",\n            showTitle: ");
    // showTitle and dialogMode are booleans, so each is written as a bare true or false literal in
    // the options object.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( showTitle ), jamonWriter);
    jamonWriter.write(",\n            dialogMode: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( dialogMode ), jamonWriter);
    jamonWriter.write(",\n            container: \"#");
    // The selector is "#" followed by the id, so it matches the id attribute written on the panel
    // above.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\"\n        };\n        var module = new ConfigIssues(options);\n        module.applyBindings();\n    });\n});\n</script>\n");
  }

}
