/*
 * Renders the install details modal. The body holds a stylesheet link and an empty detailsContent
 * div, and the title holds empty failed-state and current-state spans. The footer has a
 * last-refreshed widget, localized pause and resume auto-refresh links and a close button. A
 * closing script creates the client-side InstallDetailsDialog with a selector built from the
 * dialog id. Optional defaults are applied to ImplData before the base constructor runs, and the
 * four values this class needs are then copied into final fields.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.LastRefreshed;

public class InstallDetailsDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements InstallDetailsDialog.Intf
{
  // Apply this dialog's defaults before the base dialog fills in its own
  protected static InstallDetailsDialog.ImplData __jamon_setOptionalArguments(InstallDetailsDialog.ImplData p_implData)
  {
    // Each default applies only when the caller left the value unset. For example, an unset
    // dialogClass becomes "modal-xl", while one the caller set is kept. defaultVisible and
    // destroyOnClose become false when unset.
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
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * The defaults must be applied before super(...) and before the fields are read, or the copies
   * below could hold unset values.
   */
  public InstallDetailsDialogImpl(org.jamon.TemplateManager p_templateManager, InstallDetailsDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  private final String dialogClass;
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  /**
   * Dialog body content: links installDetailsDialog.css through the Css template and writes an
   * empty detailsContent div.
   */
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Css css = new Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/installDetailsDialog.css");
    jamonWriter.write("\n\n<div class=\"detailsContent\"></div>\n\n");
  }
  /**
   * Overrides the base title with two empty state spans.
   */
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<span class=\"failedState error\"></span><span class=\"currentState\"></span>\n");
  }
  /**
   * Footer: the pause link starts visible, while the resume link and the pause-reason text start
   * with the hidden class.
   */
  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<span class=\"pull-left\">\n    ");
    LastRefreshed lastRefreshed = new LastRefreshed(getTemplateManager());
    lastRefreshed.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    <span class=\"hidden pauseUpdateDetailsReason\">");
    // Localized text is HTML-escaped before it is written into the markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.node.pauseUpdateDetailsReason")), jamonWriter);
    jamonWriter.write("</span>\n    <a href=\"#\" class=\"pauseUpdateDetails\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.autoRefresh.off")), jamonWriter);
    jamonWriter.write("</a>\n    <a href=\"#\" class=\"hidden playUpdateDetails\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.autoRefresh.on")), jamonWriter);
    jamonWriter.write("</a>\n</span>\n");
    // Renders the base close button with the default value of that method's optional clazz
    // argument.
    __jamon_innerUnit__closeButton(jamonWriter, __jamon__get_Method_Opt_clazz_default());
    jamonWriter.write("\n");
  }
  /**
   * Overrides the base end section with a script that builds the selector as "#" followed by the
   * id, escaped for a JavaScript string.
   */
  @Override
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/include/InstallDetailsDialog\" ], function(InstallDetailsDialog) {\n    jQuery(function($) {\n        var dialog = new InstallDetailsDialog({\n            detailsDialogSelector: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
    jamonWriter.write("\"\n        });\n    });\n});\n</script>\n");
  }
  
}
