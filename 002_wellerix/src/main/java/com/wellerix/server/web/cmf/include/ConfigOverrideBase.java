/*
 * Holds the arguments this template family shares and the means to render a child from a parent.
 * ImplData keeps five required values set with plain setters, and six optional ones whose setters
 * also raise an __IsNotDefault flag. Every fluent setter, on the proxy and on ParentRenderer,
 * writes into the one ImplData that getImplData returns. ParentRenderer is bound to its proxy: its
 * render calls pass the five required arguments to renderChild, which a subclass supplies along
 * with any arguments of its own. Intf is the single writer-only render call that implementations
 * expose.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateProxy;

/**
 * The optional arguments listed here are the ones with setters below; renderTableHead receives the
 * three filters as its own required arguments instead.
 */
@org.jamon.annotations.Template(
  requiredArguments =
  {
    @org.jamon.annotations.Argument(name = "validationContext", type = "ValidationContext"),
    @org.jamon.annotations.Argument(name = "paramSpec", type = "ParamSpec<?>"),
    @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager"),
    @org.jamon.annotations.Argument(name = "returnUrl", type = "String"),
    @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext")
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
    @org.jamon.annotations.Argument(name = "other", type = "String"),
    @org.jamon.annotations.Argument(name = "groupName", type = "String"),
    @org.jamon.annotations.Argument(name = "message", type = "String"),
    @org.jamon.annotations.Argument(name = "override", type = "String"),
    @org.jamon.annotations.Argument(name = "state", type = "Validation.ValidationState")
  },
  signature = "5F6A0B53F1F502684EA7108D4CC9009F"
)

