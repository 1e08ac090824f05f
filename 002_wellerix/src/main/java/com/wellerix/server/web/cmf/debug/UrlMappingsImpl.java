/*
 * Writes the URL mappings page: a striped table with one row per map entry, with the key in the
 * URL cell and the value's string form in the Handler cell, plus a title bar reading URL Mappings.
 * The map is copied from ImplData once, at construction.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.web.common.include.TitleBar;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class UrlMappingsImpl
    extends DebugBaseImpl
  implements UrlMappings.Intf
{

  protected static UrlMappings.ImplData __jamon_setOptionalArguments(UrlMappings.ImplData id)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(id);
    return id;
  }

  public UrlMappingsImpl(org.jamon.TemplateManager p_templateManager, UrlMappings.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    urls = p_implData.getUrls();
  }
  private final Map<String,Object> urls;
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<table class=\"table table-striped\">\n    <thead>\n        <tr><th>URL</th><th class=\"width1of1\">Handler</th></tr>\n    </thead>\n    <tbody>\n    ");
    
    // Rows follow the map's own iteration order; an empty map leaves only the header row.
    for (Map.Entry<String,Object> e : urls.entrySet()) {
    
    jamonWriter.write("\n    <tr><td>");
    
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( e.getKey() ), jamonWriter);
    jamonWriter.write("</td><td>");
    // The handler object is turned into text by StandardEmitter and then HTML-escaped, in the same
    // way as the key.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( e.getValue() ), jamonWriter);
    jamonWriter.write("</td></tr>\n    ");
    
    }
    
    jamonWriter.write("\n    </tbody>\n</table>\n");
  }

  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
    throws IOException
  {
    TitleBar titleBar = new TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, "URL Mappings");
    jamonWriter.write("\n");
  }

}
