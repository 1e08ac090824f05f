/*
 * Renders the cluster status section: a localized "Status" heading with a hidden spinner and empty
 * placeholder divs. It also writes a status section whose inner div is filled in by client script.
 * Next comes a script include for the page module, then an inline script that loads the same
 * module and constructs a ClusterStatusPage. The script receives the cluster name, the selectors
 * of the elements written here, the content URL and the three boolean flags.
 */
package com.wellerix.server.web.cmf.include;

public class ClusterStatusPageStatusImpl
extends org.jamon.AbstractTemplateImpl
implements com.wellerix.server.web.cmf.include.ClusterStatusPageStatus.Intf
{
  protected static ClusterStatusPageStatus.ImplData __jamon_setOptionalArguments(ClusterStatusPageStatus.ImplData p_implData)
  {
    return p_implData;
  }
  
  
  public ClusterStatusPageStatusImpl(org.jamon.TemplateManager p_templateManager, ClusterStatusPageStatus.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    clusterName = p_implData.getClusterName();
    contentURL = p_implData.getContentURL();
    enableEmbeddedDBCheck = p_implData.getEnableEmbeddedDBCheck();
    hasClusterAdminAuthority = p_implData.getHasClusterAdminAuthority();
    hasGlobalClusterAdminAuthority = p_implData.getHasGlobalClusterAdminAuthority();
  }
  
  private final String clusterName;
  private final String contentURL;
  private final boolean enableEmbeddedDBCheck;
  private final boolean hasClusterAdminAuthority;
  private final boolean hasGlobalClusterAdminAuthority;
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // contentId becomes "statusPaneContent". Both ids appear as element ids in the markup and
    // again, prefixed with #, as selectors in the script options, so the two uses must stay equal.
    final String id = "statusPane", contentId = id + "Content";
    
    // The same module path is used for the script include and for the require call, so both refer
    // to one module.
    final String jsPath = "cloudera/cmf/clusters/ClusterStatusPage";
    
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.status"))
      , jamonWriter);
    jamonWriter.write(" <i class=\"status-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i></h2>\n\n<div id=\"dataContextServices\"></div>\n\n<section id=\"");
    // Element ids are written inside double-quoted HTML attributes, hence strict HTML escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(id)
      , jamonWriter);
    jamonWriter.write("\" class=\"status-section\">\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(contentId)
      , jamonWriter);
    jamonWriter.write("\"></div>\n</section>\n\n<div id=\"dataContexts\"></div>\n\n");
    com.wellerix.server.web.common.include.ProdScript prodScript = null;
    prodScript = new com.wellerix.server.web.common.include.ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, jsPath);
    // The module path is emitted inside a single-quoted JavaScript string, so it uses JavaScript
    // escaping.
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(jsPath)
      , jamonWriter);
    jamonWriter.write("' ], function(ClusterStatusPage) {\n    jQuery(function($){\n        var options = {\n            clusterName: \"");
    // The cluster name lands inside a double-quoted JavaScript string. JavaScript escaping keeps a
    // quote or backslash in the name from ending that literal early.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(clusterName)
      , jamonWriter);
    jamonWriter.write("\",\n            containerSelector: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id)
      , jamonWriter);
    jamonWriter.write("\",\n            contentSelector: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(contentId)
      , jamonWriter);
    jamonWriter.write("\",\n            currentMode: true,\n            ajaxURL: \"");
    // The content URL is placed in a JavaScript string the same way.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(contentURL)
      , jamonWriter);
    jamonWriter.write("\",\n            smonRequestFailedSelector: \".smon-request-failed-message\",\n            hmonRequestFailedSelector: \".hmon-request-failed-message\",\n            embeddedDbWarningSelector: \".using-embedded-db-warning-message\",\n            enableEmbeddedDBCheck: ");
    // The booleans are written as bare JavaScript literals. Their text is only true or false,
    // which HTML escaping leaves unchanged.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(enableEmbeddedDBCheck)
      , jamonWriter);
    jamonWriter.write(",\n            hasClusterAdminAuthority: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(hasClusterAdminAuthority)
      , jamonWriter);
    jamonWriter.write(",\n            hasGlobalClusterAdminAuthority: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(hasGlobalClusterAdminAuthority)
      , jamonWriter);
    // The page object is created inside jQuery's ready callback, after the module has loaded.
    jamonWriter.write(",\n            failedMessagesSelector: \".failed-messages-container\"\n        };\n        var page = new ClusterStatusPage(options);\n    });\n});\n</script>\n");
  }
}
