/*
 * Drives one rendering of the ConfigOverride template. The caller sets optional arguments through
 * the fluent setters, then calls render or renderNoFlush with the six required ones. Both kinds of
 * argument land in one shared ImplData object. The TemplateManager hands that object to the
 * implementation it builds through constructImpl, which writes to the Writer via
 * Intf.renderNoFlush, and reset follows. makeRenderer defers that same call until a Writer is
 * supplied, and makeParentRenderer lets a caller holding only the base's five required arguments
 * render this template with a fixed validationsByRole map.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Declares the template's contract: six required arguments in the order render accepts them, three
 * template methods with their own arguments, and optional arguments that add the three filter
 * strings to the six the base declares.
 */
@org.jamon.annotations.Template(
  requiredArguments =
  {
    @org.jamon.annotations.Argument(name = "validationContext", type = "ValidationContext"),
    @org.jamon.annotations.Argument(name = "paramSpec", type = "ParamSpec<?>"),
    @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager"),
    @org.jamon.annotations.Argument(name = "returnUrl", type = "String"),
    @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext"),
    @org.jamon.annotations.Argument(name = "validationsByRole", type = "Map<DbRole,Validation>")
  },
  methods =
  {
    @org.jamon.annotations.Method(
      name = "renderCheckboxCell",
      requiredArguments =
      {
        @org.jamon.annotations.Argument(name = "id", type = "long")
      }
    ),
    @org.jamon.annotations.Method(
      name = "renderTableHead",
      requiredArguments =
      {
        @org.jamon.annotations.Argument(name = "showRole", type = "boolean"),
        @org.jamon.annotations.Argument(name = "filterValue", type = "String"),
        @org.jamon.annotations.Argument(name = "filterHost", type = "String"),
        @org.jamon.annotations.Argument(name = "filterRack", type = "String")
      }
    ),
    @org.jamon.annotations.Method(
      name = "renderValueCell",
      requiredArguments =
      {
        @org.jamon.annotations.Argument(name = "validation", type = "Validation")
      }
    )
  },
  optionalArguments =
  {
    @org.jamon.annotations.Argument(name = "wizardMode", type = "boolean"),
    @org.jamon.annotations.Argument(name = "state", type = "Validation.ValidationState"),
    @org.jamon.annotations.Argument(name = "override", type = "String"),
    @org.jamon.annotations.Argument(name = "groupName", type = "String"),
    @org.jamon.annotations.Argument(name = "message", type = "String"),
    @org.jamon.annotations.Argument(name = "other", type = "String"),
    @org.jamon.annotations.Argument(name = "filterValue", type = "String"),
    @org.jamon.annotations.Argument(name = "filterHost", type = "String"),
    @org.jamon.annotations.Argument(name = "filterRack", type = "String")
  },
  signature = "9429C166C0D811380BDDF7BD63551436",
  inheritanceDepth = 1
)

