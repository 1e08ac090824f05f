/*
 * Writes the SimpleKOComponent markup: an optional stylesheet include, an empty div with the id,
 * and then a script include that receives the script path and parameters. The constructor fills in
 * defaults in the ImplData, then copies every argument into final fields for renderNoFlush to
 * read.
 */
package com.wellerix.server.web.cmf;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class SimpleKOComponentImpl
  extends org.jamon.AbstractTemplateImpl
  implements SimpleKOComponent.Intf
{
  // Fills in defaults for optional arguments the caller did not set.
  protected static SimpleKOComponent.ImplData __jamon_setOptionalArguments(SimpleKOComponent.ImplData p_implData)
  {
    // An unset jsPath or cssPath stays null. A null cssPath makes renderNoFlush skip the
    // stylesheet.
    if (!p_implData.getJsPath__IsNotDefault()) {
      p_implData.setJsPath(null);
    }
    if (!p_implData.getCssPath__IsNotDefault()) {
      p_implData.setCssPath(null);
    }
    if (!p_implData.getParameters__IsNotDefault()) {
      // An unset parameters map becomes an empty immutable map. An explicitly passed null is kept,
      // because its flag is already raised.
      p_implData.setParameters(ImmutableMap.of());
    }
    return p_implData;
  }

  public SimpleKOComponentImpl(final org.jamon.TemplateManager p_templateManager, final SimpleKOComponent.ImplData p_implData)
  {
    // The defaults have to be in place before the fields below are copied, which is why the static
    // helper runs inside the super call.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    jsPath = p_implData.getJsPath();
    cssPath = p_implData.getCssPath();
    parameters = p_implData.getParameters();
  }

  private final String id;
  private final String jsPath;
  private final String cssPath;
  private final Map<String,Object> parameters;
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      if (cssPath != null)
      {
        jamonWriter.write("\n  ");
        {
          com.wellerix.server.web.common.include.Css __jamon__Css = new com.wellerix.server.web.common.include.Css(getTemplateManager());
          __jamon__Css.renderNoFlush(jamonWriter,cssPath);
        }
        jamonWriter.write("\n");
      }
      jamonWriter.write("\n\n<div id=\"");
      // The id is written with strict HTML escaping because it sits inside an attribute value.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
      jamonWriter.write("\"></div>\n\n");
      {
        com.wellerix.server.web.cmf.include.SimpleScript __jamon__SimpleScript = new com.wellerix.server.web.cmf.include.SimpleScript(getTemplateManager());
        __jamon__SimpleScript.setJsPath(jsPath)
          .setParameters(parameters);
        // The script include receives the same id as the div written above.
        __jamon__SimpleScript.renderNoFlush(jamonWriter,id);
      }
    }
  }
}
