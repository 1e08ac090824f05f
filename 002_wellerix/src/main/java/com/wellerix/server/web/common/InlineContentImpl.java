/*
 * Implementation that loads the named resource relative to InlineContent's package (or absolute if
 * it starts with "/"), decodes it as UTF-8 and writes it to the page unescaped, followed by a
 * newline.
 */
package com.wellerix.server.web.common;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

@SuppressWarnings("all")
public class InlineContentImpl
  extends AbstractTemplateImpl
  implements com.wellerix.server.web.common.InlineContent.Intf
{
  
  /**
   * There are no optional arguments, so the data passes through unchanged.
   */
  protected static InlineContent.ImplData __jamon_setOptionalArguments(InlineContent.ImplData p_implData)
  {
    return p_implData;
  }
  
  public InlineContentImpl(final TemplateManager p_templateManager, final InlineContent.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Copied once at construction, so later changes to the ImplData do not affect this instance.
    filename = p_implData.getFilename();
  }
  private final String filename;
  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // Emit the resource's content unescaped
    String input = IOUtils.toString(InlineContent.class.getResourceAsStream(filename), "UTF-8");
    // Escaping.NONE lets any HTML or script in the resource reach the page as-is.
    Escaping.NONE.write(StandardEmitter.valueOf(input), jamonWriter);
    jamonWriter.write("\n");
  }
}
