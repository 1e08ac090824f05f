/*
 * Writes a caller-supplied string, HTML-escaped and followed by a newline.
 */
package com.wellerix.server.web.common.include;

public class TextImpl
  extends org.jamon.AbstractTemplateImpl
  implements Text.Intf
{
  protected static Text.ImplData __jamon_setOptionalArguments(Text.ImplData p_implData)
  {
    return p_implData;
  }

  public TextImpl(org.jamon.TemplateManager p_templateManager, Text.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The text is read once at construction, so every render of this instance writes the same
    // value.
    text = p_implData.getText();
  }

  private final String text;

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Escaping turns characters such as < and & into entities, so the text shows literally rather
    // than as markup.
    org.jamon.escaping.Escaping.HTML.write(
    org.jamon.emit.StandardEmitter.valueOf(text)
    , jamonWriter);

    jamonWriter.write("\n");
  }

}
