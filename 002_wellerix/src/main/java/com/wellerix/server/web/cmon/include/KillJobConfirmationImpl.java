/*
 * Fills in a confirmation dialog for killing a job. The shared dialog base supplies the layout.
 * These overrides give it the kill URL, a danger-styled action button, a localized title and a
 * localized body message naming the activity.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

public class KillJobConfirmationImpl
  extends com.wellerix.server.web.common.include.ConfirmationDialogBaseImpl
  implements KillJobConfirmation.Intf
{
  
  /**
   * Both fields are copied from the template data once, in the constructor, and are read by every
   * render.
   */
  private final DbService service;
  private final String activityId;
  
  ////////////////////////////////////////////////////////////////
  // ConfirmationDialogBase.Intf
  ////////////////////////////////////////////////////////////////
  
  @Override
  public String generateActionURL() {
    return CmfPath.toJobPage(CmfPath.Type.KILL, service, activityId);
  }
  
  @Override
  public String getActionButtonClasses() {
    return "btn-danger";
  }
  
  /**
   * Runs inside the super(...) argument list, so the base dialog's optional-argument defaults are
   * applied before the base constructor reads the data.
   */
  protected static KillJobConfirmation.ImplData
    __jamon_setOptionalArguments(KillJobConfirmation.ImplData p_implData)
  {
    com.wellerix.server.web.common.include.ConfirmationDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public KillJobConfirmationImpl(org.jamon.TemplateManager p_templateManager, KillJobConfirmation.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    service = p_implData.getService();
    activityId = p_implData.getActivityId();
  }
  
  
  @Override
  protected void child_render_2(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The message is built from its key and the activity id, then HTML-escaped before it reaches
    // the writer.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter
      .valueOf(I18n.t("message.jobKillConfirmation", activityId)), jamonWriter);
  }
  
  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter
      .valueOf(I18n.t("message.killJobNow")), jamonWriter);
    jamonWriter.write("\n");
  }
  
}
