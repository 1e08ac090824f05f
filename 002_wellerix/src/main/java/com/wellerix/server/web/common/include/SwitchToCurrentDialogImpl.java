/*
 * Supplies the body, title and footer of a modal dialog built on the dialog base template, with
 * all text taken from I18n keys. The footer's confirm button has an id that the body's script
 * binds to, so clicking it publishes switchToCurrent, the same event the Ajax response snippet
 * publishes.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class SwitchToCurrentDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements SwitchToCurrentDialog.Intf
{
  protected static SwitchToCurrentDialog.ImplData __jamon_setOptionalArguments(SwitchToCurrentDialog.ImplData p_implData)
  {
    // Lets the base template fill its own optional arguments; this dialog adds none.
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SwitchToCurrentDialogImpl(org.jamon.TemplateManager p_templateManager, SwitchToCurrentDialog.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  protected  void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");

    // Escaping.NONE writes the translation raw, so any HTML in the message text is rendered as
    // markup.
    org.jamon.escaping.Escaping.NONE.write(
    org.jamon.emit.StandardEmitter.valueOf(
    com.wellerix.server.web.common.I18n.t("message.switchToCurrentDialogContent")
    ), jamonWriter);

    jamonWriter.write("</p>\n<p><span class=\"tip\">");

    org.jamon.escaping.Escaping.HTML.write(
    org.jamon.emit.StandardEmitter.valueOf(
    com.wellerix.server.web.common.I18n.t("label.tip")
    ), jamonWriter);

    jamonWriter.write(":</span>");

    org.jamon.escaping.Escaping.NONE.write(
    org.jamon.emit.StandardEmitter.valueOf(
    com.wellerix.server.web.common.I18n.t("message.switchToCurrentDialogTip")
    ), jamonWriter);

    // The handler is bound inside jQuery's ready hook, so it attaches only once the DOM, including
    // the footer button, is ready.
    jamonWriter.write("</p>\n\n<script type=\"text/javascript\">\nrequire([], function () {\n    jQuery(function($) {\n        $(\"#switchToCurrentDialogBtn\").click(function(evt) {\n            jQuery.publish(\"switchToCurrent\");\n        });\n    });\n});\n</script>\n");
  }

  protected  void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(
    org.jamon.emit.StandardEmitter.valueOf(
    com.wellerix.server.web.common.I18n.t("label.informational")
    ), jamonWriter);

    jamonWriter.write("\n");
  }

  protected  void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);

    jamonWriter.write("\n<button aria-label=\"");

    // STRICT_HTML, the stricter escaping mode, is used here because the text lands inside a quoted
    // attribute value.
    org.jamon.escaping.Escaping.STRICT_HTML.write(
    org.jamon.emit.StandardEmitter.valueOf(
    com.wellerix.server.web.common.I18n.t("label.switchToCurrent")
    ), jamonWriter);

    // data-dismiss closes the modal on click, and the id must match the selector in
    // child_render_1's script.
    jamonWriter.write("\" data-dismiss=\"modal\" id=\"switchToCurrentDialogBtn\" class=\"btn btn-primary\">");

    org.jamon.escaping.Escaping.HTML.write(
    org.jamon.emit.StandardEmitter.valueOf(
    com.wellerix.server.web.common.I18n.t("label.switchToCurrent")
    ), jamonWriter);

    jamonWriter.write("</button>\n");
  }

}