public class ConfigOverride
  extends ConfigOverrideBase
{
  protected String filterValue;
  protected String filterHost;
  protected String filterRack;

  // Used when the caller already holds a TemplateManager; that manager builds the implementation
  // on every render.
  public ConfigOverride(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ConfigOverride(String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this template's fixed path, so no manager has to be passed in.
  public ConfigOverride()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigOverride");
  }

  // Extends the base argument holder with the validationsByRole map and the three filter strings;
  // the single instance per proxy carries every argument to the implementation.
  public static class ImplData
    extends ConfigOverrideBase.ImplData
  {
    /**
     * validationsByRole is a required argument, so this setter raises no __IsNotDefault flag;
     * renderNoFlush always calls it, even when the map is null.
     */
    public void setValidationsByRole(Map<DbRole,Validation> p_validationsByRole)
    {
      m_validationsByRole = p_validationsByRole;
    }

    private Map<DbRole,Validation> m_validationsByRole;
    public Map<DbRole,Validation> getValidationsByRole()
    {
      return m_validationsByRole;
    }

    /**
     * Raises the flag even when the value is null, so getFilterValue__IsNotDefault can tell an
     * explicit null from a filter the caller never set.
     */
    public void setFilterValue(String p_filterValue)
    {
      m_filterValue = p_filterValue;
      m_filterValue__IsNotDefault = true;
    }

    private String m_filterValue;
    public String getFilterValue()
    {
      return m_filterValue;
    }

    /**
     * Starts false, and nothing in this class sets it back once the setter has run.
     */
    private boolean m_filterValue__IsNotDefault;
    public boolean getFilterValue__IsNotDefault()
    {
      return m_filterValue__IsNotDefault;
    }

    public void setFilterHost(String p_filterHost)
    {
      m_filterHost = p_filterHost;
      m_filterHost__IsNotDefault = true;
    }

    private String m_filterHost;
    public String getFilterHost()
    {
      return m_filterHost;
    }

    private boolean m_filterHost__IsNotDefault;
    public boolean getFilterHost__IsNotDefault()
    {
      return m_filterHost__IsNotDefault;
    }

    public void setFilterRack(String p_filterRack)
    {
      m_filterRack = p_filterRack;
      m_filterRack__IsNotDefault = true;
    }

    private String m_filterRack;
    public String getFilterRack()
    {
      return m_filterRack;
    }

    private boolean m_filterRack__IsNotDefault;
    public boolean getFilterRack__IsNotDefault()
    {
      return m_filterRack__IsNotDefault;
    }
  }

  // Returns this proxy typed as ConfigOverride. The base setters return ConfigOverrideBase, so in
  // a chain these filter setters must come first.
  public final ConfigOverride setFilterValue(String p_filterValue)
  {
    getImplData().setFilterValue(p_filterValue);
    return this;
  }

  public final ConfigOverride setFilterHost(String p_filterHost)
  {
    getImplData().setFilterHost(p_filterHost);
    return this;
  }

  public final ConfigOverride setFilterRack(String p_filterRack)
  {
    getImplData().setFilterRack(p_filterRack);
    return this;
  }

  // The cast holds because makeImplData below is what creates the holder.
  @Override public ConfigOverride.ImplData getImplData()
  {
    return (ConfigOverride.ImplData) super.getImplData();
  }

  // Called by the base proxy to create the argument holder; returning this subclass type is what
  // makes the getImplData cast and setValidationsByRole work.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfigOverride.ImplData();
  }

  // Looks up a public constructor whose parameters are exactly (TemplateManager,
  // ConfigOverride.ImplData) and passes it the same ImplData this proxy fills. Unchecked
  // exceptions pass through unchanged; checked ones, such as NoSuchMethodException or
  // InvocationTargetException, are wrapped so the method needs no throws clause.
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(org.jamon.TemplateManager.class, ConfigOverride.ImplData.class).newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Shares this proxy's ImplData object rather than a copy, so the values set through the proxy
    // are the ones the implementation renders.
    return new ConfigOverrideImpl(getTemplateManager(), getImplData());
  }

  // Captures the six required arguments but sets and writes nothing until renderTo runs. Optional
  // arguments set on this proxy before then still apply, because they live in ImplData.
  public org.jamon.Renderer makeRenderer(final ValidationContext validationContext, final ParamSpec<?> paramSpec, final ConfigWidgetManager configWidgetManager, final String returnUrl, final ConfigContext configContext, final Map<DbRole,Validation> validationsByRole)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ConfigOverride.this.render(jamonWriter,validationContext, paramSpec, configWidgetManager, returnUrl, configContext, validationsByRole);
      }
    };
  }

  public void render(Writer jamonWriter, ValidationContext validationContext, ParamSpec<?> paramSpec, ConfigWidgetManager configWidgetManager, String returnUrl, ConfigContext configContext, Map<DbRole,Validation> validationsByRole)
    throws IOException
  {
    renderNoFlush(jamonWriter, validationContext, paramSpec, configWidgetManager, returnUrl, configContext, validationsByRole);
    // Flushing is the only difference from renderNoFlush; use renderNoFlush when this output is
    // part of a larger stream the caller flushes.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, ValidationContext validationContext, ParamSpec<?> paramSpec, ConfigWidgetManager configWidgetManager, String returnUrl, ConfigContext configContext, Map<DbRole,Validation> validationsByRole)
    throws IOException
  {
    ImplData implData = getImplData();
    // Required arguments are stored after any optional setters the caller has already run, so both
    // sets are in place before the implementation is built.
    implData.setValidationContext(validationContext);
    implData.setParamSpec(paramSpec);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setReturnUrl(returnUrl);
    implData.setConfigContext(configContext);
    implData.setValidationsByRole(validationsByRole);
    // The manager builds the implementation from this proxy, which is how it receives the ImplData
    // filled above.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    // If writing throws IOException, the reset below is skipped and the arguments set here stay in
    // ImplData.
    instance.renderNoFlush(jamonWriter);
    // Clears the arguments so that a later render on this proxy does not inherit filter values or
    // other optional settings from this one.
    reset();
  }

  // Narrows the base Intf to the type that renderNoFlush casts the manager's result to.
  public static interface Intf
    extends ConfigOverrideBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  // Lets a parent that supplies only the five base arguments render this template. The map given
  // here is captured once and passed on each time renderChild runs, so two renders through the
  // same ParentRenderer reuse one map.
  public ConfigOverrideBase.ParentRenderer makeParentRenderer(final Map<DbRole,Validation> validationsByRole)
  {
    return new ConfigOverrideBase.ParentRenderer()
    {
      @Override protected void renderChild(Writer jamonWriter, ValidationContext validationContext, ParamSpec<?> paramSpec, ConfigWidgetManager configWidgetManager, String returnUrl, ConfigContext configContext)
        throws IOException
      {
        // Goes through this proxy's own renderNoFlush, so the required arguments are stored, the
        // implementation is built and reset follows, exactly as in a direct call.
        ConfigOverride.this.renderNoFlush(jamonWriter, validationContext, paramSpec, configWidgetManager, returnUrl, configContext, validationsByRole);
      }
    };
  }
}
