/*
 * Writes a script-only fragment, with no markup and no arguments.
 */
package com.wellerix.server.web.cmf.wizard.common;

public class AjaxHiddenStepContentImpl
  extends org.jamon.AbstractTemplateImpl
  implements AjaxHiddenStepContent.Intf
{

  protected static AjaxHiddenStepContent.ImplData __jamon_setOptionalArguments(AjaxHiddenStepContent.ImplData p_implData)
  {
    return p_implData;
  }

  public AjaxHiddenStepContentImpl(org.jamon.TemplateManager p_templateManager, AjaxHiddenStepContent.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Once RequireJS has loaded the step module and the DOM is ready, the module is created and
    // enableContinue(true) is called straight away, before any user action on the page.
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\n  'cloudera/cmf/wizard/common/AjaxHiddenStepContent'\n], function(AjaxHiddenStepContent) {\n  jQuery(function($){\n    var module = new AjaxHiddenStepContent();\n    module.enableContinue(true);\n  });\n});\n</script>\n");
  }

}
