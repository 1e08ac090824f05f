/*
 * Implementation of the all-health-issues page: it fills defaults for optional arguments, then
 * supplies the page body and its body CSS class to the HomeBase layout.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.HealthIssues;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class AllHealthIssuesImpl
  extends HomeBaseImpl
  implements AllHealthIssues.Intf
{
  
  protected static AllHealthIssues.ImplData __jamon_setOptionalArguments(AllHealthIssues.ImplData p_implData)
  {
    // Sets the sub-tab text to the localized all-health-issues label only when the caller left it
    // unset, then lets HomeBaseImpl fill its own defaults.
    if (!p_implData.getSelectedSubTabText__IsNotDefault()) {
      p_implData.setSelectedSubTabText(I18n.t("label.allHealthIssues"));
    }
    HomeBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AllHealthIssuesImpl(TemplateManager p_templateManager, AllHealthIssues.ImplData p_implData)
  {
    // Defaults are applied inside the super call so the parent constructor already sees them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedSubTabText = p_implData.getSelectedSubTabText();
    healthIssuesJSON = p_implData.getHealthIssuesJSON();
  }
  
  private final String selectedSubTabText;
  private final String healthIssuesJSON;
  
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    HealthIssues __jamon__var_9 = new HealthIssues(getTemplateManager());
    
    // The body comes from the HealthIssues include, which receives the JSON unchanged.
    __jamon__var_9.renderNoFlush(jamonWriter, healthIssuesJSON);
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__bodyclass(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("Fill LandingPage");
  }
}
