package com.wellerix.server.web.common.include;

import com.wellerix.cmf.VersionData;
import com.wellerix.server.web.common.JavaScriptConfigInterceptor;

/**
 * Writes the RequireJS configuration shared by all pages: modules load from the release folder,
 * or from the plain sources while non-minified serving is on, and carry the version in their URL.
 */
public class RequireJSConfigCommonImpl
  extends org.jamon.AbstractTemplateImpl
  implements RequireJSConfigCommon.Intf
{
  protected static RequireJSConfigCommon.ImplData __jamon_setOptionalArguments(RequireJSConfigCommon.ImplData p_implData)
  {
    return p_implData;
  }

  public RequireJSConfigCommonImpl(org.jamon.TemplateManager p_templateManager, RequireJSConfigCommon.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    String baseUrl = JavaScriptConfigInterceptor.isServeNonMinified()
        ? "/static/js" : "/static/release/js";
    jamonWriter.write("<script type=\"text/javascript\">\nvar require = {\n  baseUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(baseUrl), jamonWriter);
    jamonWriter.write("\",\n  urlArgs: \"v=");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(VersionData.getVersion()), jamonWriter);
    jamonWriter.write("\",\n  waitSeconds: 0\n};\n</script>\n");
  }
}
