/*
 * Implementation of the all-hosts configuration history page. The body embeds the ConfigRevisions
 * include, fed from the hosts revision data URL, and the title bar shows breadcrumbs, a localized
 * title and the time control.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.ConfigRevisions;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class AllHostsConfigRevisionsImpl
  extends HardwareHostsBaseImpl
  implements AllHostsConfigRevisions.Intf
{
  
  protected static AllHostsConfigRevisions.ImplData __jamon_setOptionalArguments(AllHostsConfigRevisions.ImplData p_implData)
  {
    HardwareHostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AllHostsConfigRevisionsImpl(TemplateManager p_templateManager, AllHostsConfigRevisions.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Keeps the time control model from ImplData for use in the title bar.
    timeControlModel = p_implData.getTimeControlModel();
  }
  
  private final TimeControlModel timeControlModel;
  
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    ConfigRevisions __jamon__var_502 = new ConfigRevisions(getTemplateManager());
    
    __jamon__var_502.setDataUrl(CmfPath.Hosts.absolute("hosts/config/revisions/data"));
    
    // Context and title are hidden inside the include because this page's own title bar already
    // shows the title.
    __jamon__var_502.setShowContext(false);
    
    __jamon__var_502.setShowTitle(false);
    
    __jamon__var_502.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    TitleBreadcrumbsAndTimeControl __jamon__var_503 = new TitleBreadcrumbsAndTimeControl(getTemplateManager());
    
    // Gives the title bar the same time control model that the page received as an optional
    // argument.
    __jamon__var_503.setTimeControlModel(timeControlModel);
    
    __jamon__var_503.renderNoFlush(jamonWriter, I18n.t("label.configurationHistory.hosts"));
    jamonWriter.write("\n");
  }
}
