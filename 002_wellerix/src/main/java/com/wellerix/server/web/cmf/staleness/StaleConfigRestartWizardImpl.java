/*
 * Writes the wizard's step containers and the script that starts its client-side page object. A
 * null cluster selects a management variant with a single hidden restart step. Otherwise there are
 * hidden refresh and client-config deploy steps, plus a RestartClusterStep that receives the
 * cluster. Both variants then add command-details and not-stale steps. The script's constructor
 * options carry returnUrl and a staleness info URL, and, for a cluster, its name and
 * rolling-restart options. Each step is a nested template rendered inline with the same
 * TemplateManager and Writer.
 */
package com.wellerix.server.web.cmf.staleness;

import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.staleness.include.NotStaleStep;
import com.wellerix.server.web.cmf.staleness.include.RestartClusterStep;
import com.wellerix.server.web.cmf.wizard.CommandDetailsStep;
import com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase;
import com.wellerix.server.web.common.Link;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class StaleConfigRestartWizardImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements StaleConfigRestartWizard.Intf
{
  /**
   * Like the two fields below, this is fixed at construction from ImplData; null selects the
   * management variant.
   */
  private final com.wellerix.cmf.model.DbCluster cluster;

  private final String rollingRestartJson;

  private final String returnUrl;

  @Override
  protected void child_render_3(Writer jamonWriter)
  throws IOException
  {
    // Without a cluster the wizard restarts the management service.
    final boolean isManagement = cluster == null;

    List<Link> breadcrumbs = null;
    if (cluster != null)
    {
      breadcrumbs = EntityLinkHelper.getBreadcrumbsForCluster(cluster);
    }

    // The management variant needs only one hidden step, whose id restartMgmtStep the client-side
    // page can look up.
    if (isManagement)
    {
      jamonWriter.write("\n    <div id=\"restartMgmtStep\">\n      ");
      WizardHiddenStepBase mgmtHiddenStep = new WizardHiddenStepBase(getTemplateManager());
      mgmtHiddenStep.renderNoFlush(jamonWriter);
      jamonWriter.write("\n    </div>\n  ");
    }
    else
    {
      // The div ids name the steps, in page order, for the client-side wizard.
      jamonWriter.write("\n    <div id=\"refreshClusterStep\">\n      ");
      WizardHiddenStepBase refreshHiddenStep = new WizardHiddenStepBase(getTemplateManager());
      refreshHiddenStep.renderNoFlush(jamonWriter);
      jamonWriter.write("\n    </div>\n\n    <div id=\"deployClientConfigStep\">\n      ");
      WizardHiddenStepBase deployHiddenStep = new WizardHiddenStepBase(getTemplateManager());
      deployHiddenStep.renderNoFlush(jamonWriter);
      jamonWriter.write("\n    </div>\n\n    <div id=\"restartClusterStep\">\n      ");
      RestartClusterStep restartClusterStep = new RestartClusterStep(getTemplateManager());
      // Only this step receives the cluster, so cluster is non-null here because the branch was
      // chosen on isManagement.
      restartClusterStep.renderNoFlush(jamonWriter, cluster);
      jamonWriter.write("\n    </div>\n  ");
    }
    // These two steps are shared by both variants and always follow the variant-specific ones.
    jamonWriter.write("\n\n  <div id=\"commandDetailsStep\">\n    ");
    CommandDetailsStep commandDetailsStep = new CommandDetailsStep(getTemplateManager());
    commandDetailsStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n  </div>\n\n  <div id=\"notStaleStep\">\n    ");
    NotStaleStep notStaleStep = new NotStaleStep(getTemplateManager());
    notStaleStep.renderNoFlush(jamonWriter);
    // Loads the page module through require and builds the page once the DOM is ready, via
    // jQuery(function($) ...).
    jamonWriter.write("\n  </div>\n\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/staleness/StaleConfigRestartWizard\" ], function(StaleConfigRestartWizard) {\n    jQuery(function($) {\n        var page = new StaleConfigRestartWizard({\n            exitUrl: \"");
    // returnUrl passes through Util.escapeForJS and then Jamon's JAVASCRIPT escaping before it
    // lands inside a double-quoted string.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(returnUrl)), jamonWriter);
    jamonWriter.write("\",\n            ");
    // The same isManagement flag picks the script options, so the options always match the step
    // markup written above.
    if (isManagement)
    {
      jamonWriter.write("\n            stalenessInfoUrl: '");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.cmf.CmfPath.Staleness.mgmtGetUrl()), jamonWriter);
      jamonWriter.write("',\n            isManagement: true\n            ");
    }
    else
    {
      jamonWriter.write("\n            stalenessInfoUrl: '");
      // Builds the cluster's staleness URL from the cluster and the fixed name
      // "clusterStalenessInfo".
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.cmf.CmfPath.Staleness.buildGetUrl(cluster, "clusterStalenessInfo")), jamonWriter);
      jamonWriter.write("',\n            clusterName: '");
      // The cluster name sits inside a single-quoted JavaScript string, so it is escaped for
      // JavaScript.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(cluster.getName())), jamonWriter);
      jamonWriter.write("',\n            rollingRestartOptions: ");
      // The options are already JSON and are emitted as-is.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(rollingRestartJson), jamonWriter);
      jamonWriter.write("\n            ");
    }
    // Closes the options object, the ready callback and the require callback, then ends the
    // script.
    jamonWriter.write("\n        });\n    });\n});\n</script>\n");
  }


  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    // Passes an empty string as the wizard title to the title bar unit.
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, "");
    jamonWriter.write("\n");
  }


  /**
   * Sets no defaults of its own and only runs WizardBaseImpl's pass over the inherited optional
   * arguments.
   */
  protected static StaleConfigRestartWizard.ImplData __jamon_setOptionalArguments(StaleConfigRestartWizard.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public StaleConfigRestartWizardImpl(org.jamon.TemplateManager p_templateManager, StaleConfigRestartWizard.ImplData p_implData)
  {
    // Defaults are applied inside the super argument, before the required arguments are copied
    // into the final fields.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
    rollingRestartJson = p_implData.getRollingRestartJson();
    returnUrl = p_implData.getReturnUrl();
  }
}
