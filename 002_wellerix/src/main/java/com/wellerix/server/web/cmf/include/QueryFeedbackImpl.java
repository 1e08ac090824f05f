/*
 * Renders a feedback block with an error list and a warning list inside one wrapper div, followed
 * by a script that creates two client-side QueryFeedback objects bound to those lists. The
 * constructor first fills defaults for any optional argument the caller left unset and then copies
 * the three values into final fields. renderNoFlush builds CSS selectors from the wrapper class so
 * that each script object finds its own list and listens for its own event name.
 */
package com.wellerix.server.web.cmf.include;

public class QueryFeedbackImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.QueryFeedback.Intf
{
  /**
   * A default is applied only where the caller never set the argument, as the __IsNotDefault flag
   * records, so an explicit value equal to the default is kept. This must run before the fields
   * are read, which is why the constructor calls it inside the super call.
   */
  static protected com.wellerix.server.web.cmf.include.QueryFeedback.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.QueryFeedback.ImplData p_implData)
  {
    if(!p_implData.getContainerClass__IsNotDefault())
    {
      p_implData.setContainerClass("chart-feedback");
    }
    if(!p_implData.getErrorEventName__IsNotDefault())
    {
      p_implData.setErrorEventName("chartErrorsChanged");
    }
    if(!p_implData.getWarningEventName__IsNotDefault())
    {
      p_implData.setWarningEventName("chartWarningsChanged");
    }
    return p_implData;
  }
  private final String containerClass;
  private final String errorEventName;
  private final String warningEventName;
  
  public QueryFeedbackImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.QueryFeedback.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    containerClass = p_implData.getContainerClass();
    errorEventName = p_implData.getErrorEventName();
    warningEventName = p_implData.getWarningEventName();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
        // The wrapper class is used both as a class attribute and as a class selector, so it
        // should be a single class name. With the default value the selectors are ".chart-feedback
        // .query-errors" and ".chart-feedback .query-warnings".
        final String errorContainerSelector = "." + containerClass + " .query-errors";
        final String warningContainerSelector = "." + containerClass + " .query-warnings";
      
    jamonWriter.write("<div class=\"");
    // Strict HTML escaping is used because the value lands inside a quoted attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerClass ), jamonWriter);
    jamonWriter.write("\">\n    <div class=\"query-feedback query-errors alert alert-danger\">\n        <ul class=\"feedback-list list-unstyled\"></ul>\n    </div>\n    <div class=\"query-feedback query-warnings alert alert-warning\">\n        <ul class=\"feedback-list list-unstyled\"></ul>\n    </div>\n</div>\n\n");
    // This module path is the same one that the inline require call below loads.
    com.wellerix.server.web.common.include.ProdScript prodScript = new com.wellerix.server.web.common.include.ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/charts/QueryFeedback");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/charts/QueryFeedback\" ], function(QueryFeedback) {\n    jQuery(function() {\n        var errors = new QueryFeedback({\n            container: \"");
    // Values written into quoted JavaScript string literals use JavaScript escaping, not HTML
    // escaping.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( errorContainerSelector ), jamonWriter);
    jamonWriter.write("\",\n            message: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( errorEventName ), jamonWriter);
    jamonWriter.write("\",\n        });\n        var warnings = new QueryFeedback({\n            container: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( warningContainerSelector ), jamonWriter);
    jamonWriter.write("\",\n            message: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( warningEventName ), jamonWriter);
    jamonWriter.write("\",\n        });\n    });\n});\n</script>\n");
  }
}
