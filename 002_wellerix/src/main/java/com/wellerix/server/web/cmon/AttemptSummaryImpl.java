/*
 * Rendering side of the AttemptSummary template. It copies service, attemptSummary and logUrls out
 * of ImplData when it is constructed. child_render_4 then writes the page body by rendering the
 * include.AttemptSummary template with those three values, followed by a newline.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.util.Map;

public class AttemptSummaryImpl 
  extends com.wellerix.server.web.cmon.AttemptBaseImpl
  implements com.wellerix.server.web.cmon.AttemptSummary.Intf
{

  protected static com.wellerix.server.web.cmon.AttemptSummary.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmon.AttemptSummary.ImplData p_implData)
  {
    // This level sets no optional defaults of its own and only applies those of AttemptBaseImpl.
    com.wellerix.server.web.cmon.AttemptBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AttemptSummaryImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmon.AttemptSummary.ImplData p_implData)
  {
    // The optional defaults are applied to the ImplData before the superclass constructor reads
    // it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    attemptSummary = p_implData.getAttemptSummary();
    logUrls = p_implData.getLogUrls();
  }
  private final DbService service;
  private final AttemptSummaryModel attemptSummary;
  private final Map<String,String> logUrls;
  
  /**
   * Body hook called by the base template chain; the whole body comes from the include template of
   * the same simple name.
   */
  @Override
  protected void child_render_4(java.io.Writer jamonWriter)
    throws IOException
  {
    com.wellerix.server.web.cmon.include.AttemptSummary __jamon_include_0 = new com.wellerix.server.web.cmon.include.AttemptSummary(getTemplateManager());
    __jamon_include_0.renderNoFlush(jamonWriter ,   service, attemptSummary, logUrls);
    jamonWriter.write("\n");
  }
}
