/*
 * Renders the all-hosts configuration cascade body for the hardware hosts pages. The constructor
 * passes the shared ImplData through __jamon_setOptionalArguments before anything reads it, so
 * every optional argument has a value when the parent constructor and the field copies run; the
 * values are then kept in final fields. child_render_4 hands the filter, state, override, other
 * and message values to an AllHostsConfigOverride include and renders it with the all-hosts
 * validation context and the per-host validation map.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.include.AllHostsConfigOverride;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;

public class SingleAllHostsConfigCascadeImpl
  extends HardwareHostsBaseImpl
  implements SingleAllHostsConfigCascade.Intf
{
  private final String selectedHardwareHostsTab;
  private final ParamSpec<?> paramSpec;
  private final Validation allHostsValidation;
  private final Map<DbHost, Validation> validationsByHost;
  private final ConfigWidgetManager configWidgetManager;
  private final String returnUrl;
  private final ConfigContext configContext;
  private final Validation.ValidationState state;
  private final String override;
  private final String other;
  private final String filterRack;
  private final String filterHost;
  private final String filterValue;
  private final String message;
  /**
   * Fills in defaults only for optional arguments the caller never set: the tab becomes
   * "configuration" and the rest become null. Each setter also marks its own flag, so running this
   * again leaves the values unchanged. The parent's defaulting runs after this, so the values
   * chosen here are already in place when it runs.
   */
  protected static SingleAllHostsConfigCascade.ImplData __jamon_setOptionalArguments(SingleAllHostsConfigCascade.ImplData p_implData)
  {
    if (!p_implData.getSelectedHardwareHostsTab__IsNotDefault()) {
      p_implData.setSelectedHardwareHostsTab("configuration");
    }
    if (!p_implData.getState__IsNotDefault()) {
      p_implData.setState(null);
    }
    if (!p_implData.getOverride__IsNotDefault()) {
      p_implData.setOverride(null);
    }
    if (!p_implData.getOther__IsNotDefault()) {
      p_implData.setOther(null);
    }
    if (!p_implData.getFilterRack__IsNotDefault()) {
      p_implData.setFilterRack(null);
    }
    if (!p_implData.getFilterHost__IsNotDefault()) {
      p_implData.setFilterHost(null);
    }
    if (!p_implData.getFilterValue__IsNotDefault()) {
      p_implData.setFilterValue(null);
    }
    if (!p_implData.getMessage__IsNotDefault()) {
      p_implData.setMessage(null);
    }
    HardwareHostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public SingleAllHostsConfigCascadeImpl(TemplateManager p_templateManager, SingleAllHostsConfigCascade.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.selectedHardwareHostsTab = p_implData.getSelectedHardwareHostsTab();
    this.paramSpec = p_implData.getParamSpec();
    this.allHostsValidation = p_implData.getAllHostsValidation();
    this.validationsByHost = p_implData.getValidationsByHost();
    this.configWidgetManager = p_implData.getConfigWidgetManager();
    this.returnUrl = p_implData.getReturnUrl();
    this.configContext = p_implData.getConfigContext();
    this.state = p_implData.getState();
    this.override = p_implData.getOverride();
    this.other = p_implData.getOther();
    this.filterRack = p_implData.getFilterRack();
    this.filterHost = p_implData.getFilterHost();
    this.filterValue = p_implData.getFilterValue();
    this.message = p_implData.getMessage();
  }
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    AllHostsConfigOverride allHostsOverride = new AllHostsConfigOverride(getTemplateManager());
    allHostsOverride.setFilterRack(this.filterRack);
     allHostsOverride.setState(this.state);
     allHostsOverride.setFilterHost(this.filterHost);
     allHostsOverride.setFilterValue(this.filterValue);
     allHostsOverride.setOverride(this.override);
     allHostsOverride.setMessage(this.message);
     allHostsOverride.setOther(this.other);
    // allHostsValidation is a required argument and is dereferenced here for its context, so it
    // must be non-null. The per-host map and the other required values pass through unchanged, and
    // the newline follows the include's output.
    allHostsOverride.renderNoFlush(jamonWriter, this.allHostsValidation.getContext(), this.paramSpec, this.configWidgetManager, this.returnUrl, this.configContext, this.validationsByHost);
    jamonWriter.write("\n");
  }
}
