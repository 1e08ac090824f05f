/*
 * Writes the HTML for a validation summary. First comes a danger alert listing each global error;
 * then, if any per-item errors exist, a second alert gives their count and offers two filter
 * links. The constructor copies both values from ImplData, and only renderNoFlush reads them.
 */
package com.wellerix.server.web.cmf.include;

import java.util.Map;
import java.util.Set;

public class AcceptChangesValidationListImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.AcceptChangesValidationList.Intf
{
  /**
   * With no optional arguments, there are no defaults to fill in, so the ImplData is returned
   * unchanged.
   */
  protected static AcceptChangesValidationList.ImplData __jamon_setOptionalArguments(AcceptChangesValidationList.ImplData p_implData)
  {
    return p_implData;
  }
  
  public AcceptChangesValidationListImpl(
    final org.jamon.TemplateManager p_templateManager,
    final AcceptChangesValidationList.ImplData p_implData)
  {
    super(p_templateManager,
      __jamon_setOptionalArguments(
        p_implData));
    m_autoConfigNamesToErrors = p_implData.getAutoConfigNamesToErrors();
    m_globalErrors = p_implData.getGlobalErrors();
  }
  
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // globalErrors has no null check, so a null set throws a NullPointerException here; an empty
    // set writes no alert at all.
    if (!m_globalErrors.isEmpty()) {
      jamonWriter.write("\n    <div class=\"alert alert-danger alert-standalone\">\n        ");
      {
        // Each error gets its own icon and bold, HTML-escaped line; a set of two errors yields one
        // alert holding two such lines.
        for (String error : m_globalErrors) {
          jamonWriter.write("\n            <i class=\"error fa fa-exclamation-circle\"></i>\n            <strong>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(error), jamonWriter);
          jamonWriter.write("</strong>\n            <br />\n        ");
          
        }

      } // end for
      jamonWriter.write("\n    </div>\n");
    }
    jamonWriter.write("\n");
    // Unlike globalErrors, a null map is allowed here and treated the same as an empty one.
    if (m_autoConfigNamesToErrors != null && !m_autoConfigNamesToErrors.isEmpty()) {
      jamonWriter.write("\n    <div class=\"alert alert-danger alert-standalone\">\n        <i class=\"error fa fa-exclamation-circle\"></i>\n        <strong>");
      // The count given to the message is the number of map entries; three names mapped to errors
      // pass 3.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.errorsBelow", m_autoConfigNamesToErrors.values().size())), jamonWriter);
      jamonWriter.write("</strong>\n        <a href=\"#\" class=\"filterErrors\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.viewOnlyErrors")), jamonWriter);
      // Only this second link carries the hidden class at first.
      jamonWriter.write("</a>\n        <a href=\"#\" class=\"removeFilter hidden\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.viewAllConfigs")), jamonWriter);
      jamonWriter.write("</a>\n        <br />\n    </div>\n");
    }
    jamonWriter.write("\n");
  }
  
  
  private final Map<String,String> m_autoConfigNamesToErrors;
  
  private final Set<String> m_globalErrors;
}
