/*
 * Implementation behind DbTestConnStep. It writes nothing of its own apart from a trailing
 * newline, and hands the body to a KOComponentStep child template.
 */
package com.wellerix.server.web.cmf.wizard.common;

public class DbTestConnStepImpl
  extends org.jamon.AbstractTemplateImpl
  implements DbTestConnStep.Intf
{

  protected static DbTestConnStep.ImplData __jamon_setOptionalArguments(DbTestConnStep.ImplData p_implData)
  {
    return p_implData;
  }

  public DbTestConnStepImpl(org.jamon.TemplateManager p_templateManager, DbTestConnStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      // A new KOComponentStep proxy is made on each render, sharing this template's manager, and
      // is given the component name as its argument.
      com.wellerix.server.web.cmf.wizard.common.KOComponentStep _jamon_child = new com.wellerix.server.web.cmf.wizard.common.KOComponentStep(getTemplateManager());
      _jamon_child.renderNoFlush(jamonWriter, "cmf-wizard-common-db-test-conn-step"
);
    }
    jamonWriter.write("\n");
  }

}
