/*
 * Writes the enable-JTHA wizard page. The page has a role assignment step, an accept-changes step
 * carrying an advanced-options checkbox, a command step, wizard buttons and a help dialog. It ends
 * with a script that passes the candidate zk services and the auto-failover choice to the client
 * page object. The constructor copies the three arguments out of the proxy's ImplData into final
 * fields, and child_render_3 reads only those fields. zkServices becomes a JavaScript array of id
 * and displayName objects. zkForAutoFailover stays undefined unless a service was given.
 */
package com.wellerix.server.web.cmf.wizard.jtha;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.cmf.wizard.WizardButtons;
import com.wellerix.server.web.cmf.wizard.common.AcceptChangesStep;
import com.wellerix.server.web.cmf.wizard.common.CommandStep;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.escaping.Escaping;

public class JTHAWizardImpl
  extends WizardBaseImpl
  implements JTHAWizard.Intf
{

  /**
   * Called inside the super(...) argument, so WizardBaseImpl sets the optional-argument defaults
   * before the superclass constructor sees the ImplData.
   */
  protected static JTHAWizard.ImplData __jamon_setOptionalArguments(JTHAWizard.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * The arguments are copied once here, so later changes to the proxy's ImplData do not reach this
   * instance.
   */
  public JTHAWizardImpl(TemplateManager p_templateManager, JTHAWizard.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    mapred = p_implData.getMapred();
    zkServices = p_implData.getZkServices();
    zkForAutoFailover = p_implData.getZkForAutoFailover();
  }

  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write(
      "<div class=\"Wizard container\">\n    <h1>\n        "
    );
    Escaping.HTML.write(
      org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.mapreduce.enableJTHA")),
      jamonWriter
    );
    // Unlike the disable page, this spinner has no hidden class and shows from the first render.
    jamonWriter.write(
      "\n        <span id=\"enableJTHAWizardSpinner\"><i class=\"IconSpinner24x24\"></i></span>\n    </h1>\n    <div id=\"roleAssignmentStep\">\n        "
    );
    {
      RoleAssignmentStep t_jamonTmp1 = new RoleAssignmentStep(getTemplateManager());
      t_jamonTmp1.renderNoFlush(jamonWriter);
    }
    jamonWriter.write(
      "\n    </div>\n    <div id=\"acceptChangesStep\">\n        "
    );
    {
      // AcceptChangesStep gets the advanced-options markup as a fragment object and decides where
      // inside its own output to write it.
      AcceptChangesStep t_jamonTmp2 = new AcceptChangesStep(getTemplateManager());
      // Advanced options rendered inside the accept-changes step
      class ExtraQuestionsFragment
        extends AbstractTemplateImpl
        implements AcceptChangesStep.Fragment_extraQuestions
      {
        /**
         * The fragment keeps only the template manager, and its markup needs no arguments from
         * this page.
         */
        public ExtraQuestionsFragment(TemplateManager p_manager)
        {
          super(p_manager);
        }

        @Override
        public Renderer makeRenderer( )
        {
          return new AbstractRenderer()
          {
            @Override
            public void renderTo(Writer jamonWriter) throws IOException
            {
              ExtraQuestionsFragment.this.renderNoFlush(
                jamonWriter
              );
            }
          };
        }

        /**
         * The removeZK checkbox is pre-checked with value true, so a submitted form carries
         * removeZK=true unless the user clears the box.
         */
        @Override
        public void renderNoFlush(Writer jamonWriter)
          throws IOException
        {
          jamonWriter.write(
            "\n            <h2>"
          );
          Escaping.HTML.write(
            org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.advancedOptions")),
            jamonWriter
          );
          jamonWriter.write(
            "</h2>\n            <div class=\"control-group\">\n                <label class=\"checkbox\">\n                    <input type=\"checkbox\" name=\"removeZK\"\n                        checked=\"checked\" value=\"true\" />\n                    "
          );
          Escaping.HTML.write(
            org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.enableJTHA.advanced.zookeeper")),
            jamonWriter
          );
          jamonWriter.write(
            "\n                </label>\n            </div>\n        "
          );
        }
      }
      t_jamonTmp2.renderNoFlush(
        jamonWriter,
        new ExtraQuestionsFragment(getTemplateManager()));
    }
    jamonWriter.write(
      "\n    </div>\n    <div id=\"commandStep\">\n        "
    );
    {
      CommandStep t_jamonTmp3 = new CommandStep(getTemplateManager());
      t_jamonTmp3.renderNoFlush(jamonWriter);
    }
    jamonWriter.write(
      "\n    </div>\n</div>\n\n"
    );
    {
      WizardButtons t_jamonTmp4 = new WizardButtons(getTemplateManager());
      WizardButtons t_jamonTmp4chain = t_jamonTmp4;
      t_jamonTmp4chain.setStartIndex(0);
      // The start index must be set before rendering, since WizardButtons uses it while writing.
      t_jamonTmp4chain.renderNoFlush(jamonWriter);
    }
    jamonWriter.write(
      "\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            "
    );
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write(
      "\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/wizard/jtha/JTHAWizard\"\n], function(JTHAWizard) {\n    jQuery(function($) {\n        var zkServices = [];\n        var zkForAutoFailover = undefined;\n\n        "
    );
    // Each service emits one zkServices.push call, in list order. For example, services with ids 4
    // and 7 produce two pushes, so the array holds two entries. An empty list leaves the array
    // empty, and a null list throws NullPointerException from this loop.
    for (DbService zkService : zkServices)
    {
      jamonWriter.write(
        "\n            zkServices.push({\n                id: "
      );
      // The numeric id is written as a bare script value with no quotes, whereas displayName below
      // goes inside a quoted string with JavaScript escaping.
      Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(zkService.getId()),
        jamonWriter
      );
      jamonWriter.write(
        ",\n                displayName: \""
      );
      Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf(zkService.getDisplayName()),
        jamonWriter
      );
      jamonWriter.write(
        "\"\n            });\n        "
      );
    }
    jamonWriter.write(
      "\n\n        "
    );
    // When no service is given, the declaration above leaves zkForAutoFailover undefined in the
    // script. When the service with id 7 is given, the output is "zkForAutoFailover = 7;".
    if (zkForAutoFailover != null)
    {
      jamonWriter.write(
        "\n            zkForAutoFailover = "
      );
      Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(zkForAutoFailover.getId()),
        jamonWriter
      );
      jamonWriter.write(
        ";\n        "
      );
    }
    jamonWriter.write(
      "\n\n        var page = new JTHAWizard({\n            container: \"#bottomButtons\",\n            listAssignmentsUrl : \""
    );
    Escaping.JAVASCRIPT.write(
      org.jamon.emit.StandardEmitter.valueOf("list"),
      jamonWriter
    );
    jamonWriter.write(
      "\",\n            configsUrl : \""
    );
    // Unlike the disable page, this page also passes the listAssignmentsUrl and configsUrl
    // endpoints. All of its URLs are relative except the progress and exit URLs.
    Escaping.JAVASCRIPT.write(
      org.jamon.emit.StandardEmitter.valueOf("configs_enable"),
      jamonWriter
    );
    jamonWriter.write(
      "\",\n            commandUrl : \""
    );
    Escaping.JAVASCRIPT.write(
      org.jamon.emit.StandardEmitter.valueOf("enable"),
      jamonWriter
    );
    jamonWriter.write(
      "\",\n            progressUrl : \""
    );
    // {commandId} is emitted literally, and the query string after it is written unescaped.
    Escaping.JAVASCRIPT.write(
      org.jamon.emit.StandardEmitter.valueOf("/cmf/command/{commandId}/detailsContent"),
      jamonWriter
    );
    jamonWriter.write(
      "?showChildCommands=false&showAbortCommand=false\",\n            retryUrl : \""
    );
    Escaping.JAVASCRIPT.write(
      org.jamon.emit.StandardEmitter.valueOf("retry"),
      jamonWriter
    );
    jamonWriter.write(
      "\",\n            exitUrl: \""
    );
    // The exit link is the path CmfPath builds for mapred with the STATUS type. A null mapred is
    // passed straight to CmfPath.to.
    Escaping.JAVASCRIPT.write(
      org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, mapred)),
      jamonWriter
    );
    // The script variables filled in above are handed to the JTHAWizard constructor by name at
    // this point, so the variable names must match the earlier declarations.
    jamonWriter.write(
      "\",\n            zkServices: zkServices,\n            zkForAutoFailover: zkForAutoFailover\n        });\n    });\n});\n</script>\n"
    );
  }

  private final DbService mapred;
  private final List<DbService> zkServices;
  private final DbService zkForAutoFailover;
}
