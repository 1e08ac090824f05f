/*
 * Writes the HTML and script for the disable-JTHA wizard page from the mapred service and
 * jobtracker roles read out of the proxy's ImplData. The body is emitted top to bottom in this
 * order: a heading with a spinner, a remove step, a command step, wizard buttons, a hidden help
 * dialog, and a script block. That script constructs the page controller with its command,
 * progress, retry and exit URLs.
 */
package com.wellerix.server.web.cmf.wizard.jtha;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.cmf.wizard.WizardButtons;
import com.wellerix.server.web.cmf.wizard.common.CommandStep;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import org.jamon.TemplateManager;
import org.jamon.escaping.Escaping;

public class DisableJTHAWizardImpl
  extends WizardBaseImpl
  implements DisableJTHAWizard.Intf
{

  /**
   * This runs as the argument to super(...), so WizardBaseImpl fills in the optional arguments
   * before the superclass constructor reads ImplData.
   */
  protected static DisableJTHAWizard.ImplData __jamon_setOptionalArguments(DisableJTHAWizard.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * mapred and jobtrackers are copied into final fields here, so later changes to ImplData do not
   * reach an implementation that is already built.
   */
  public DisableJTHAWizardImpl(TemplateManager p_templateManager, DisableJTHAWizard.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    mapred = p_implData.getMapred();
    jobtrackers = p_implData.getJobtrackers();
  }

  /**
   * Overrides the WizardBaseImpl rendering hook and writes this page's own content.
   */
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write(
      "<div class=\"Wizard container\">\n    <h1>\n        "
    );
    Escaping.HTML.write(
      org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.mapreduce.disableJTHA")),
      jamonWriter
    );
    // Unlike the enable page, this spinner starts with the hidden class.
    jamonWriter.write(
      "\n        <span id=\"disableJTHAWizardSpinner\" class=\"hidden\"><i class=\"IconSpinner24x24\"></i></span>\n    </h1>\n    <div id=\"removeStep\">\n        "
    );
    {
      RemoveStep t_jamonTmp1 = new RemoveStep(getTemplateManager());
      // jobtrackers is handed to RemoveStep unchanged, including when it is empty or null.
      t_jamonTmp1.renderNoFlush(jamonWriter, jobtrackers);
    }
    jamonWriter.write(
      "\n    </div>\n    <div id=\"commandStep\">\n        "
    );
    {
      CommandStep t_jamonTmp2 = new CommandStep(getTemplateManager());
      t_jamonTmp2.renderNoFlush(jamonWriter);
    }
    jamonWriter.write(
      "\n    </div>\n</div>\n\n"
    );
    {
      WizardButtons t_jamonTmp3 = new WizardButtons(getTemplateManager());
      WizardButtons t_jamonTmp3chain = t_jamonTmp3;
      // The start index has to be set before renderNoFlush, because the button template reads it
      // while writing.
      t_jamonTmp3chain.setStartIndex(0);
      t_jamonTmp3chain.renderNoFlush(jamonWriter);
    }
    jamonWriter.write(
      "\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            "
    );
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write(
      "\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/wizard/jtha/DisableJTHAWizard\"\n], function(DisableJTHAWizard) {\n    jQuery(function($) {\n        var page = new DisableJTHAWizard({\n            container: \"#bottomButtons\",\n            commandUrl : \""
    );
    Escaping.JAVASCRIPT.write(
      org.jamon.emit.StandardEmitter.valueOf("disableCommand"),
      jamonWriter
    );
    jamonWriter.write(
      "\",\n            progressUrl : \""
    );
    // {commandId} is written literally, braces included, because nothing on the server substitutes
    // a value into it.
    Escaping.JAVASCRIPT.write(
      org.jamon.emit.StandardEmitter.valueOf("/cmf/command/{commandId}/detailsContent"),
      jamonWriter
    );
    // The query string is appended outside the escaped value, so it lands in the script exactly as
    // written.
    jamonWriter.write(
      "?showChildCommands=false&showAbortCommand=false\",\n            retryUrl : \""
    );
    Escaping.JAVASCRIPT.write(
      org.jamon.emit.StandardEmitter.valueOf("disableRetry"),
      jamonWriter
    );
    jamonWriter.write(
      "\",\n            exitUrl: \""
    );
    // Only exitUrl depends on request data. It is the path CmfPath builds for mapred with the
    // STATUS type, escaped for a JavaScript string literal.
    Escaping.JAVASCRIPT.write(
      org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, mapred)),
      jamonWriter
    );
    jamonWriter.write(
      "\"\n        });\n    });\n});\n</script>\n"
    );
  }

  private final DbService mapred;
  private final Set<DbRole> jobtrackers;
}