public abstract class ConfigOverrideBase
  extends AbstractTemplateProxy
{
  protected boolean wizardMode;
  protected String other;
  protected String groupName;
  protected String message;
  protected String override;
  protected Validation.ValidationState state;

  public ConfigOverrideBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Path-based construction is left to subclasses, which pass their own template path.
  protected ConfigOverrideBase(String p_path)
  {
    super(p_path);
  }

  // Argument holder shared by the proxy and its implementation; each field stays null or false
  // until its setter runs.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * Required arguments carry no __IsNotDefault flag because a render call always sets them, even
     * to null.
     */
    public void setValidationContext(ValidationContext p_validationContext)
    {
      m_validationContext = p_validationContext;
    }

    private ValidationContext m_validationContext;
    public ValidationContext getValidationContext()
    {
      return m_validationContext;
    }

    public void setParamSpec(ParamSpec<?> p_paramSpec)
    {
      m_paramSpec = p_paramSpec;
    }

    private ParamSpec<?> m_paramSpec;
    public ParamSpec<?> getParamSpec()
    {
      return m_paramSpec;
    }

    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }

    private ConfigWidgetManager m_configWidgetManager;
    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }

    public void setReturnUrl(String p_returnUrl)
    {
      m_returnUrl = p_returnUrl;
    }

    private String m_returnUrl;
    public String getReturnUrl()
    {
      return m_returnUrl;
    }

    public void setConfigContext(ConfigContext p_configContext)
    {
      m_configContext = p_configContext;
    }

    private ConfigContext m_configContext;
    public ConfigContext getConfigContext()
    {
      return m_configContext;
    }

    /**
     * Raises the flag even for false: setWizardMode(false) leaves getWizardMode() false but makes
     * getWizardMode__IsNotDefault() true, which separates an explicit false from the default.
     */
    public void setWizardMode(boolean p_wizardMode)
    {
      m_wizardMode = p_wizardMode;
      m_wizardMode__IsNotDefault = true;
    }

    private boolean m_wizardMode;
    public boolean getWizardMode()
    {
      return m_wizardMode;
    }

    /**
     * Starts false, and nothing in this class clears it once set.
     */
    private boolean m_wizardMode__IsNotDefault;
    public boolean getWizardMode__IsNotDefault()
    {
      return m_wizardMode__IsNotDefault;
    }

    /**
     * As with the other optional strings, the flag is raised even when the value is null, so an
     * explicit null is distinguishable from an argument that was never set.
     */
    public void setOther(String p_other)
    {
      m_other = p_other;
      m_other__IsNotDefault = true;
    }

    private String m_other;
    public String getOther()
    {
      return m_other;
    }

    private boolean m_other__IsNotDefault;
    public boolean getOther__IsNotDefault()
    {
      return m_other__IsNotDefault;
    }

    public void setGroupName(String p_groupName)
    {
      m_groupName = p_groupName;
      m_groupName__IsNotDefault = true;
    }

    private String m_groupName;
    public String getGroupName()
    {
      return m_groupName;
    }

    private boolean m_groupName__IsNotDefault;
    public boolean getGroupName__IsNotDefault()
    {
      return m_groupName__IsNotDefault;
    }

    public void setMessage(String p_message)
    {
      m_message = p_message;
      m_message__IsNotDefault = true;
    }

    private String m_message;
    public String getMessage()
    {
      return m_message;
    }

    private boolean m_message__IsNotDefault;
    public boolean getMessage__IsNotDefault()
    {
      return m_message__IsNotDefault;
    }

    public void setOverride(String p_override)
    {
      m_override = p_override;
      m_override__IsNotDefault = true;
    }

    private String m_override;
    public String getOverride()
    {
      return m_override;
    }

    private boolean m_override__IsNotDefault;
    public boolean getOverride__IsNotDefault()
    {
      return m_override__IsNotDefault;
    }

    /**
     * A null state still counts as supplied once this setter has run.
     */
    public void setState(Validation.ValidationState p_state)
    {
      m_state = p_state;
      m_state__IsNotDefault = true;
    }

    private Validation.ValidationState m_state;
    public Validation.ValidationState getState()
    {
      return m_state;
    }

    private boolean m_state__IsNotDefault;
    public boolean getState__IsNotDefault()
    {
      return m_state__IsNotDefault;
    }
  }

  // Writes straight into the current ImplData, so it must be called before the render that should
  // use it. It returns the base type, so a chain on a ConfigOverride needs the subclass's own
  // setters first.
  public final ConfigOverrideBase setWizardMode(boolean p_wizardMode)
  {
    getImplData().setWizardMode(p_wizardMode);
    return this;
  }

  public final ConfigOverrideBase setOther(String p_other)
  {
    getImplData().setOther(p_other);
    return this;
  }

  public final ConfigOverrideBase setGroupName(String p_groupName)
  {
    getImplData().setGroupName(p_groupName);
    return this;
  }

  public final ConfigOverrideBase setMessage(String p_message)
  {
    getImplData().setMessage(p_message);
    return this;
  }

  public final ConfigOverrideBase setOverride(String p_override)
  {
    getImplData().setOverride(p_override);
    return this;
  }

  public final ConfigOverrideBase setState(Validation.ValidationState p_state)
  {
    getImplData().setState(p_state);
    return this;
  }

  // The cast relies on the concrete subclass's makeImplData producing this ImplData type or a
  // subtype; ConfigOverride's does.
  @Override public ConfigOverrideBase.ImplData getImplData()
  {
    return (ConfigOverrideBase.ImplData) super.getImplData();
  }

  // Non-static, so each instance belongs to one proxy and its setters write into that proxy's
  // ImplData. A parent holds it to set optional arguments and render the child with only the five
  // base arguments.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }

    public final ParentRenderer setWizardMode(boolean p_wizardMode)
    {
      // Forwards to the outer proxy, then returns this ParentRenderer so chaining stays on the
      // renderer rather than the proxy.
      ConfigOverrideBase.this.setWizardMode(p_wizardMode);
      return this;
    }

    public final ParentRenderer setOther(String p_other)
    {
      ConfigOverrideBase.this.setOther(p_other);
      return this;
    }

    public final ParentRenderer setGroupName(String p_groupName)
    {
      ConfigOverrideBase.this.setGroupName(p_groupName);
      return this;
    }

    public final ParentRenderer setMessage(String p_message)
    {
      ConfigOverrideBase.this.setMessage(p_message);
      return this;
    }

    public final ParentRenderer setOverride(String p_override)
    {
      ConfigOverrideBase.this.setOverride(p_override);
      return this;
    }

    public final ParentRenderer setState(Validation.ValidationState p_state)
    {
      ConfigOverrideBase.this.setState(p_state);
      return this;
    }

    public void render(Writer jamonWriter, ValidationContext validationContext, ParamSpec<?> paramSpec, ConfigWidgetManager configWidgetManager, String returnUrl, ConfigContext configContext)
      throws IOException
    {
      // Flushes only after renderChild has written everything, including whatever extra arguments
      // the subclass adds.
      renderNoFlush(jamonWriter, validationContext, paramSpec, configWidgetManager, returnUrl, configContext);
      jamonWriter.flush();
    }

    public void renderNoFlush(Writer jamonWriter, ValidationContext validationContext, ParamSpec<?> paramSpec, ConfigWidgetManager configWidgetManager, String returnUrl, ConfigContext configContext)
      throws IOException
    {
      // Adds nothing itself; any arguments beyond the five base ones are up to the subclass's
      // renderChild.
      renderChild(jamonWriter, validationContext, paramSpec, configWidgetManager, returnUrl, configContext);
    }

    /**
     * Defers the full render, flush included, until renderTo receives a Writer; setters called on
     * this ParentRenderer before then still take effect.
     */
    public org.jamon.Renderer makeRenderer(final ValidationContext validationContext, final ParamSpec<?> paramSpec, final ConfigWidgetManager configWidgetManager, final String returnUrl, final ConfigContext configContext)
    {
      return new org.jamon.AbstractRenderer()
      {
        @Override public void renderTo(Writer jamonWriter)
          throws IOException
        {
          ParentRenderer.this.render(jamonWriter,validationContext, paramSpec, configWidgetManager, returnUrl, configContext);
        }
      };
    }

    /**
     * Subclasses implement this by calling their own renderNoFlush with any extra required
     * arguments they captured; ConfigOverride's version adds the validationsByRole map.
     */
    protected abstract void renderChild(Writer jamonWriter, ValidationContext validationContext, ParamSpec<?> paramSpec, ConfigWidgetManager configWidgetManager, String returnUrl, ConfigContext configContext)
      throws IOException;
  }

  // Implementations receive every argument through ImplData, so this render call takes only the
  // writer.
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
