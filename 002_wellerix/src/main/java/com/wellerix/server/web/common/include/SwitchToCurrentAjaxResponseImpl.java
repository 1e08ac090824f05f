/*
 * Renders a fixed script that, once the page is ready, publishes the switchToCurrent event through
 * the page's $.publish function, so an Ajax reply can trigger the switch.
 */
package com.wellerix.server.web.common.include;

public class SwitchToCurrentAjaxResponseImpl
  extends org.jamon.AbstractTemplateImpl
  implements SwitchToCurrentAjaxResponse.Intf
{
  /**
   * There are no optional arguments, so the data passes through unchanged.
   */
  protected static SwitchToCurrentAjaxResponse.ImplData __jamon_setOptionalArguments(SwitchToCurrentAjaxResponse.ImplData p_implData)
  {
    return p_implData;
  }

  public SwitchToCurrentAjaxResponseImpl(org.jamon.TemplateManager p_templateManager, SwitchToCurrentAjaxResponse.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
jamonWriter.write("<script type=\"text/javascript\">\njQuery(function($){\n    $.publish(\"switchToCurrent\");\n});\n</script>\n");
  }

}
