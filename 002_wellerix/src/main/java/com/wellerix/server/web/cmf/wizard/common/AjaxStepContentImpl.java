/*
 * Implementation behind AjaxStepContent. It writes one paragraph per message, then a script that
 * creates the step module and enables continuing.
 */
package com.wellerix.server.web.cmf.wizard.common;

public class AjaxStepContentImpl
  extends org.jamon.AbstractTemplateImpl
  implements AjaxStepContent.Intf
{

  protected static AjaxStepContent.ImplData __jamon_setOptionalArguments(AjaxStepContent.ImplData p_implData)
  {
    return p_implData;
  }

  public AjaxStepContentImpl(org.jamon.TemplateManager p_templateManager, AjaxStepContent.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // messages is read once here; setting a different list on ImplData afterwards does not affect
    // this instance.
    messages = p_implData.getMessages();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      {
        // A null list throws NullPointerException here, and an empty list writes no paragraphs,
        // only the script. For example, ["a<b"] writes <p>a&lt;b</p>.
        for (String message : messages)
        {
          jamonWriter.write("\n<p>");
          // messages are written as HTML-escaped text
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
          jamonWriter.write("</p>\n");
        }
      }
    }
    // The script runs after both the module load and DOM ready, and enables the wizard's continue
    // action as soon as the module is built.
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\n  'cloudera/cmf/wizard/common/AjaxStepContent'\n], function(AjaxStepContent) {\n  jQuery(function($){\n    var module = new AjaxStepContent();\n    module.enableContinue(true);\n  });\n});\n</script>\n");
  }

  private final java.util.List<String> messages;
}
