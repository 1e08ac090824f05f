package com.wellerix.server.web.common.include;

/**
 * Renders a script tag whose URL carries the version as a query parameter, so a new version
 * yields a new URL.
 */
public class ScriptImpl
  extends StaticResourceImpl
  implements Script.Intf
{

  protected static Script.ImplData __jamon_setOptionalArguments(Script.ImplData p_implData)
  {
    StaticResourceImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ScriptImpl(org.jamon.TemplateManager p_templateManager, Script.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    source = p_implData.getSource();
  }

  private final String source;

  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\" src=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(source), jamonWriter);
    jamonWriter.write("?v=");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(getVersion()), jamonWriter);
    jamonWriter.write("\"></script>");
  }
}
