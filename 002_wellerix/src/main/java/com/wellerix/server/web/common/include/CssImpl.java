/*
 * Renders a stylesheet link tag for a Jamon template whose shared setup sits in
 * StaticResourceImpl. The constructor first lets the parent fill its optional defaults, then keeps
 * the source path, and the render hook writes that path with a version query parameter.
 */
package com.wellerix.server.web.common.include;

public class CssImpl
  extends StaticResourceImpl
  implements Css.Intf
{

  protected static Css.ImplData __jamon_setOptionalArguments(Css.ImplData p_implData)
  {
    StaticResourceImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public CssImpl(org.jamon.TemplateManager p_templateManager, Css.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    source = p_implData.getSource();
  }

  private final String source;

  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // With source "a.css" and getVersion() giving 5, the tag's href becomes a.css?v=5, each part
    // escaped separately.
    jamonWriter.write("<link type=\"text/css\" rel=\"stylesheet\" property=\"stylesheet\" href=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(source), jamonWriter);
    jamonWriter.write("?v=");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(getVersion()), jamonWriter);
    jamonWriter.write("\">");
  }
}
