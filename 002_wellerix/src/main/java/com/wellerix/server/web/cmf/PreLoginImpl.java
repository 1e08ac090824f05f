/*
 * Emits a near-empty HTML page whose script sends the browser to the login path. When the current
 * path, query and hash are not one of the four /cmf home forms, they are appended as an encoded
 * returnUrl.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class PreLoginImpl
  extends AbstractTemplateImpl
  implements PreLogin.Intf
{
  /**
   * This template declares no optional arguments, so the data is returned untouched.
   */
  protected static PreLogin.ImplData __jamon_setOptionalArguments(PreLogin.ImplData p_implData)
  {
    return p_implData;
  }
  


  public PreLoginImpl(TemplateManager p_templateManager, PreLogin.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    String loginPath = "/cmf/login";
    
    // A fixed marker comment is written unescaped as the very first output.
    Escaping.NONE.write(StandardEmitter.valueOf("<!-- __CLOUDERA__PRE__LOGIN__FORM__ -->"), jamonWriter);
    jamonWriter.write("\n\n<!DOCTYPE html>\n<html>\n    <head><meta charset=\"utf-8\"></head>\n    <body></body>\n</html>\n<script type=\"text/javascript\">\n    var returnUrl = window.location.pathname + window.location.search + window.location.hash;\n    var loginPageUrl = \"");
    // JavaScript escaping applies because the path lands inside a quoted string literal in the
    // script.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(loginPath), jamonWriter);
    // For example, at /cmf/hosts?x=1 the browser goes to
    // /cmf/login?returnUrl=%2Fcmf%2Fhosts%3Fx%3D1, while at /cmf/home/ it goes to plain
    // /cmf/login.
    jamonWriter.write("\";\n    if (returnUrl !== \"/cmf\" && returnUrl !== \"/cmf/\" && returnUrl !== \"/cmf/home\" && returnUrl !== \"/cmf/home/\") {\n        loginPageUrl = loginPageUrl + \"?returnUrl=\" + encodeURIComponent(returnUrl);\n    }\n    window.location = loginPageUrl;\n</script>\n");
  }
}
