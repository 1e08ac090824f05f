/*
 * Implementation of the config issues popup, built from ConfigIssuesPopup.ImplData. It fills in
 * defaults for the dialog class and id, then supplies the body and title that the
 * ModalDialogBaseImpl layout asks for, passing the actionables JSON to an embedded ConfigIssues
 * template.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ConfigIssuesPopupImpl extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements ConfigIssuesPopup.Intf
{
  
  private final String dialogClass;
  private final String id;
  private final String actionablesJSON;
  
  /**
   * Defaults apply only where the caller never set a value: dialogClass becomes "modal-lg" and id
   * "configIssuesPopup". The base defaults are filled after that.
   */
  protected static ConfigIssuesPopup.ImplData __jamon_setOptionalArguments(ConfigIssuesPopup.ImplData p_implData)
  {
    if (! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-lg");
    }
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("configIssuesPopup");
    }

    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ConfigIssuesPopupImpl(TemplateManager p_templateManager, ConfigIssuesPopup.ImplData p_implData)
  {
    // Defaults are applied before super runs, so the fields read below already see them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    actionablesJSON = p_implData.getActionablesJSON();
  }

  //---------------------------
  // abstract ModalDialogBase methods
  //---------------------------
  
  @Override protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    ConfigIssues __jamon__var_6 = null;
    // The body embeds ConfigIssues with its own title turned off and dialog mode on, handing it
    // the stored JSON unchanged.
    __jamon__var_6 = new ConfigIssues(getTemplateManager());
    __jamon__var_6.setShowTitle(false);
    __jamon__var_6.setDialogMode(true);
    __jamon__var_6.renderNoFlush(jamonWriter, actionablesJSON);
    jamonWriter.write("\n");
  }

  @Override protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // The title text is localized, then HTML-escaped.
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configurationIssues") ), jamonWriter);
    jamonWriter.write("\n");
  }

}
