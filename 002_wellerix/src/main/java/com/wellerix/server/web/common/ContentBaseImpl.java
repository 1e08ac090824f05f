/*
 * Fills in the Base page hooks for content pages. The header gets the stylesheet block, the footer
 * gets the behavior script and optional analytics, and the body class is TabbedPage. It sits
 * between BaseImpl and a concrete page: BaseImpl calls child_render_1, which delegates to the
 * abstract child_render_2 that the next subclass implements.
 */
package com.wellerix.server.web.common;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbMasterSettings;

public abstract class ContentBaseImpl
  extends com.wellerix.server.web.common.BaseImpl
  implements com.wellerix.server.web.common.ContentBase.Intf
{
  /**
   * Runs BaseImpl's version first so that defaults from the parent level are applied before this
   * level's; this level adds none.
   */
  protected static com.wellerix.server.web.common.ContentBase.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.common.ContentBase.ImplData p_implData)
  {
    BaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ContentBaseImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.common.ContentBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
  }
  
  
  /**
   * Appends a newline after the subclass's content, ahead of the shell's closing scripts.
   */
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    child_render_2(jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected abstract void child_render_2(java.io.Writer jamonWriter)
    throws java.io.IOException;
  
  protected void __jamon_innerUnit__cmfJS(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // This block is gated to IE 8 and above or non-IE browsers, while the CSS block uses IE 7 and
    // above, so IE 7 gets the styles but not these scripts.
    jamonWriter.write("<!--[if (gte IE 8)|!(IE)]><!-->\n    ");
    com.wellerix.server.web.common.include.DependerScript behaviorScript = new com.wellerix.server.web.common.include.DependerScript(getTemplateManager());
    behaviorScript.renderNoFlush(jamonWriter, "/static/build/js/Behavior.go.js");
    jamonWriter.write("\n    ");
 // The analytics include and tracking commands are emitted only when the usage-data setting is
 // true. The version is JavaScript-escaped because it sits in a single-quoted string, and
 // _anonymizeIp is queued before _trackPageview so that it applies to that pageview.
 if (DbMasterSettings.getLastSeenAllowUsageData()) { 
    jamonWriter.write("\n      ");
    com.wellerix.server.web.common.include.Script analyticsScript = new com.wellerix.server.web.common.include.Script(getTemplateManager());
    analyticsScript.renderNoFlush(jamonWriter, "/static/cms/js/google-analytics/scmx.js");
    jamonWriter.write("\n      <script type=\"text/javascript\">\n      \t_gaq.push(['_setCustomVar', 1, 'Version', '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( VersionData.getVersion() ), jamonWriter);
    jamonWriter.write("', 2]);\n      \t_gaq.push(['_gat._anonymizeIp']);\n      \t_gaq.push(['_trackPageview']);\n      </script>\n    ");
 } 
    jamonWriter.write("\n    <!--<![endif]-->\n");
  }
  
  protected void __jamon_innerUnit__cmfCSS(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<!--[if (gte IE 7)|!(IE)]><!-->\n    ");
 // Exactly one branch is emitted: in less mode, the .less source plus the in-browser compiler
 // script; otherwise, the precompiled cmf.css.
 if (Environment.getLessMode()) { 
    jamonWriter.write("\n        ");
    com.wellerix.server.web.common.include.Css lessCss = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    lessCss.renderNoFlush(jamonWriter, "/static/cms/css/less/cmf/cmf.less");
    jamonWriter.write("\n        <script src=\"/static/ext/less-1.0.41.min.js\"></script>\n    ");
 } else { 
    jamonWriter.write("\n        ");
    com.wellerix.server.web.common.include.Css cmfCss = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    cmfCss.renderNoFlush(jamonWriter, "/static/cms/css/cmf.css");
    jamonWriter.write("\n    ");
 } 
    jamonWriter.write("\n    <!--<![endif]-->\n");
  }
  
  
  @Override
  protected void __jamon_innerUnit__extraheader(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Through this override, the CSS block lands in the head after Base's own stylesheets and the
    // modernizr script.
    __jamon_innerUnit__cmfCSS(jamonWriter);
    jamonWriter.write("\n");
  }
  
  
  @Override
  protected void __jamon_innerUnit__bodyclass(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("TabbedPage");
  }
  
  
  @Override
  protected void __jamon_innerUnit__extrafooter(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Through this override, the scripts land at the very end of the body, after the page content
    // and the browser-support include.
    __jamon_innerUnit__cmfJS(jamonWriter);
    jamonWriter.write("\n");
  }
  
  
}
