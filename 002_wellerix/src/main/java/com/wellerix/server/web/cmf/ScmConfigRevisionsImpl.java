/*
 * Renders the SCM configuration-history settings page. The body embeds the ConfigRevisions
 * include, pointed at the settings revisions data URL. The title bar shows breadcrumbs and a time
 * control driven by the optional TimeControlModel.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.ConfigRevisions;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class ScmConfigRevisionsImpl
  extends com.wellerix.server.web.cmf.SettingsBaseImpl
  implements ScmConfigRevisions.Intf
{


  private final com.wellerix.server.web.common.TimeControlModel timeControlModel;

  /**
   * Defaults timeControlModel to null when the caller did not set it, then lets SettingsBaseImpl
   * fill in its own defaults. It returns the same object so it can run inside the super(...) call.
   */
  protected static ScmConfigRevisions.ImplData __jamon_setOptionalArguments(ScmConfigRevisions.ImplData p_implData)
  {
    if(!p_implData.getTimeControlModel__IsNotDefault())
    {
      p_implData.setTimeControlModel(null);
    }
    com.wellerix.server.web.cmf.SettingsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ScmConfigRevisionsImpl(org.jamon.TemplateManager p_templateManager, ScmConfigRevisions.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeControlModel = p_implData.getTimeControlModel();

  }

  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    {
      com.wellerix.server.web.cmf.include.ConfigRevisions __jamon__var_122 = new com.wellerix.server.web.cmf.include.ConfigRevisions(getTemplateManager());
      __jamon__var_122.setDataUrl( CmfPath.Settings.absolute("config/revisions/data") );
      // Context and title are switched off for this include; this page's own title bar supplies
      // the localized heading instead.
      __jamon__var_122.setShowContext( false );
      __jamon__var_122.setShowTitle( false );
      __jamon__var_122.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n");
  }

  /**
   * Overrides the title bar unit with breadcrumbs, the time control and the SCM
   * configuration-history label.
   */
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    {
      com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl __jamon__var_123 = new com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl(getTemplateManager());
      // This receives null when the caller set no model.
      __jamon__var_123.setTimeControlModel(timeControlModel);
      __jamon__var_123.renderNoFlush(jamonWriter, I18n.t("label.configurationHistory.scm") );
    }
    jamonWriter.write("\n");
  }

}
