/*
 * Defines the wizard step that lists discovered hosts, as a Jamon template that needs a
 * `HostHandler` and a list of `DbHost`. Callers pass both to a render entry point, which stores
 * them in `ImplData`. The template manager then builds a `WizardHostsImpl` that reads them back,
 * and the page is written before `reset()` is called. `makeRenderer` and `makeParentRenderer`
 * capture the same two values for deferred rendering, or for rendering inside the `WizardBase`
 * layout.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.HostHandler;

import java.util.List;

import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares `hostHandler` and `hosts` as required, which is why every render entry point takes
 * both; depth 4 matches the `child_render_4` override in `WizardHostsImpl`.
 */
@Template(
    signature="452EA03AFB91C0631DD85FE6096D9DA8",
    requiredArguments = { 
       @org.jamon.annotations.Argument(name = "hostHandler", type = "HostHandler"),
       @org.jamon.annotations.Argument(name = "hosts", type = "List<DbHost>"),
    },
        
    methods = {
      @Method(name = "wizardHelpBoilerplate")
      , @Method(name = "extraheader")
      , @Method(name = "title")
      , @Method(name = "helpAppLink")
      , @Method(name = "cmfJS")
      , @Method(name = "cmfCSS")
      , @Method(name = "supportAppLink")
      , @Method(name = "extrafooter")
      , @Method(name = "logoutAppLink")
      , @Method(name = "bodyclass")

    }
  , inheritanceDepth = 4
)
public class WizardHosts extends WizardBase {
  public WizardHosts(org.jamon.TemplateManager p_manager)
  { 
    super(p_manager); 
  }
  
  public WizardHosts()
  { 
    super("/com/wellerix/server/web/cmf/WizardHosts"); 
  }
  
  // Holds the two arguments between the moment `renderNoFlush` sets them and the moment the
  // implementation's constructor reads them.
  public static class ImplData extends WizardBase.ImplData {
    
    private HostHandler m_hostHandler;
    public void setHostHandler(HostHandler p_hostHandler)
    {
      m_hostHandler = p_hostHandler;
    }
    
    public HostHandler getHostHandler()
    {
      return m_hostHandler;
    }
    
    private List<DbHost> m_hosts;
    public void setHosts(List<DbHost> p_hosts)
    {
      // Stores the caller's list reference itself, so changes made to that list before rendering
      // still show up in the page.
      m_hosts = p_hosts;
    }
    
    public List<DbHost> getHosts()
    {
      return m_hosts;
    }
    
  }
  
  protected interface Intf extends WizardBase.Intf
  {
  
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  
  }
  
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      // Needs a (`TemplateManager`, `ImplData`) constructor on the class it is given; checked
      // reflection exceptions are wrapped in `RuntimeException`, and runtime ones pass through.
      return p_class.getConstructor(
        new Class [] { org.jamon.TemplateManager.class
          , ImplData.class
        })
      .newInstance(new Object [] { getTemplateManager()
         , getImplData()
        });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    // Direct construction of the standard implementation, without reflection.
    return new WizardHostsImpl(getTemplateManager(), getImplData());
  }
  
  // Both values are captured here, but they are only used when `renderTo` runs, and each of those
  // calls flushes the writer.
  public org.jamon.Renderer makeRenderer(HostHandler p_hostHandler, List<DbHost> p_hosts)
  {
    return new org.jamon.AbstractRenderer() {
        @Override public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          render(jamonWriter, p_hostHandler, p_hosts);
        }
      }
    ;
  }
  
  public void render(final java.io.Writer jamonWriter, HostHandler p_hostHandler, List<DbHost> p_hosts)
      throws java.io.IOException {
    renderNoFlush(jamonWriter, p_hostHandler, p_hosts);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, HostHandler p_hostHandler, List<DbHost> p_hosts)
      throws java.io.IOException {
    ImplData implData = getImplData();
    
    // Both setters must run before `constructImpl`, because the implementation copies the two
    // values in its constructor.
    implData.setHostHandler(p_hostHandler);
    implData.setHosts(p_hosts);
    
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    
    // Reached only when rendering returns normally.
    reset();
  }

  // Captures both arguments so that the layout's `renderChild` call renders this step with them.
  public WizardBase.ParentRenderer makeParentRenderer(final HostHandler p_hostHandler, final List<DbHost> p_hosts)
  {
    return new WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WizardHosts.this.renderNoFlush(jamonWriter, p_hostHandler, p_hosts);
      }
    };
  }

}
