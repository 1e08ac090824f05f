/*
 * Writes the body of the configure-service wizard page: a heading naming the service type, then a
 * POST form carrying the service's optimistic-lock version, a list of validations, a combined
 * configuration table and the wizard buttons. The constructor copies the seven arguments into
 * final fields, and child_render_4 reads only those fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.server.web.cmf.include.CombinedConfigTable;
import com.wellerix.server.web.cmf.include.ValidationList;
import com.wellerix.server.web.cmf.include.WizardButtons;

public class WizardServiceConfigImpl
  extends WizardBaseImpl
  implements WizardServiceConfig.Intf
{
  
  /**
   * Only applies the base template's defaults, since this template declares no optional arguments.
   * It returns its input so it can sit inside the super call.
   */
  protected static WizardServiceConfig.ImplData __jamon_setOptionalArguments(WizardServiceConfig.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public WizardServiceConfigImpl(org.jamon.TemplateManager p_templateManager, WizardServiceConfig.ImplData p_implData)
  {
    // The base constructor first receives the data with defaults applied; the seven fields are
    // read afterwards.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    allValidations = p_implData.getAllValidations();
    serviceValidations = p_implData.getServiceValidations();
    roleTypeValidationsMap = p_implData.getRoleTypeValidationsMap();
    configWidgetManager = p_implData.getConfigWidgetManager();
    remainingServiceIds = p_implData.getRemainingServiceIds();
    message = p_implData.getMessage();
  }
  
  private final com.wellerix.cmf.model.DbService service;
  private final com.wellerix.cmf.service.ValidationCollection allValidations;
  private final com.wellerix.cmf.service.ValidationCollection serviceValidations;
  private final java.util.Map<String,ValidationCollection> roleTypeValidationsMap;
  private final com.wellerix.server.web.cmf.ConfigWidgetManager configWidgetManager;
  private final String remainingServiceIds;
  private final String message;
  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h1>Configure ");
    // Escaped for HTML. Calling getServiceType on a null service throws here, before any form
    // markup is written.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getServiceType() ), jamonWriter);
    jamonWriter.write(".</h1>\n\n<p>Review and edit the configuration for ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getServiceType() ), jamonWriter);
    jamonWriter.write(".</p>\n\n<form action=\"");
    // The post-back path is built from the service and remainingServiceIds, and escaped because it
    // fills a quoted attribute.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Wizard.serviceConfig(service, remainingServiceIds) ), jamonWriter);
    jamonWriter.write("\" method=POST>\n    <input type=\"hidden\" name=\"service_version\" value=\"");
    // Sends the service's optimistic-lock version back with the POST as the service_version field,
    // escaped like the other values.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getOptimisticLockVersion() ), jamonWriter);
    jamonWriter.write("\">\n    \n    <div class=\"tableContainer\">\n        ");
    ValidationList __jamon__var_113 = new ValidationList(this.getTemplateManager());
    // The category is set before renderNoFlush, which is when the list template reads its optional
    // arguments. allValidations is passed as is.
    __jamon__var_113.setCategory(ValidationContext.Category.CONFIGURATION);
    __jamon__var_113.renderNoFlush(jamonWriter, allValidations);
    jamonWriter.write("\n        \n        ");
    CombinedConfigTable __jamon__var_114 = new CombinedConfigTable(this.getTemplateManager());
    // serviceValidations, roleTypeValidationsMap and configWidgetManager go straight to the table
    // template. allValidations is used only by the list above.
    __jamon__var_114.renderNoFlush(jamonWriter, serviceValidations, roleTypeValidationsMap, configWidgetManager);
    jamonWriter.write("\n    </div>\n    ");
    WizardButtons __jamon__var_115 = new WizardButtons(this.getTemplateManager());
    // Set on the proxy before rendering so the buttons show this label and allow skipping the
    // step.
    __jamon__var_115.setContinueLabel("Save and Continue");
    __jamon__var_115.setSkipEnabled(true);
    __jamon__var_115.renderNoFlush(jamonWriter);
    jamonWriter.write("\n</form>\n");
  }
}
