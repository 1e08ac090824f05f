/*
 * Acts as the caller-facing Jamon proxy for the single-service configuration cascade template.
 * Callers set optional arguments through the chained setters, which record them in an ImplData,
 * then call render or renderNoFlush with the required arguments. renderNoFlush stores those
 * arguments too, asks the TemplateManager for an implementation built from that ImplData, writes
 * through it and resets the proxy. makeRenderer and makeParentRenderer bind arguments now and
 * write later; the parent renderer leaves the service and the service handler to its ServiceBase
 * caller. SingleConfigCascadeImpl is the implementation built by default.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

/**
 * Lists the required arguments in the order render takes them, and the optional ones that may be
 * set beforehand. The optional list also covers arguments held by ServiceBase, such as loggedIn,
 * breadcrumbs and selectedPathType, and the title and bodyclass methods belong to the same
 * template chain.
 */
@Template(signature="D9E9DECA5C4704010BA304846965234B", inheritanceDepth=4, requiredArguments={@org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="serviceHandler", type="ServiceHandler"), @org.jamon.annotations.Argument(name="paramSpec", type="ParamSpec<?>"), @org.jamon.annotations.Argument(name="serviceValidation", type="Validation"), @org.jamon.annotations.Argument(name="validationsByRole", type="Map<DbRole,Validation>"), @org.jamon.annotations.Argument(name="configWidgetManager", type="ConfigWidgetManager"), @org.jamon.annotations.Argument(name="returnUrl", type="String"), @org.jamon.annotations.Argument(name="groupName", type="String"), @org.jamon.annotations.Argument(name="configContext", type="ConfigContext")}, optionalArguments={@org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String"), 
   @org.jamon.annotations.Argument(name="selectedPathType", type="CmfPath.Type"), @org.jamon.annotations.Argument(name="state", type="Validation.ValidationState"), @org.jamon.annotations.Argument(name="filterHost", type="String"), @org.jamon.annotations.Argument(name="filterValue", type="String"), @org.jamon.annotations.Argument(name="override", type="String"), @org.jamon.annotations.Argument(name="other", type="String"), @org.jamon.annotations.Argument(name="message", type="String"), @org.jamon.annotations.Argument(name="filterRack", type="String") }, methods={@org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="bodyclass")})
