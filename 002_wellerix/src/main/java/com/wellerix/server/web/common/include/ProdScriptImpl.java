/*
 * Writes a script tag that loads the minified release build of a named source, using
 * StaticResourceImpl as its parent. The constructor copies source from ImplData after the parent's
 * defaults run. child_render_1, the child body this class supplies, checks
 * JavaScriptConfigInterceptor and writes the tag only when non-minified serving is off. A newline
 * is written in either case.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.JavaScriptConfigInterceptor;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ProdScriptImpl
  extends StaticResourceImpl
  implements ProdScript.Intf
{


  /**
   * Runs the parent template's defaults on the same ImplData, because ProdScript.ImplData extends
   * StaticResource.ImplData.
   */
  protected static ProdScript.ImplData __jamon_setOptionalArguments(ProdScript.ImplData p_implData)
  {
    StaticResourceImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ProdScriptImpl(TemplateManager p_templateManager, ProdScript.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Stored once, so every render of this instance uses the same script name.
    source = p_implData.getSource();
  }


  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    // The minified release script is only emitted when non-minified serving is off
    if (!JavaScriptConfigInterceptor.isServeNonMinified()) {
      // For a source of "main", the src becomes "/static/release/js/main.js?v=" followed by the
      // escaped result of getVersion().
      jamonWriter.write("<script type=\"text/javascript\" src=\"/static/release/js/");
      Escaping.HTML.write(StandardEmitter.valueOf(source), jamonWriter);
      jamonWriter.write(".js?v=");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(getVersion()), jamonWriter);
      jamonWriter.write("\"></script>");
    }
    jamonWriter.write("\n");
  }

  private final String source;

}
