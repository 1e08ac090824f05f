/*
 * Fills in the diagnostics frame: it sets a default for the selected app tab, writes a title bar
 * with the localized diagnostics label, and passes the body on to child_render_3, which each
 * concrete page implements.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.SimpleBaseImpl;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;

public abstract class DiagnoseBaseImpl
  extends SimpleBaseImpl
  implements DiagnoseBase.Intf
{
  /**
   * The diagnostics app tab is selected unless the caller chose another.
   */
  protected static DiagnoseBase.ImplData __jamon_setOptionalArguments(DiagnoseBase.ImplData p_implData)
  {
    // Tests the IsNotDefault flag rather than the value, so a tab the caller set explicitly is
    // kept.
    if (! p_implData.getSelectedAppTab__IsNotDefault())
      p_implData.setSelectedAppTab("diagnostics");
    // The base defaults are applied after this level's, when the tab is already set.
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public DiagnoseBaseImpl(org.jamon.TemplateManager p_templateManager, DiagnoseBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  protected void child_render_2(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The newline follows the child's body.
    child_render_3(jamonWriter);
    jamonWriter.write("\n");
  }

  protected abstract void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException;

  @Override
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    TitleBreadcrumbsAndTimeControl titleBar = new TitleBreadcrumbsAndTimeControl(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, I18n.t("label.diagnostics"));
    jamonWriter.write("\n");
  }
}
