/*
 * Writes three hidden input fields, named error, message and originalFileName, holding the outcome
 * of an upload. The values are copied from the ImplData in the constructor and read only during
 * rendering.
 */
package com.wellerix.server.web.common.include;

public class UploadFormResultImpl extends org.jamon.AbstractTemplateImpl
  implements UploadFormResult.Intf
{


  protected static UploadFormResult.ImplData __jamon_setOptionalArguments(UploadFormResult.ImplData options)
  {
    return options;
  }

  public UploadFormResultImpl(org.jamon.TemplateManager p_templateManager, UploadFormResult.ImplData options)
  {
    super(p_templateManager, __jamon_setOptionalArguments(options));
    error = options.getError();
    message = options.getMessage();
    originalFileName = options.getOriginalFileName();
  }

  @Override
  @SuppressWarnings({ "rawtypes", "unchecked", "unused" })
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<input type=\"hidden\" name=\"error\" value=\"");
    // Each value sits inside a double-quoted attribute and is strictly HTML-escaped. The boolean
    // is written in its text form, for example true.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(error), jamonWriter);
    jamonWriter.write("\"/>\n<input type=\"hidden\" name=\"message\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
    jamonWriter.write("\"/>\n<input type=\"hidden\" name=\"originalFileName\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(originalFileName), jamonWriter);
    jamonWriter.write("\"/>\n");
  }

  private final boolean error;
  private final String message;
  private final String originalFileName;
}
