package com.wellerix.server.web.common.include;

public class DataTableJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements DataTableJS.Intf
{
  
  protected static DataTableJS.ImplData __jamon_setOptionalArguments(DataTableJS.ImplData p_implData)
  {
    return p_implData;
  }
  
  public DataTableJSImpl(org.jamon.TemplateManager p_templateManager, DataTableJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    // The script tag is written only in dev mode; otherwise only newlines are emitted.
    if (com.wellerix.cmf.Environment.getDevMode()) {
      jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.dataTables-1.8.2.js\"></script>\n");
    } else {
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
}
