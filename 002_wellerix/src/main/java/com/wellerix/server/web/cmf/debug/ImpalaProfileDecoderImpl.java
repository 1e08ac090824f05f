/*
 * Writes the profile decoder page: a title bar labelled Impala Profile Decoder and two POST forms,
 * each with a textarea named profile. The first form targets /cmf/debug/impalaProfileDecoder/page
 * and the second /cmf/debug/impalaProfileDecoder/text.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;

public class ImpalaProfileDecoderImpl
  extends DebugBaseImpl
  implements ImpalaProfileDecoder.Intf
{
  /**
   * Runs DebugBaseImpl's version on the data and returns the same object, so it can be used inline
   * in the super() call.
   */
  protected static ImpalaProfileDecoder.ImplData __jamon_setOptionalArguments(ImpalaProfileDecoder.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ImpalaProfileDecoderImpl(org.jamon.TemplateManager p_manager, ImpalaProfileDecoder.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
  }
  
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // The /cmf/ prefix goes through HTML escaping and is then joined with the literal rest of each
    // action path, so both forms post under the same prefix.
    jamonWriter.write("<h2>Decode to CM Profile Page</h2>\n<form class=\"well form-inline\" method=\"post\" action=\"");org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);jamonWriter.write("debug/impalaProfileDecoder/page\">\n  <textarea class=\"form-control input-xxlarge\" name=\"profile\"></textarea>\n  <input class=\"btn btn-primary\" type=\"submit\">\n</form>\n<h2>Decode to Text Profile</h2>\n<form class=\"well form-inline\" method=\"post\" action=\"");org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);jamonWriter.write("debug/impalaProfileDecoder/text\">\n  <textarea class=\"form-control input-xxlarge\" name=\"profile\"></textarea>\n  <input class=\"btn btn-primary\" type=\"submit\">\n</form>\n");
  }
  
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    com.wellerix.server.web.common.include.TitleBar titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, "Impala Profile Decoder");
    jamonWriter.write("\n");
  }
}
