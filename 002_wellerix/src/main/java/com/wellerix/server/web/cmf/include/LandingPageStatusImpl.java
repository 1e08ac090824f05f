/*
 * Writes the landing page's status section, made of three parts. First comes an empty section
 * holding an inner content div, then the script include for the page's JavaScript module. Last is
 * an inline script that loads that module and constructs its LandingPage object with selectors,
 * the content URL and the embedded-DB flag. The two ids are written both as HTML id attributes
 * and, prefixed with #, as selectors in the options, so the locals keep both uses in step.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.include.ProdScript;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class LandingPageStatusImpl
  extends org.jamon.AbstractTemplateImpl
  implements LandingPageStatus.Intf
{
  protected static LandingPageStatus.ImplData __jamon_setOptionalArguments(LandingPageStatus.ImplData p_implData)
  {
    return p_implData;
  }
  private final String contentURL;
  private final boolean enableEmbeddedDBCheck;
  public LandingPageStatusImpl(org.jamon.TemplateManager p_templateManager, LandingPageStatus.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    contentURL = p_implData.getContentURL();
    enableEmbeddedDBCheck = p_implData.getEnableEmbeddedDBCheck();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    String id = "statusPane";
    String contentId = "statusPaneContent";
    String jsPath = "cloudera/cmf/homePage/LandingPage";
    jamonWriter.write("<section id=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\" class=\"status-section\">\n    <div id=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(contentId), jamonWriter);
    jamonWriter.write("\"></div>\n</section>\n\n");

// ProdScript receives the same module path that the require call below names.
ProdScript prodScript = new ProdScript(getTemplateManager());
prodScript.renderNoFlush(jamonWriter, jsPath);
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([ '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(jsPath), jamonWriter);
    jamonWriter.write("' ], function(LandingPage) {\n    jQuery(function($){\n        var options = {\n            containerSelector: \"#");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\",\n            contentSelector: \"#");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(contentId), jamonWriter);
    jamonWriter.write("\",\n            currentMode: true,\n            ajaxURL: \"");
    // JavaScript escaping keeps the URL valid inside the double-quoted string literal of the
    // options object.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(contentURL), jamonWriter);
    jamonWriter.write("\",\n            smonRequestFailedSelector: \".smon-request-failed-message\",\n            hmonRequestFailedSelector: \".hmon-request-failed-message\",\n            embeddedDbWarningSelector: \".using-embedded-db-warning-message\",\n            enableEmbeddedDBCheck: ");
    // Written without quotes, so the option receives a JavaScript boolean true or false; HTML
    // escaping leaves those two words unchanged.
    Escaping.HTML.write(StandardEmitter.valueOf(enableEmbeddedDBCheck), jamonWriter);
    jamonWriter.write(",\n            failedMessagesSelector: \".failed-messages-container\"\n        };\n        var page = new LandingPage(options);\n    });\n});\n</script>\n");
  }

 }
