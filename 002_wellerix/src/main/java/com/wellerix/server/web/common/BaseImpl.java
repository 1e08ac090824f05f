/*
 * Writes the full HTML page shell that other page templates build on. It emits a head with
 * no-cache meta tags, the title, stylesheets and the header hook, then a body with the script
 * loader config, shared scripts, the child content and the footer. The four empty
 * __jamon_innerUnit__ methods are hooks that subclasses override to inject the title, header, body
 * class and footer. child_render_1 is abstract and supplies the page body. renderNoFlush keeps a
 * fixed order: the loader config precedes the loader script, and the shared scripts come before
 * the child content so the child's markup and scripts can rely on them.
 */
package com.wellerix.server.web.common;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.ProductState;

public abstract class BaseImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.common.Base.Intf
{
  /**
   * Base has no optional arguments, so this returns the data unchanged; subclasses call it first
   * from their own versions.
   */
  protected static com.wellerix.server.web.common.Base.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.common.Base.ImplData p_implData)
  {
    return p_implData;
  }
  
  public BaseImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.common.Base.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
  }
  
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<!DOCTYPE html>\n<!--[if lt IE 7 ]> <html lang=\"en\" class=\"no-js ie6\"> <![endif]-->\n<!--[if IE 7 ]>    <html lang=\"en\" class=\"no-js ie7\"> <![endif]-->\n<!--[if IE 8 ]>    <html lang=\"en\" class=\"no-js ie8\"> <![endif]-->\n<!--[if IE 9 ]>    <html lang=\"en\" class=\"no-js ie9\"> <![endif]-->\n<!--[if (gt IE 9)|!(IE)]><!--> <html lang=\"en\" class=\"no-js no-ie\"> <!--<![endif]-->\n    <head>\n        <meta charset=\"utf-8\">\n        <meta http-equiv=\"X-UA-Compatible\" content=\"IE=8,chrome=1\">\n\n        <meta http-equiv=\"Cache-Control\" content=\"max-age=0\">\n        <meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n        <meta http-equiv=\"expires\" content=\"0\">\n        <meta http-equiv=\"Expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\">\n        <meta http-equiv=\"Pragma\" content=\"no-cache\">\n\n        <title>");
    // The title hook writes first, then " - " and the localized product name, e.g. "Hosts -
    // Product". If the hook writes nothing, the title begins with " - ", which the script near the
    // end strips when copying it to top.document.title.
    __jamon_innerUnit__title(jamonWriter);
    jamonWriter.write(" - ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(ProductState.getNameId()) ), jamonWriter);
    jamonWriter.write("</title>\n\n        <!--[if (gte IE 7)|!(IE)]><!-->\n        ");
    com.wellerix.server.web.common.include.Css boilerplateCss = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    boilerplateCss.renderNoFlush(jamonWriter, "/static/cms/css/boilerplate.css");
    jamonWriter.write("\n        <link rel=\"stylesheet\" href=\"/static/ext/dojo-1.6/dojo/resources/dojo.css\"/>\n        ");
    com.wellerix.server.web.common.include.Css claroCss = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    claroCss.renderNoFlush(jamonWriter, "/static/ext/dojo-1.5/dijit/themes/claro/cmf-claro.css");
    jamonWriter.write("\n        <script src=\"/static/ext/modernizr-1.6.min.js\"></script>\n        <!--<![endif]-->\n\n        ");
    __jamon_innerUnit__extraheader(jamonWriter);
    // The body class always starts with "claro", matching the claro theme stylesheet above,
    // followed by whatever the bodyclass hook writes; ContentBaseImpl's override yields "claro
    // TabbedPage".
    jamonWriter.write("\n    </head>\n    <body class=\"claro ");
    __jamon_innerUnit__bodyclass(jamonWriter);
    jamonWriter.write("\">\n\n        <!--[if (gte IE 7)|!(IE)]><!-->\n        <script type=\"text/javascript\">\n            var djConfig = {\n                // Enable Dojo parser\n                parseOnLoad: true,\n                // Enable loading cloudera modules dynamically\n                modulePaths: {cloudera: '/static/cloudera'},\n                // Enable localization. Lower case is required by some Dojo widgets.\n                locale: '");
    // The locale is lower-cased and JavaScript-escaped because it sits inside a single-quoted
    // script string; for example, the Locale string "en_US" becomes 'en_us'.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.getLocale().toString().toLowerCase() ), jamonWriter);
    jamonWriter.write("'\n            };\n        </script>\n        ");
 // Both branches load the same three scripts in the same order and differ only in choosing the
 // uncompressed files; dev mode also sets djConfig.isDebug, after djConfig exists and before the
 // loader script runs.
 if (Environment.getDevMode()) { 
    jamonWriter.write("\n            <script type=\"text/javascript\">djConfig.isDebug = true;</script>\n            <script type=\"text/javascript\" src=\"/static/ext/dojo-1.6/dojo/dojo.js.uncompressed.js\"></script>\n            <script type=\"text/javascript\" src=\"/static/ext/dojo-1.6/dijit/dijit.js.uncompressed.js\"></script>\n            ");
    com.wellerix.server.web.common.include.Script devScript = new com.wellerix.server.web.common.include.Script(getTemplateManager());
    devScript.renderNoFlush(jamonWriter, "/static/ext/dojo-1.6/dojo/cms-dojo.js.uncompressed.js");
    jamonWriter.write("\n        ");
 } else { 
    jamonWriter.write("\n            <script type=\"text/javascript\" src=\"/static/ext/dojo-1.6/dojo/dojo.js\"></script>\n            <script type=\"text/javascript\" src=\"/static/ext/dojo-1.6/dijit/dijit.js\"></script>\n            ");
    com.wellerix.server.web.common.include.Script dojoScript = new com.wellerix.server.web.common.include.Script(getTemplateManager());
    dojoScript.renderNoFlush(jamonWriter, "/static/ext/dojo-1.6/dojo/cms-dojo.js");
    jamonWriter.write("\n        ");
 } 
    jamonWriter.write("\n        ");
    // The init include precedes both depender scripts, and Core.js, the one flagged with
    // setIsLib(true), precedes cms.js.
    com.wellerix.server.web.common.include.DependerScriptInit dependerScriptInit = new com.wellerix.server.web.common.include.DependerScriptInit(getTemplateManager());
    dependerScriptInit.renderNoFlush(jamonWriter);
    jamonWriter.write("\n        ");
    com.wellerix.server.web.common.include.DependerScript coreScript = new com.wellerix.server.web.common.include.DependerScript(getTemplateManager());
    coreScript.setIsLib(true);
    coreScript.renderNoFlush(jamonWriter, "/static/build/js/Core.js");
    jamonWriter.write("\n        ");
    com.wellerix.server.web.common.include.DependerScript cmsScript = new com.wellerix.server.web.common.include.DependerScript(getTemplateManager());
    cmsScript.renderNoFlush(jamonWriter, "/static/build/js/cms.js");
    jamonWriter.write("\n\n        ");
    // The child content is placed after every shared script and before the title-fixing script,
    // the browser-support include and the footer hook.
    child_render_1(jamonWriter);
    // The second script runs only when the page is the top window, and then clears the class of
    // the #debug_content_nav element.
    jamonWriter.write("\n\n        <script type=\"text/javascript\">\n            // Set the title of the top document; works inside and outside of the scaffold\n            top.document.title = String(window.document.title || '').replace(/^[\\s-]+/, '');\n        </script>\n\n        <script> if (this == top) $$('#debug_content_nav').set('class','') </script>\n        <!--<![endif]-->\n\n        ");
    com.wellerix.server.web.common.include.BrowserSupport browserSupport = new com.wellerix.server.web.common.include.BrowserSupport(getTemplateManager());
    browserSupport.renderNoFlush(jamonWriter);
    jamonWriter.write("\n        \n        ");
    __jamon_innerUnit__extrafooter(jamonWriter);
    jamonWriter.write("\n    </body>\n</html>\n");
  }
  
  /**
   * Implemented by the next template level down to write the page body.
   */
  protected abstract void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException;
  
  /**
   * Each hook writes nothing by default, so a page that does not override it gets an empty section
   * in that spot.
   */
  protected void __jamon_innerUnit__extraheader(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
  }
  
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
  }
  
  protected void __jamon_innerUnit__extrafooter(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
  }
  
  protected void __jamon_innerUnit__bodyclass(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
  }
  
  
}
