/*
 * Renders the body and the title of the action-items dialog from the values ActionItemsPopup puts
 * into its ImplData. The constructor first fills in defaults for unset optional arguments, then
 * copies the arguments into final fields. The two overridden units write HTML from those fields
 * into the writer that the dialog base passes in.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.kaiser.ActionItem;
import com.wellerix.server.web.kaiser.HealthAdvice;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;

public class ActionItemsPopupImpl
  extends ModalDialogBaseImpl
  implements ActionItemsPopup.Intf
{

  private final String id;
  private final HealthTestDescriptor descriptor;
  private final HealthAdvice advice;
  private final List<ActionItem> actionItems;

  /**
   * Defaults the dialog id to "actionItemsPopup" only when the caller did not set one, then lets
   * ModalDialogBaseImpl apply its own defaults.
   */
  protected static ActionItemsPopup.ImplData __jamon_setOptionalArguments(final ActionItemsPopup.ImplData p_implData)
  {
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("actionItemsPopup");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ActionItemsPopupImpl(final TemplateManager p_templateManager, final ActionItemsPopup.ImplData p_implData)
  {
    // Defaults are applied inside the super call so that the base constructor already sees them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    descriptor = p_implData.getDescriptor();
    advice = p_implData.getAdvice();
    actionItems = p_implData.getActionItems();
  }

  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    // The advice text is written with no escaping, so any markup in it reaches the page unchanged.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(advice.getAdvice()), jamonWriter);
    jamonWriter.write("\n\n");
    // An empty list writes no <ul> at all, leaving only the advice text.
    if (!actionItems.isEmpty()) {
      jamonWriter.write("\n<ul>\n    ");
      for (ActionItem actionItem : actionItems) {
        jamonWriter.write("\n        <li>\n            <a href=\"");
        // Each URL is strictly escaped for the href attribute, and the link opens in a new tab.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(actionItem.getUrl()), jamonWriter);
        jamonWriter.write("\" target=\"_blank\">\n                ");
        // The item name is used as a translation key, and the translated text is HTML-escaped.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(actionItem.getName())), jamonWriter);
        jamonWriter.write("<i class=\"externalLink\"></i>\n            </a>\n        </li>\n    ");
      }
      jamonWriter.write("\n</ul>\n");
    }
    jamonWriter.write("\n");
    return;
  }


  @Override
  protected void __jamon_innerUnit__title(final Writer jamonWriter)
    throws IOException
  {
    // The dialog title is the translation of the descriptor's description key.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(descriptor.getDescriptionKey())), jamonWriter);
    jamonWriter.write("\n");
    return;
  }

}
