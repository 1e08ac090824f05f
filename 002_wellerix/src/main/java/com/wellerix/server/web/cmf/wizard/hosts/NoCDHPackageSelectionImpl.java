/*
 * Writes one hidden form field, cdhRelease, with the constant value NONE, independent of any
 * input.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

public class NoCDHPackageSelectionImpl
    extends org.jamon.AbstractTemplateImpl
  implements NoCDHPackageSelection.Intf
{
    /**
     * Passes the data through unchanged, since there are no arguments to default.
     */
    protected static NoCDHPackageSelection.ImplData __jamon_setOptionalArguments(NoCDHPackageSelection.ImplData p_implData)
    {
      return p_implData;
    }
  
    public NoCDHPackageSelectionImpl(org.jamon.TemplateManager p_templateManager, NoCDHPackageSelection.ImplData p_implData)
    {
      super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    }
    

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<input type=\"hidden\" name=\"cdhRelease\" value=\"NONE\" />\n");
  }

}
