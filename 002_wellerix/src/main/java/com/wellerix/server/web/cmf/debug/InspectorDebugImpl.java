/*
 * Implementation of the inspector debug page whose body is entirely the InspectorOutput template,
 * given the merge taken from ImplData. Everything else on the page is left to DebugBaseImpl.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;

public class InspectorDebugImpl
  extends com.wellerix.server.web.cmf.debug.DebugBaseImpl
  implements com.wellerix.server.web.cmf.debug.InspectorDebug.Intf
{
  private final com.wellerix.cmf.inspector.InspectorMerge merge;
  
  protected static com.wellerix.server.web.cmf.debug.InspectorDebug.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.debug.InspectorDebug.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.debug.DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public InspectorDebugImpl(org.jamon.TemplateManager p_templateManager,
   com.wellerix.server.web.cmf.debug.InspectorDebug.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    // Copied after super(...) so the merge is fixed for this instance's lifetime.
    this.merge = p_implData.getMerge();
  }
  
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // A fresh InspectorOutput proxy is made per render and writes into the same writer without
    // flushing.
    com.wellerix.server.web.cmf.InspectorOutput inspectorOutput = new com.wellerix.server.web.cmf.InspectorOutput(getTemplateManager());
    inspectorOutput.renderNoFlush(jamonWriter, merge
   );
  }
}