public class SingleConfigCascade
  extends ServiceBase
{
  protected Validation.ValidationState state;
  protected String filterHost;
  protected String filterValue;
  protected String override;
  protected String other;
  protected String message;
  protected String filterRack;
  public SingleConfigCascade(TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  // Names the template by path; the public no-argument constructor below passes this template's
  // own path.
  protected SingleConfigCascade(String p_name) {
    super(p_name);
  }
  public SingleConfigCascade() { super("/com/wellerix/server/web/cmf/SingleConfigCascade"); }

  // Carries every argument from the proxy to the implementation. Required arguments are plain
  // fields. Each optional one pairs its value with an __IsNotDefault flag that only its setter
  // turns on, so the implementation can tell "set to null" apart from "never set" and supply a
  // default only for the latter. Service, service handler and the inherited optional arguments
  // live in the ServiceBase.ImplData superclass.
  public static class ImplData extends ServiceBase.ImplData {
    private ParamSpec<?> m_paramSpec;
    private Validation m_serviceValidation;
    private Map<DbRole, Validation> m_validationsByRole;
    private ConfigWidgetManager m_configWidgetManager;
    private String m_returnUrl;
    private String m_groupName;
    private ConfigContext m_configContext;
    private Validation.ValidationState m_state;
    private boolean m_state__IsNotDefault;
    private String m_filterHost;
    private boolean m_filterHost__IsNotDefault;
    private String m_filterValue;
    private boolean m_filterValue__IsNotDefault;
    private String m_override;
    private boolean m_override__IsNotDefault;
    private String m_other;
    private boolean m_other__IsNotDefault;
    private String m_message;
    private boolean m_message__IsNotDefault;
    private String m_filterRack;
    private boolean m_filterRack__IsNotDefault;
    public void setParamSpec(ParamSpec<?> p_paramSpec)
    {
      this.m_paramSpec = p_paramSpec;
    }
    public ParamSpec<?> getParamSpec()
    {
      return this.m_paramSpec;
    }
    public void setServiceValidation(Validation p_serviceValidation)
    {
      this.m_serviceValidation = p_serviceValidation;
    }
    public Validation getServiceValidation()
    {
      return this.m_serviceValidation;
    }
    public void setValidationsByRole(Map<DbRole, Validation> p_validationsByRole)
    {
      this.m_validationsByRole = p_validationsByRole;
    }
    public Map<DbRole, Validation> getValidationsByRole()
    {
      return this.m_validationsByRole;
    }
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager)
    {
      this.m_configWidgetManager = p_configWidgetManager;
    }
    public ConfigWidgetManager getConfigWidgetManager()
    {
      return this.m_configWidgetManager;
    }
    public void setReturnUrl(String p_returnUrl)
    {
      this.m_returnUrl = p_returnUrl;
    }
    public String getReturnUrl()
    {
      return this.m_returnUrl;
    }
    public void setGroupName(String p_groupName)
    {
      this.m_groupName = p_groupName;
    }
    public String getGroupName()
    {
      return this.m_groupName;
    }
    public void setConfigContext(ConfigContext p_configContext)
    {
      this.m_configContext = p_configContext;
    }
    public ConfigContext getConfigContext()
    {
      return this.m_configContext;
    }
    public void setState(Validation.ValidationState p_state)
    {
      this.m_state = p_state;
      // Setting the flag stops the implementation's defaulting from overwriting this value, even
      // when the value passed is null.
      this.m_state__IsNotDefault = true;
    }
    public Validation.ValidationState getState()
    {
      return this.m_state;
    }
    public boolean getState__IsNotDefault()
    {
      return this.m_state__IsNotDefault;
    }
    public void setFilterHost(String p_filterHost)
    {
      this.m_filterHost = p_filterHost;
      this.m_filterHost__IsNotDefault = true;
    }
    public String getFilterHost()
    {
      return this.m_filterHost;
    }
    public boolean getFilterHost__IsNotDefault()
    {
      return this.m_filterHost__IsNotDefault;
    }
    public void setFilterValue(String p_filterValue)
    {
      this.m_filterValue = p_filterValue;
      this.m_filterValue__IsNotDefault = true;
    }
    public String getFilterValue()
    {
      return this.m_filterValue;
    }
    public boolean getFilterValue__IsNotDefault()
    {
      return this.m_filterValue__IsNotDefault;
    }
    public void setOverride(String p_override)
    {
      this.m_override = p_override;
      this.m_override__IsNotDefault = true;
    }
    public String getOverride()
    {
      return this.m_override;
    }
    public boolean getOverride__IsNotDefault()
    {
      return this.m_override__IsNotDefault;
    }
    public void setOther(String p_other)
    {
      this.m_other = p_other;
      this.m_other__IsNotDefault = true;
    }
    public String getOther()
    {
      return this.m_other;
    }
    public boolean getOther__IsNotDefault()
    {
      return this.m_other__IsNotDefault;
    }
    public void setMessage(String p_message)
    {
      this.m_message = p_message;
      this.m_message__IsNotDefault = true;
    }
    public String getMessage()
    {
      return this.m_message;
    }
    public boolean getMessage__IsNotDefault()
    {
      return this.m_message__IsNotDefault;
    }
    public void setFilterRack(String p_filterRack)
    {
      this.m_filterRack = p_filterRack;
      this.m_filterRack__IsNotDefault = true;
    }
    public String getFilterRack()
    {
      return this.m_filterRack;
    }
    public boolean getFilterRack__IsNotDefault()
    {
      return this.m_filterRack__IsNotDefault;
    }
  }
  public static interface Intf
    extends ServiceBase.Intf
  {
    /**
     * Takes only the writer, because all arguments already sit in the ImplData the implementation
     * was built from.
     */
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  // Gives the proxy base this template's ImplData subclass; the cast in getImplData below depends
  // on it.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  public ImplData getImplData() { return (ImplData)super.getImplData(); }

  // Optional-argument setters return the proxy so calls can be chained, e.g. new
  // SingleConfigCascade(tm).setFilterHost(h).setState(s).render(...). They must be called before
  // render, because the render consumes the ImplData.
  public final SingleConfigCascade setState(Validation.ValidationState p_state)
  {
    getImplData().setState(p_state);
    return this;
  }

  public final SingleConfigCascade setFilterHost(String p_filterHost)
  {
    getImplData().setFilterHost(p_filterHost);
    return this;
  }

  public final SingleConfigCascade setFilterValue(String p_filterValue)
  {
    getImplData().setFilterValue(p_filterValue);
    return this;
  }

  public final SingleConfigCascade setOverride(String p_override)
  {
    getImplData().setOverride(p_override);
    return this;
  }

  public final SingleConfigCascade setOther(String p_other)
  {
    getImplData().setOther(p_other);
    return this;
  }

  public final SingleConfigCascade setMessage(String p_message)
  {
    getImplData().setMessage(p_message);
    return this;
  }

  public final SingleConfigCascade setFilterRack(String p_filterRack)
  {
    getImplData().setFilterRack(p_filterRack);
    return this;
  }

  // Builds an implementation of a caller-chosen class by reflection; that class must have a public
  // constructor taking (TemplateManager, ImplData). Runtime exceptions pass through unchanged.
  // Checked ones, such as a missing constructor or a failure inside it, are wrapped in
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class){
    try
    {
      java.lang.reflect.Constructor l_constructor = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });

      return (AbstractTemplateImpl)l_constructor.newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Builds the default implementation, which receives the same ImplData this proxy has filled.
  protected AbstractTemplateImpl constructImpl()
  {
    return new SingleConfigCascadeImpl(getTemplateManager(), getImplData());
  }

  // Captures the required arguments now but writes only when renderTo is called, so optional
  // setters applied to this proxy before that call still take effect.
  public Renderer makeRenderer(DbService service, ServiceHandler serviceHandler, ParamSpec<?> paramSpec, Validation serviceValidation, Map<DbRole, Validation> validationsByRole, ConfigWidgetManager configWidgetManager, String returnUrl, String groupName, ConfigContext configContext)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        SingleConfigCascade.this.render(jamonWriter, service, serviceHandler, paramSpec, serviceValidation, validationsByRole, configWidgetManager, returnUrl, groupName, configContext);
      }
    };
  }

  // Writes exactly as renderNoFlush does, then flushes the writer. Call renderNoFlush instead when
  // this output is one part of a larger page that flushes once.
  public void render(Writer jamonWriter, DbService service, ServiceHandler serviceHandler, ParamSpec<?> paramSpec, Validation serviceValidation, Map<DbRole, Validation> validationsByRole, ConfigWidgetManager configWidgetManager, String returnUrl, String groupName, ConfigContext configContext)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, paramSpec, serviceValidation, validationsByRole, configWidgetManager, returnUrl, groupName, configContext);

    jamonWriter.flush();
  }
  // Copies the required arguments into the ImplData, which already holds any optional ones set
  // earlier, so the implementation sees both kinds together.
  public void renderNoFlush(Writer jamonWriter, DbService service, ServiceHandler serviceHandler, ParamSpec<?> paramSpec, Validation serviceValidation, Map<DbRole, Validation> validationsByRole, ConfigWidgetManager configWidgetManager, String returnUrl, String groupName, ConfigContext configContext) throws IOException {
    ImplData implData = getImplData();

    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setParamSpec(paramSpec);
    implData.setServiceValidation(serviceValidation);
    implData.setValidationsByRole(validationsByRole);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setReturnUrl(returnUrl);
    implData.setGroupName(groupName);
    implData.setConfigContext(configContext);

    // The manager decides which implementation class to build; the cast needs that class to
    // implement Intf, as SingleConfigCascadeImpl does.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the proxy's state after writing, so optional arguments must be set again before
    // another render.
    reset();
  }
  // Binds the configuration arguments now and leaves the service and the service handler to the
  // ServiceBase code that calls renderChild. renderChild then renders this template in place,
  // without flushing.
  public ServiceBase.ParentRenderer makeParentRenderer(final ParamSpec<?> paramSpec, final Validation serviceValidation, final Map<DbRole, Validation> validationsByRole, final ConfigWidgetManager configWidgetManager, final String returnUrl, final String groupName, final ConfigContext configContext) {
    return new ServiceBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler) throws IOException
      {
        SingleConfigCascade.this.renderNoFlush(jamonWriter, service, serviceHandler, paramSpec, serviceValidation, validationsByRole, configWidgetManager, returnUrl, groupName, configContext);
      }
    };
  }
}
