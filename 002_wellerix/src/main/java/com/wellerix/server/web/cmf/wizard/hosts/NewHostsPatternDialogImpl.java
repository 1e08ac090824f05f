/*
 * Writes a help modal about host-range patterns. The title comes from label.help. The body has an
 * intro paragraph and a two-column table that pairs each example pattern key with its
 * expanded-result key, across three rows. Four paragraphs follow the table. All text comes from
 * I18n keys. The table and the multipleAddresses and results paragraphs are HTML-escaped; the
 * intro and the wideRange and abort paragraphs are written unescaped. Unless the caller overrides
 * them, the dialog uses the modal-xl class, starts hidden and is not destroyed on close.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class NewHostsPatternDialogImpl extends ModalDialogBaseImpl implements NewHostsPatternDialog.Intf
{
  private final String dialogClass;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;

  /**
   * Each default applies only when the caller left that argument untouched. For example, a caller
   * that sets dialogClass keeps its own class instead of modal-xl. These defaults run before
   * ModalDialogBaseImpl's, and the same object is returned for use inside super(...).
   */
  protected static NewHostsPatternDialog.ImplData __jamon_setOptionalArguments(NewHostsPatternDialog.ImplData p_implData)
  {
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-xl");
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public NewHostsPatternDialogImpl(TemplateManager p_templateManager, NewHostsPatternDialog.ImplData p_implData)
  {
    // Defaults are in place before the base constructor runs, so dialogClass reads modal-xl unless
    // overridden.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }

  /**
   * The body is written top to bottom as one fixed sequence; reordering writes here changes the
   * page order directly.
   */
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<p>");
    // Written unescaped, so markup in this intro message renders.
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.toEnableManager") ), jamonWriter);
    // Header row: the left column holds the pattern to type, the right column what it expands to.
    jamonWriter.write("</p>\n<table class=\"table\">\n  <tr>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.useThisExpansionRange") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.toSpecifyTheseHosts") ), jamonWriter);
    jamonWriter.write("</th>\n  </tr>\n  <tr>\n    <td>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.IPRange") ), jamonWriter);
    jamonWriter.write("</td>\n    <td>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.expandedIPs") ), jamonWriter);
    jamonWriter.write("</td>\n  </tr>\n  <tr>\n    <td>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.hostRange") ), jamonWriter);
    // The expanded-host cells carry class wrap; the IP row's result cell does not.
    jamonWriter.write("</td>\n    <td class=\"wrap\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.expandedHosts") ), jamonWriter);
    jamonWriter.write("</td>\n  </tr>\n  <tr>\n    <td>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.hostRangeLeadingZero") ), jamonWriter);
    jamonWriter.write("</td>\n    <td class=\"wrap\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.expandedHostsLeadingZero") ), jamonWriter);
    jamonWriter.write("</td>\n  </tr>\n</table>\n\n<p>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.multipleAddresses") ), jamonWriter);
    jamonWriter.write("</p>\n<p>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.results") ), jamonWriter);
    jamonWriter.write("</p>\n<p>");
    // The wideRange and abort paragraphs, like the intro, are written without escaping.
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.wideRange") ), jamonWriter);
    jamonWriter.write("</p>\n<p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.abort") ), jamonWriter);
    jamonWriter.write("</p>\n");
  }

  /**
   * Title sub-part: the escaped label.help text followed by a newline.
   */
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.help") ), jamonWriter);
    jamonWriter.write("\n");
  }

}
