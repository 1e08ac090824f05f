/*
 * Renders the body of the single-service configuration cascade page. The constructor passes the
 * ImplData through __jamon_setOptionalArguments before the parent constructor runs, then copies
 * required and optional values into final fields. child_render_4 sets up a ConfigOverride include
 * with the filter, state, override, message, other and group values. It then renders that include
 * with the service validation context and the per-role validation map.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.include.ConfigOverride;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;

public class SingleConfigCascadeImpl
  extends ServiceBaseImpl
  implements SingleConfigCascade.Intf
{
  private final DbService service;
  private final CmfPath.Type selectedPathType;
  private final ParamSpec<?> paramSpec;
  private final Validation serviceValidation;
  private final Map<DbRole, Validation> validationsByRole;
  private final ConfigWidgetManager configWidgetManager;
  private final String returnUrl;
  private final String groupName;
  private final ConfigContext configContext;
  private final Validation.ValidationState state;
  private final String filterHost;
  private final String filterValue;
  private final String override;
  private final String other;
  private final String message;
  private final String filterRack;
  /**
   * Defaults apply only where no setter was called: selectedPathType becomes CONFIG and the other
   * optional values become null. Each setter marks its flag, so a repeat pass changes nothing.
   * ServiceBaseImpl's defaulting runs afterwards, so the values chosen here are already in place
   * when it runs.
   */
  protected static SingleConfigCascade.ImplData __jamon_setOptionalArguments(SingleConfigCascade.ImplData p_implData)
  {
    if (!p_implData.getSelectedPathType__IsNotDefault()) {
      p_implData.setSelectedPathType(CmfPath.Type.CONFIG);
    }
    if (!p_implData.getState__IsNotDefault()) {
      p_implData.setState(null);
    }
    if (!p_implData.getFilterHost__IsNotDefault()) {
      p_implData.setFilterHost(null);
    }
    if (!p_implData.getFilterValue__IsNotDefault()) {
      p_implData.setFilterValue(null);
    }
    if (!p_implData.getOverride__IsNotDefault()) {
      p_implData.setOverride(null);
    }
    if (!p_implData.getOther__IsNotDefault()) {
      p_implData.setOther(null);
    }
    if (!p_implData.getMessage__IsNotDefault()) {
      p_implData.setMessage(null);
    }
    if (!p_implData.getFilterRack__IsNotDefault()) {
      p_implData.setFilterRack(null);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public SingleConfigCascadeImpl(TemplateManager p_templateManager, SingleConfigCascade.ImplData p_implData)
  {
    // Defaults must be filled inside the super call, because the parent constructor reads the same
    // ImplData before any field here is assigned.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.service = p_implData.getService();
    this.selectedPathType = p_implData.getSelectedPathType();
    this.paramSpec = p_implData.getParamSpec();
    this.serviceValidation = p_implData.getServiceValidation();
    this.validationsByRole = p_implData.getValidationsByRole();
    this.configWidgetManager = p_implData.getConfigWidgetManager();
    this.returnUrl = p_implData.getReturnUrl();
    this.groupName = p_implData.getGroupName();
    this.configContext = p_implData.getConfigContext();
    this.state = p_implData.getState();
    this.filterHost = p_implData.getFilterHost();
    this.filterValue = p_implData.getFilterValue();
    this.override = p_implData.getOverride();
    this.other = p_implData.getOther();
    this.message = p_implData.getMessage();
    this.filterRack = p_implData.getFilterRack();
  }
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    ConfigOverride configOverride = new ConfigOverride(getTemplateManager());
    configOverride.setFilterRack(this.filterRack);
     configOverride.setState(this.state);
     configOverride.setFilterHost(this.filterHost);
     configOverride.setOverride(this.override);
     configOverride.setFilterValue(this.filterValue);
     configOverride.setMessage(this.message);
     configOverride.setGroupName(this.groupName);
     configOverride.setOther(this.other);
    // serviceValidation is a required argument and is dereferenced here for its context, so it
    // must be non-null. groupName, also required, reaches the include only through its setter
    // above.
    configOverride.renderNoFlush(jamonWriter, this.serviceValidation.getContext(), this.paramSpec, this.configWidgetManager, this.returnUrl, this.configContext, this.validationsByRole);
    jamonWriter.write("\n");
  }
}
