/*
 * Writes the health-issues popup: it fills in defaults, captures the arguments, writes the
 * localized title and embeds the HealthIssues panel with its titles turned off.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

public class HealthIssuesPopupImpl extends
        com.wellerix.server.web.common.ModalDialogBaseImpl implements
        com.wellerix.server.web.cmf.include.HealthIssuesPopup.Intf
{
    private final String dialogClass;
    private final String id;
    private final String healthIssuesJSON;
    // Fills in this popup's defaults, then the base dialog's defaults.
    protected static com.wellerix.server.web.cmf.include.HealthIssuesPopup.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.HealthIssuesPopup.ImplData p_implData)
    {
        // These defaults run before the base dialog's own, so dialogClass and id are already set
        // when the base applies its defaults. For example, a caller who set neither gets
        // "modal-lg" and "healthIssuesPopup".
        if(!p_implData.getDialogClass__IsNotDefault())
        {
            p_implData.setDialogClass("modal-lg");
        }
        if(!p_implData.getId__IsNotDefault())
        {
            p_implData.setId("healthIssuesPopup");
        }
        com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }
    public HealthIssuesPopupImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.HealthIssuesPopup.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        dialogClass = p_implData.getDialogClass();
        id = p_implData.getId();
        healthIssuesJSON = p_implData.getHealthIssuesJSON();
    }

    
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The localized label is HTML-escaped as it is written.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.healthIssues") ), jamonWriter);
    jamonWriter.write("\n");
  }

  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.cmf.include.HealthIssues healthIssues = new com.wellerix.server.web.cmf.include.HealthIssues(getTemplateManager());
    // With showTitle false, the 'All' toggle and the per-cluster header links in the panel stay
    // hidden, because their visible bindings read showTitle.
    healthIssues.setShowTitle(false);
    healthIssues.renderNoFlush(jamonWriter, healthIssuesJSON);
    
    jamonWriter.write("\n");
  }

}
