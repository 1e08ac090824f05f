/*
 * Writes the welcome step of the add-hosts wizard: intro text, a cluster choice, quit and continue
 * controls, and a hidden help dialog. The constructor copies the cluster list from ImplData into a
 * final field, and child_render_3 wraps the page in a GET form that submits to the relative path
 * hosts with the chosen cluster id. How the cluster is offered depends only on the size of the
 * list. All visible text comes from the message bundle.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.I18n;

import java.util.List;

public class AddHostsWizardWelcomeImpl
  extends WizardBaseImpl
  implements AddHostsWizardWelcome.Intf
{

  /**
   * Only applies the optional-argument defaults of WizardBaseImpl; this page adds none.
   */
  protected static AddHostsWizardWelcome.ImplData __jamon_setOptionalArguments(AddHostsWizardWelcome.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * clusters must be non-null, since rendering calls size() on it without a check.
   */
  public AddHostsWizardWelcomeImpl(org.jamon.TemplateManager p_templateManager, AddHostsWizardWelcome.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    clusters = p_implData.getClusters();
  }
  
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("hosts"), jamonWriter);
    jamonWriter.write("\" method=\"GET\">\n<div id=\"Main\">\n    <div class=\"Wizard container\">\n        <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addHostsWizard.stepWelcome")), jamonWriter);
    jamonWriter.write("</h1>\n        <div class=\"well\">\n            <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addHostsWizard.stepWelcomeUse")), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addHostsWizard.stepWelcomeDifferent")), jamonWriter);
    jamonWriter.write("</p>\n        </div>\n\n        ");
    
      // With two or more clusters the user picks from a select named clusterId, with one option
      // per cluster showing its name and holding its id. With exactly one cluster, its id goes
      // into a hidden clusterId input. With none, no clusterId field is sent. For example,
      // clusters with ids 4 and 7 produce two options, while a single cluster with id 4 puts
      // clusterId=4 in the submitted query.
      if (clusters.size() > 1) {
    jamonWriter.write("\n        <div class=\"well\">\n            <div class=\"control-group\">\n                <label class=\"control-label bold\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.cluster")), jamonWriter);
    jamonWriter.write("</label>\n                <div class=\"controls\">\n                    <select name=\"clusterId\">\n                        ");
    
                          for (DbCluster cluster : clusters) {
                      jamonWriter.write("\n                        <option value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(cluster.getId()), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(cluster.getName()), jamonWriter);
      jamonWriter.write("</option>\n                        ");
    }
    jamonWriter.write("\n                    </select>\n                </div>\n            </div>\n        </div>\n        ");
  } else if (clusters.size() == 1) {
    jamonWriter.write("\n        <input name=\"clusterId\" type=\"hidden\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(clusters.get(0).getId()), jamonWriter);
    jamonWriter.write("\"/>\n        ");
  }
    // Quit is a plain link to the hosts page and asks for no confirmation.
    jamonWriter.write("\n    </div>\n</div>\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    <a tabindex=\"-1\" class=\"btn\" href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/hardware/hosts"), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.quit")), jamonWriter);
    // Because the button is named, the submitted query also carries submit=Continue; the value is
    // a fixed string while the label is localized.
    jamonWriter.write("</a>\n                </div>\n                <div class=\"span6 alignRight\">\n                    <button data-disable-after-click-once=\"true\" class=\"btn btn-primary\" type=\"submit\" name=\"submit\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("Continue"), jamonWriter);
    jamonWriter.write("\" >");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.continue")), jamonWriter);
    jamonWriter.write("</button>\n                </div>\n            </div>\n        </div>\n    </div>\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            <p>");
    // Help text is written with NONE, so markup in the bundle strings is emitted as markup.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.addHostsWizardWelcome.alternative")), jamonWriter);
    jamonWriter.write("</p>\n            <hr />\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.addHostsWizardWelcome.afterInitialInstall", new Object[]{""})), jamonWriter);
    jamonWriter.write("</p>\n            <p>\n                ");
    // The TLS help message takes one argument, the guide URL from CmfPath.Help.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.addHostsWizardWelcome.TLS", new Object[]{CmfPath.Help.getTLSSecurityGuideURL()})), jamonWriter);
    jamonWriter.write("\n            </p>\n            ");
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n");
  }
  
  /**
   * Set once in the constructor and read only by child_render_3.
   */
  private final List<DbCluster> clusters;
}
