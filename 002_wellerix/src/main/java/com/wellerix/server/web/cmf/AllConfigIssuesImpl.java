/*
 * Fills the configuration-issues page within HomeBase: it defaults the selected sub-tab label,
 * renders a ConfigIssues block from the actionables JSON, and supplies a fixed body class.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.ConfigIssues;

public class AllConfigIssuesImpl
  extends HomeBaseImpl
  implements AllConfigIssues.Intf
{
  private final String selectedSubTabText;
  private final String actionablesJSON;

  /**
   * The sub-tab label defaults to the translated "label.configuration" only when the caller never
   * set it; HomeBaseImpl's defaults are applied after this.
   */
  protected static AllConfigIssues.ImplData __jamon_setOptionalArguments(AllConfigIssues.ImplData p_implData)
  {
    if(!p_implData.getSelectedSubTabText__IsNotDefault())
    {
      p_implData.setSelectedSubTabText(com.wellerix.server.web.common.I18n.t("label.configuration"));
    }
    HomeBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AllConfigIssuesImpl(org.jamon.TemplateManager p_templateManager, AllConfigIssues.ImplData p_implData)
  {
    // Defaults run within the super call argument, before HomeBaseImpl and the field copies read
    // ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedSubTabText = p_implData.getSelectedSubTabText();
    actionablesJSON = p_implData.getActionablesJSON();
  }

  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    ConfigIssues configIssues = new ConfigIssues(getTemplateManager());
    configIssues.renderNoFlush(jamonWriter, actionablesJSON);
    jamonWriter.write("\n");
  }



  /**
   * The body class is a fixed string that does not depend on any argument.
   */
  @Override
  protected void  __jamon_innerUnit__bodyclass(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("Fill LandingPage");
  }

}
