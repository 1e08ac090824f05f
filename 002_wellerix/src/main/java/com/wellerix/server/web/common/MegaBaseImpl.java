/*
 * Writes the whole HTML document for pages built on MegaBase: a head with title, description,
 * favicon, stylesheets and script loaders, then a body whose class and content come from a
 * subclass. Subclasses plug in through the bodyclass unit and child_render_1. The loggedIn flag
 * decides whether an extra stylesheet is included, and it is also passed to the RequireJS include.
 */
package com.wellerix.server.web.common;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.RequireJS;
import com.wellerix.server.web.common.include.Script;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public abstract class MegaBaseImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.common.MegaBase.Intf
{
  /**
   * loggedIn defaults to true: when setLoggedIn was never called it is set to true, while an
   * explicit setLoggedIn(false) is kept.
   */
  protected static com.wellerix.server.web.common.MegaBase.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.common.MegaBase.ImplData p_implData)
  {
    if(! p_implData.getLoggedIn__IsNotDefault())
    {
      p_implData.setLoggedIn(true);
    }
    return p_implData;
  }

  public MegaBaseImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.common.MegaBase.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    // This read happens after the defaulting above, which runs inside the super call's arguments,
    // so the field is true when no value was given.
    loggedIn = p_implData.getLoggedIn();
  }

  private final boolean loggedIn;
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The color value is used as text in the file name, so a stored value of RED gives
    // "/favicon-RED.png".
    Object headerColor = AppContext.getBeanByClass(ScmParamTrackerStore.class)
        .get(ScmParams.CUSTOM_HEADER_COLOR);
    // Fall back to the black favicon when no header color is set.
    String favicon;
    if (headerColor != null) {
      favicon = "/favicon-" + headerColor.toString() + ".png";
    } else {
      favicon = "/favicon-BLACK.png";
    }

    jamonWriter.write("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n    <meta charset=\"utf-8\">\n\n    <title>");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cm")), jamonWriter);
        jamonWriter.write("</title>\n\n    <meta name=\"Description\" content=\"Cloudera Manager ");
        // Strict escaping is used for values written inside attribute quotes.
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(VersionData.getVersion()), jamonWriter);
        jamonWriter.write("\">\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n\n    <link rel=\"shortcut icon\" type=\"image/png\" href=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(favicon), jamonWriter);
        jamonWriter.write("\" />\n\n    ");
 Css css = new Css(getTemplateManager());
        css.renderNoFlush(jamonWriter, "/static/cms/css/bootstrap.css");
        jamonWriter.write("\n    ");
 css = new Css(getTemplateManager());
        css.renderNoFlush(jamonWriter, "/static/cms/css/cms.css");
        // This style is written in the head before any script tag, so every AjaxLink element
        // starts out hidden.
        jamonWriter.write("\n    <style id=\"ajaxLinkInitialHiddenState\">\n    .AjaxLink {\n      visibility: hidden;\n    }\n    </style>\n    ");
 // The stylesheet from the Csd resources URL is added only for logged-in pages.
 if (loggedIn) { 
        jamonWriter.write("\n    ");
 css = new Css(getTemplateManager());
        css.renderNoFlush(jamonWriter, CmfPath.Csd.buildGetUrl("resources"));
        jamonWriter.write("\n    ");
 } 
        jamonWriter.write("\n\n    ");
 Script vendorScript = new Script(getTemplateManager());
        vendorScript.renderNoFlush(jamonWriter, "/static/ext/vendor.min.js");
        jamonWriter.write("\n    ");
 RequireJS requireJs = new RequireJS(getTemplateManager());
        requireJs.renderNoFlush(jamonWriter, loggedIn);
        jamonWriter.write("\n\n    ");
 ProdScript commonModules = new ProdScript(getTemplateManager());
        commonModules.renderNoFlush(jamonWriter, "cloudera/cmf/common/CommonModules");
        jamonWriter.write("\n</head>\n<body id=\"cmf-main-body\" class=\"cmf-main-body-class ");
    // This unit is empty here, so a subclass that overrides it appends its classes after
    // cmf-main-body-class.
    __jamon_innerUnit__bodyclass(jamonWriter);
        jamonWriter.write("\">\n    ");
    // This method is abstract, so each concrete subclass supplies the body content.
    child_render_1(jamonWriter);
        jamonWriter.write("\n</body>\n");
    // In dev mode a trailing comment names the runtime class of this template, which is the
    // concrete subclass and never MegaBaseImpl itself.
    if (Environment.getDevMode()) {
        jamonWriter.write("\n<!-- THIS JAMON TEMPLATE: ");
        Escaping.HTML.write(StandardEmitter.valueOf(getClass().getName()), jamonWriter);
    jamonWriter.write(" -->\n");
}
    jamonWriter.write("\n</html>\n");
  }
  protected void __jamon_innerUnit__bodyclass(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  protected abstract void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
    ;
}
