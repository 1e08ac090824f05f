/*
 * Renders the add-service wizard step where the user picks one set of dependency services, as a
 * Jamon template body. The constructor copies clusterId, serviceType, serviceVersion and
 * candidates out of the ImplData. child_render_3 turns them into an HTML form that posts to
 * "select-hosts". The form has one table row with a radio button per candidate set, column headers
 * taken from one of the sets, and the three scalar values echoed back as hidden inputs. Dynamic
 * values are HTML-escaped on output, and the title unit supplies the localized step title.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AddServiceWizardDependenciesImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements com.wellerix.server.web.cmf.AddServiceWizardDependencies.Intf
{

  /**
   * Runs the base template's optional-argument step on the same ImplData and hands it back. This
   * lets it be called inline in the super(...) argument list, the only place code can run before
   * the superclass constructor.
   */
  protected static com.wellerix.server.web.cmf.AddServiceWizardDependencies.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.AddServiceWizardDependencies.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * The ImplData must already hold the four values read here. They are copied once into final
   * fields, so later changes to the ImplData do not reach this render.
   */
  public AddServiceWizardDependenciesImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.AddServiceWizardDependencies.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    clusterId = p_implData.getClusterId();
    serviceType = p_implData.getServiceType();
    serviceVersion = p_implData.getServiceVersion();
    candidates = p_implData.getCandidates();
  }

  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/AddServiceWizardDependencies\"\n], function(AddServiceWizardDependencies) {\n    jQuery(function($) {\n        var page = new AddServiceWizardDependencies();\n    });\n});\n</script>\n\n<form action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("select-hosts"), jamonWriter);
    jamonWriter.write("\" method=POST>\n    <div id=\"Main\">\n        <div class=\"Wizard container\">\n            <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepDependenciesDesc")), jamonWriter);
    jamonWriter.write("</h1>\n\n            <div class=\"tableContainer\">\n                <table class=\"DataTable\">\n                    <thead>\n                        <tr class=\"service\">\n                            <th class=\"widthMin\"></th>\n                            ");
    // Header columns come from the service types of a single candidate set, taken as element 0 of
    // candidates.toArray(). Which set that is depends on the Set's iteration order. An empty
    // candidates set makes this index throw before any header is written.
    List<String> serviceTypes = Lists.newArrayList();
    for (DbService service : (Set<DbService>) candidates.toArray()[0]) {
      serviceTypes.add(service.getServiceType());
    }
    for (int i = 0; i < serviceTypes.size(); i++) {
    jamonWriter.write("\n                                <th class=\"");
    // The column class is the lowercased type plus "Service", so type "HDFS" gives class
    // "hdfsService".
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(serviceTypes.get(i).toLowerCase()), jamonWriter);
    jamonWriter.write("Service\"><span class=\"icon\"></span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(serviceTypes.get(i)), jamonWriter);
    jamonWriter.write("</th>\n                            ");
    }
    jamonWriter.write("\n                        <tr>\n                    </thead>\n                    <tbody>\n                        ");
    // One row per candidate set. names and displayNames are filled in the same loop, so the radio
    // value and the visible cells follow the same iteration order of that set.
    for (Set<DbService> candidate : candidates) {
    jamonWriter.write("\n                            <tr>\n                                ");
    List<String> names = Lists.newArrayList();
    List<String> displayNames = Lists.newArrayList();
    for (DbService service : candidate) {
      names.add(service.getName());
      displayNames.add(service.getDisplayName());
    }
    // The radio value is the service names joined by single spaces. For example, a set holding
    // services named "hdfs1" and "zookeeper1" posts dependencies="hdfs1 zookeeper1", in the set's
    // iteration order.
    String value = StringUtils.join(names, " ");
    jamonWriter.write("<td><input type=radio name=\"dependencies\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(value), jamonWriter);
    jamonWriter.write("\" /></td>\n                                ");
    for (int i = 0; i < displayNames.size(); i++) {
    jamonWriter.write("\n                                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(displayNames.get(i)), jamonWriter);
    jamonWriter.write("</td>\n                                ");
    }
    jamonWriter.write("\n                            </tr>\n                        ");
    }
    // clusterId, serviceType and serviceVersion are echoed as hidden fields, so the POST to
    // select-hosts carries the wizard state forward along with the chosen dependencies.
    jamonWriter.write("\n                    </tbody>\n                </table>\n            </div>\n            <input type=hidden name=\"clusterId\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(clusterId), jamonWriter);
    jamonWriter.write("\" />\n            <input type=hidden name=\"serviceType\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(serviceType), jamonWriter);
    jamonWriter.write("\" />\n            <input type=hidden name=\"serviceVersion\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(serviceVersion), jamonWriter);
    jamonWriter.write("\" />\n        </div>\n    </div>\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    ");
     __jamon_innerUnit__renderBackButton(jamonWriter); 
    // The submitted value is the literal "Continue" and only the visible label is localized, so
    // the server receives the same value in every locale.
    jamonWriter.write("\n                </div>\n                <div class=\"span6 alignRight\">\n                    <button data-disable-after-click-once=\"true\" class=\"btn btn-primary\" type=\"submit\" name=\"submit\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("Continue"), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.continue")), jamonWriter);
    jamonWriter.write("</button>\n                </div>\n            </div>\n        </div>\n    </div>\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            <p>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addServiceWizardDependencies")), jamonWriter);
    jamonWriter.write("\n            </p>\n            ");
     __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter); 
    // Hidden block holding the localized error.noDependencySetSelected text; nothing in this
    // method displays it.
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n<div class=\"hidden\">\n    <div id=\"continueDialog\">\n        <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("error.noDependencySetSelected")), jamonWriter);
    jamonWriter.write("</p>\n    </div>\n</div>\n");
  }

  /**
   * Writes the escaped, localized step title followed by a newline.
   */
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepDependenciesTitle")), jamonWriter);
    jamonWriter.write("\n");
  }

  final private long clusterId;
  final private String serviceType;
  final private Long serviceVersion;
  /**
   * Each inner set is one selectable combination of services, rendered as one table row whose
   * radio value joins their names.
   */
  final private Set<Set<DbService>> candidates;
}
