/*
 * Renders a span of class switchToCurrentTip that holds the translated tip message. The text is
 * written unescaped, so any markup in the translation reaches the page as is. It takes no
 * arguments.
 */
package com.wellerix.server.web.common.include;

public class SwitchToCurrentTipImpl
  extends org.jamon.AbstractTemplateImpl
  implements SwitchToCurrentTip.Intf
{
  protected static SwitchToCurrentTip.ImplData __jamon_setOptionalArguments(SwitchToCurrentTip.ImplData p_implData)
  {
    return p_implData;
  }

  public SwitchToCurrentTipImpl(org.jamon.TemplateManager p_templateManager, SwitchToCurrentTip.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The class name gives page styles or scripts a hook to find this tip.
    jamonWriter.write("<span class=\"switchToCurrentTip\">\n");

    org.jamon.escaping.Escaping.NONE.write(
    org.jamon.emit.StandardEmitter.valueOf(
    com.wellerix.server.web.common.I18n.t("message.switchToCurrentTip")
    ), jamonWriter);

    jamonWriter.write("\n</span>\n");
  }

}
