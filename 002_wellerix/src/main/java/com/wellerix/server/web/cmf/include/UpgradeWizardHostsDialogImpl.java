/*
 * Renders an informational modal dialog for the hosts step of an upgrade wizard: localized
 * paragraphs and a three-item warning list under an error title. Unset arguments get defaults
 * first, and unlike the snapshot dialogs this one starts visible. Only the body and title units
 * are overridden, so footer and end behave as ModalDialogBaseImpl defines them.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class UpgradeWizardHostsDialogImpl extends
        ModalDialogBaseImpl implements
        com.wellerix.server.web.cmf.include.UpgradeWizardHostsDialog.Intf
{
  /**
   * Defaults to "upgradeWizardHostsDialog" when the caller sets no id.
   */
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  /**
   * Fills unset arguments: visible on load (true), id "upgradeWizardHostsDialog", not destroyed on
   * close. The base then fills its own arguments on the same object, which is returned for use
   * inside super(...).
   */
  protected static com.wellerix.server.web.cmf.include.UpgradeWizardHostsDialog.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.UpgradeWizardHostsDialog.ImplData p_implData)
  {
    if (! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(true);
    }
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("upgradeWizardHostsDialog");
    }
    if (! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public UpgradeWizardHostsDialogImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.UpgradeWizardHostsDialog.ImplData p_implData)
  {
    // Defaults are applied inside the super call so that the base and the reads below see filled
    // values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The content div has a fixed id that does not depend on the id argument.
    jamonWriter.write("<div id=\"upgradeWizardHostsDialogContent\">\n    <p>");
    // Each message key is looked up through I18n and HTML-escaped, so a translation cannot add
    // markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepHostsIntro")), jamonWriter);
    jamonWriter.write("</p>\n    <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepHostsCMONDedicated")), jamonWriter);
    jamonWriter.write("</p>\n    <p>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepHostsMethodWarning")), jamonWriter);
    // The three warning items follow the warning message in the order oozie, agent,
    // daemonsPlugins.
    jamonWriter.write("\n        <ul>\n            <li>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepHostsMethodWarning.oozie")), jamonWriter);
    jamonWriter.write("</li>\n            <li>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepHostsMethodWarning.agent")), jamonWriter);
    jamonWriter.write("</li>\n            <li>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepHostsMethodWarning.daemonsPlugins")), jamonWriter);
    jamonWriter.write("</li>\n        </ul>\n    </p>\n</div>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The title is the localized label.error text.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.error")), jamonWriter);
    jamonWriter.write("\n");
  }
  
}
