/*
 * Writes the HTML and script for the nameservice delete wizard, using arguments copied from the
 * proxy's ImplData. child_render_3 lays out two steps: a confirmation form filled by renderReview
 * and HaNsExtraQuestions, and a progress view, followed by the wizard buttons and the help dialog
 * from the base wizard. The closing script passes the progress, execute and return URLs to the
 * client-side wizard, whose data-bind expressions on chosenStep() decide which step is visible.
 * Each argument value is escaped for the context it lands in: HTML text, an attribute value, or a
 * JavaScript string.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class NameserviceDeleteWizardImpl
  extends WizardBaseImpl
  implements NameserviceDeleteWizard.Intf
{

  /**
   * Adds no defaults of its own and applies only the base wizard's. It runs inside the super call,
   * so the defaults are in place before the base constructor receives the holder.
   */
  protected static NameserviceDeleteWizard.ImplData __jamon_setOptionalArguments(NameserviceDeleteWizard.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public NameserviceDeleteWizardImpl(org.jamon.TemplateManager p_templateManager, NameserviceDeleteWizard.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The values are copied once here, so changing the ImplData after construction does not affect
    // this instance.
    nameserviceInfo = p_implData.getNameserviceInfo();
    returnUrl = p_implData.getReturnUrl();
  }

  private final NameserviceInfo nameserviceInfo;
  private final String returnUrl;
  @Override
  protected void child_render_3(Writer jamonWriter)
throws IOException
  {
// PAGE_COUNT is 2 because the markup below has two steps, chosenStep 0 for confirmation and 1 for
// progress. Adding a step means raising this value so renderWizardButtons matches.
final int PAGE_COUNT = 2; jamonWriter.write("<div id=\"mainWizard\">\n    <div id=\"Main\">\n        <div class=\"Wizard container\">\n            <h1>\n                ");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hdfs.deleteNameservice", nameserviceInfo.getName())), jamonWriter);
        jamonWriter.write("\n            </h1>\n\n            <!-- step: Confirmation -->\n            <form style=\"display: none\" data-bind=\"visible: chosenStep() === 0\" class=\"form-horizontal cmfConfig\">\n                ");
        __jamon_innerUnit__renderReview(jamonWriter);
        jamonWriter.write("\n                ");
        HaNsExtraQuestions haNsExtraQuestions = new HaNsExtraQuestions(getTemplateManager());
final boolean allNS = false;
        haNsExtraQuestions.renderNoFlush(jamonWriter, allNS, false);
        jamonWriter.write("\n            </form>\n\n            <!-- step: Progress Details -->\n            <div style=\"display: none\" data-bind=\"visible: chosenStep() === 1\">\n                ");
        __jamon_innerUnit__renderProgress(jamonWriter);
        jamonWriter.write("\n            </div>\n        </div>\n    </div>\n\n    ");
        __jamon_innerUnit__renderWizardButtons(jamonWriter, PAGE_COUNT);
        jamonWriter.write("\n</div>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            ");
        __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
        jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/hdfs/NameserviceDeleteWizard\"\n], function(NameserviceDeleteWizard) {\n    jQuery(function($){\n        var progressUrl = \"");
        // The {commandId} placeholder is written into the script as literal text; this code does
        // not substitute it.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/command/{commandId}/detailsContent"), jamonWriter);
        jamonWriter.write("?showChildCommands=false&showAbortCommand=false\";\n        var executeUrl = \"");
        // A bare "delete" is a relative URL, so the browser resolves it against the current page's
        // path.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("delete"), jamonWriter);
        jamonWriter.write("\";\n        var returnUrl = \"");
        // JavaScript escaping keeps quotes, backslashes or line breaks in the caller's URL from
        // ending the string literal early.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(returnUrl), jamonWriter);
        jamonWriter.write("\";\n\n        var options = {\n            progressUrl: progressUrl,\n            executeUrl: executeUrl,\n            returnUrl: returnUrl,\n            container: \"#mainWizard\"\n        };\n        var viewModel = new NameserviceDeleteWizard(options);\n        viewModel.applyBindings();\n        $(\"#nameserviceName\").focus();\n    });\n});\n</script>\n\n");
  }

  @Override
  protected void __jamon_innerUnit__renderReview(Writer jamonWriter)
    throws IOException
  {
jamonWriter.write("<div id=\"reviewChanges\">\n<input type=\"hidden\" name=\"nameserviceName\" value=\"");
        // Strict HTML escaping is used here because the name lands inside a quoted attribute
        // value.
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(nameserviceInfo.getName()), jamonWriter);
        jamonWriter.write("\"/>\n<p>");
        // The translated message is written unescaped so any markup it contains survives. That is
        // why only the name is escaped beforehand, through htmlEscape. For example, a name a<b
        // reaches the page as a&lt;b.
        Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.deleteConfirmation", htmlEscape(nameserviceInfo.getName()))), jamonWriter);
        jamonWriter.write("</p>\n</div>\n");
  }

  /**
   * Applies the same HTML escaping as the writer-based calls but returns a String, so the result
   * can be passed as an I18n argument. IOException is declared only because Escaping.write
   * declares it.
   */
  private static String htmlEscape(String value)
    throws IOException
  {
    StringWriter writer = new StringWriter();
    Escaping.HTML.write(StandardEmitter.valueOf(value), writer);
    return writer.toString();
  }

}
