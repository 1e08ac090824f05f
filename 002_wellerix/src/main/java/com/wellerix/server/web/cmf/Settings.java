/*
 * Front object for the master settings page template: callers set optional arguments on it, then
 * call render or renderNoFlush with the required DbMasterSettings. Arguments are stored in the
 * nested ImplData, whose optional setters also record which values were supplied, so SettingsImpl
 * can fill defaults for the rest. renderNoFlush stores the settings, has the TemplateManager build
 * the implementation from this proxy, renders it, and then calls reset(). makeRenderer and
 * makeParentRenderer wrap the same rendering for deferred use or for embedding inside a
 * ContentBase parent.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbMasterSettings;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.common.ContentBase;

import java.util.Map;

/**
 * Lists the template's one required argument (settings), its three optional arguments and its
 * overridable methods. The names and types here match the ImplData accessors below.
 */
@org.jamon.annotations.Template(
  signature="FB7BD25B9EB3EC9C87EAFCD8B3D77892",
  requiredArguments={
    @org.jamon.annotations.Argument(name="settings", type="DbMasterSettings")},
  optionalArguments={
    @org.jamon.annotations.Argument(name="state", type="ValidationState"),
    @org.jamon.annotations.Argument(name="message", type="String"),
    @org.jamon.annotations.Argument(name="validations", type="Map<String,String>")},
  methods={
    @org.jamon.annotations.Method(name="renderFormToolbar"),
    @org.jamon.annotations.Method(name="extraheader"),
    @org.jamon.annotations.Method(name="title"),
    @org.jamon.annotations.Method(name="cmfJS"),
    @org.jamon.annotations.Method(name="cmfCSS"),
    @org.jamon.annotations.Method(name="extrafooter"),
    @org.jamon.annotations.Method(name="bodyclass")
    },
  inheritanceDepth=2)
public class Settings
  extends com.wellerix.server.web.common.ContentBase
{
  protected interface Intf
    extends com.wellerix.server.web.common.ContentBase.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Holds the arguments for one render. Only the optional setters record that a value was given.
  public static class ImplData
    extends com.wellerix.server.web.common.ContentBase.ImplData
  {
    public void setSettings(final DbMasterSettings p_settings)
    {
      m_settings = p_settings;
    }
    private DbMasterSettings m_settings;
    public DbMasterSettings getSettings()
    {
      return m_settings;
    }

    public void setState(final Validation.ValidationState p_state)
    {
      // The flag is set even when null is passed, so an explicit null counts as supplied.
      m_state__IsNotDefault = true;
      m_state = p_state;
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

    public void setMessage(final String p_message)
    {
      m_message__IsNotDefault = true;
      m_message = p_message;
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

    public void setValidations(final Map<String,String> p_validations)
    {
      m_validations__IsNotDefault = true;
      m_validations = p_validations;
    }
    private Map<String,String> m_validations;
    public Map<String,String> getValidations()
    {
      return m_validations;
    }
    
    private boolean m_validations__IsNotDefault;
    public boolean getValidations__IsNotDefault()
    {
      return m_validations__IsNotDefault;
    }

  }
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns this so optional arguments can be chained in one expression before render is called.
  public final Settings setState(final Validation.ValidationState p_state)
  {
    getImplData().setState(p_state);
    return this;
  }
  public final Settings setMessage(final String p_message)
  {
    getImplData().setMessage(p_message);
    return this;
  }
  public final Settings setValidations(final Map<String,String> p_validations)
  {
    getImplData().setValidations(p_validations);
    return this;
  }
  
  
  // Builds an implementation class by reflection; the class needs a public constructor taking
  // (TemplateManager, Settings.ImplData). Runtime exceptions pass through unchanged, and checked
  // ones, such as a missing constructor, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class})
        .newInstance(new Object[] { getTemplateManager(), getImplData()});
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

  // The default implementation is SettingsImpl, built from this proxy's ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SettingsImpl(getTemplateManager(), getImplData());
  }

  

  public Settings(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Without a manager, the template is identified only by its path.
  public Settings()
  {
    super("/com/wellerix/server/web/cmf/Settings");
  }

  // The returned renderer captures settings and renders with a flush only when renderTo is called.
  // It uses whatever optional arguments are set on this proxy at that moment.
  public org.jamon.Renderer makeRenderer(final DbMasterSettings settings)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Settings.this.render(jamonWriter, settings);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final DbMasterSettings settings)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, settings);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final DbMasterSettings settings)
    throws java.io.IOException
  {
    // settings is a required argument, so it is stored directly, with no default flag.
    ImplData implData = getImplData();
    implData.setSettings(settings);
    

    // The manager builds the implementation from this proxy, and the result is used through Intf.
    // Optional arguments must already be set at this point, because reset() follows the render.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
      );
    reset();
  }

  // Lets a parent ContentBase layout render this page as its child content, without flushing.
  public ContentBase.ParentRenderer makeParentRenderer(final DbMasterSettings settings)
  {
    return new ParentRenderer()
    {
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Settings.this.renderNoFlush(jamonWriter, settings);
      }
    };
  }

}
