/*
 * Writes a hidden cdhVersion input whose value is the long handed to the proxy, so 5 produces
 * value="5".
 */
package com.wellerix.server.web.cmf.wizard.hosts;

public class NoCDHVersionSelectionImpl
    extends org.jamon.AbstractTemplateImpl
  implements NoCDHVersionSelection.Intf
{
    protected static NoCDHVersionSelection.ImplData __jamon_setOptionalArguments(NoCDHVersionSelection.ImplData p_implData)
    {
      return p_implData;
    }
  
    public NoCDHVersionSelectionImpl(org.jamon.TemplateManager p_templateManager, NoCDHVersionSelection.ImplData p_implData)
    {
      super(p_templateManager, __jamon_setOptionalArguments(p_implData));
      // Copied from ImplData at construction, so the proxy must set it before building this
      // object.
      disabledCdhVersion = p_implData.getDisabledCdhVersion();
    }
    
    private final long disabledCdhVersion;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<input type=\"hidden\" name=\"cdhVersion\" value=\"");
    // Strict escaping leaves a number's digits and minus sign as they are.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(disabledCdhVersion), jamonWriter);
    jamonWriter.write("\" /> \n");
  }

}
