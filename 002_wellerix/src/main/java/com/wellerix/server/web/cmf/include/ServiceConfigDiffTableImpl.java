/*
 * Writes the HTML for step two of a configuration-revision comparison. The output is a titled
 * region, an optional warning listing roles whose settings changed between the revisions, and a
 * five-column table whose rows come from ConfigHistoryDiffTableSection, followed by a preview
 * toggle button. The constructor copies the six arguments out of the proxy's holder into final
 * fields, and renderNoFlush reads only those fields. Service-level validations are rendered first
 * under the name "service", followed by one section for each role type.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Multimap;

public class ServiceConfigDiffTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements ServiceConfigDiffTable.Intf
{

  /**
   * This template has no optional arguments, so the holder is passed through unchanged before it
   * reaches the base constructor.
   */
  protected static ServiceConfigDiffTable.ImplData __jamon_setOptionalArguments(ServiceConfigDiffTable.ImplData p_implData)
  {
    return p_implData;
  }

  public ServiceConfigDiffTableImpl(org.jamon.TemplateManager p_templateManager, ServiceConfigDiffTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Each value is read once here, so anything set on the holder after construction does not
    // reach this instance.
    serviceValidations = p_implData.getServiceValidations();
    roleTypesToValidations = p_implData.getRoleTypesToValidations();
    rolesWithChanges = p_implData.getRolesWithChanges();
    validationsToOldConfigValues = p_implData.getValidationsToOldConfigValues();
    validationsToNewConfigValues = p_implData.getValidationsToNewConfigValues();
    configWidgetManager = p_implData.getConfigWidgetManager();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"Region\" id=\"DiffRegion\">\n    <div class=\"RegionTitle\">\n        <h2>2.) ");
    // Each translated text is converted to a string and HTML-escaped before it is written, so
    // markup characters in a translation appear as plain text. The surrounding tags are written as
    // literal strings.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.revisionDiff") ), jamonWriter);
    jamonWriter.write("</h2>\n    </div>\n    <div class=\"RegionContent\">\n        <div class=\"toolbar\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.selectRevisions") ), jamonWriter);
    jamonWriter.write("\n        </div>\n        ");
     // An empty set skips the whole warning block. A null set throws NullPointerException here,
     // because size() is called without a check.
     if (rolesWithChanges.size() > 0) {
        jamonWriter.write("\n            <div class=\"ValidationBlock warning\">\n                <span class=\"heading\">\n                    <span class=\"icon\"></span>\n                    ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.configRevision.roleLevelChangesBetweenRevisions") ), jamonWriter);
        jamonWriter.write("\n                </span>\n                <ul>\n                    ");
         // Each changed role becomes one list item rendered by RoleLink, which receives the role
         // and a fixed caller string.
         for (DbRole role: rolesWithChanges) {
            jamonWriter.write("\n                        <li>");
           {
              // Creates a fresh RoleLink proxy for each role, all using this template's manager.
              RoleLink _jamon__RoleLink = new RoleLink(getTemplateManager());
              _jamon__RoleLink.renderNoFlush(jamonWriter  , role, "Service Config Diff Table");
            }
            jamonWriter.write("</li>\n                    ");
            ;
          }
        jamonWriter.write("\n                </ul>\n            </div>\n        ");
        ;
      }
      // The five col elements match the five header cells below, and the first column, used for
      // rollback, has an empty heading.
      jamonWriter.write("\n        <table class=\"DataTable\">\n            <col class=\"rollback\">\n            <col class=\"name\">\n            <col class=\"value wrap\">\n            <col class=\"value wrap\">\n            <col class=\"description\">\n            <thead>\n                <tr>\n                    <th></th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.property") ), jamonWriter);
    jamonWriter.write("</th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.oldRevision") ), jamonWriter);
    jamonWriter.write("</th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.newRevision") ), jamonWriter);
    jamonWriter.write("</th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.description") ), jamonWriter);
    jamonWriter.write("</th>\n                </tr>\n            </thead>\n        \n            <tbody>\n                ");
     // Service-level rows appear only when there is at least one service validation, and they come
     // before every role-type section.
     if (serviceValidations.size() > 0) {
        jamonWriter.write("\n                    ");
       {
          ConfigHistoryDiffTableSection _jamon__ConfigHistoryDiffTableSection = new ConfigHistoryDiffTableSection(getTemplateManager());
          // "service" takes the place that the role-type loop fills with a role type name. The
          // same old and new value maps and the same widget manager are handed to every section.
          _jamon__ConfigHistoryDiffTableSection.renderNoFlush(jamonWriter  , serviceValidations, "service"  , validationsToOldConfigValues, validationsToNewConfigValues, configWidgetManager);
        }
        jamonWriter.write("\n                ");
         }
      jamonWriter.write("\n\n                ");
         // keySet yields each role type once, and get returns all validations for that key. For
         // example, keys X→{v1,v2} and Y→{v3} produce two sections, the first receiving v1 and v2.
         // An empty multimap produces no role sections.
         for (String roleType: roleTypesToValidations.keySet()) {
          jamonWriter.write("\n                    ");
         {
            ConfigHistoryDiffTableSection _jamon__ConfigHistoryDiffTableSection1 = new ConfigHistoryDiffTableSection(getTemplateManager());
            _jamon__ConfigHistoryDiffTableSection1.renderNoFlush(jamonWriter  , roleTypesToValidations.get(roleType)  , roleType  , validationsToOldConfigValues, validationsToNewConfigValues, configWidgetManager);
          }
          jamonWriter.write("\n                ");
           }
        
// Closes the table, then ends the region with a toolbar holding the preview toggle button.
jamonWriter.write("\n            </tbody>\n        </table>\n        <div class=\"toolbar\">\n            <button class=\"btn-primary togglePreview\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.previewChanges") ), jamonWriter);
    jamonWriter.write("</button>\n        </div>\n    </div>\n</div>\n");
  }

  /**
   * Each field is set once in the constructor and never reassigned.
   */
  private final java.util.Set<Validation> serviceValidations;
  private final Multimap<String,Validation> roleTypesToValidations;
  private final java.util.Set<DbRole> rolesWithChanges;
  private final java.util.Map<Validation,String> validationsToOldConfigValues;
  private final java.util.Map<Validation,String> validationsToNewConfigValues;
  private final com.wellerix.server.web.cmf.ConfigWidgetManager configWidgetManager;
}
