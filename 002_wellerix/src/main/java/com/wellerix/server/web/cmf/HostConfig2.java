/*
 * Jamon template proxy for a host configuration page, built on HostBase. A caller may first set
 * the optional requiredAuthorities through the fluent setter, then calls render or renderNoFlush
 * with the three required arguments. Those arguments are stored in the shared ImplData, the
 * TemplateManager builds the implementation from that ImplData, the page is written, and reset()
 * clears the proxy for the next use. makeParentRenderer instead defers rendering until a HostBase
 * parent supplies the host.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature="2102110A6B0CC4D78B70CDF77A4B078F", inheritanceDepth=4, requiredArguments={@Argument(name="host", type="DbHost"),@Argument(name="metadataJsonUrl", type="String"),@Argument(name="userSettings", type="Map<String,String>")}, optionalArguments={@Argument(name="pageId", type="String"),@Argument(name="pageClass", type="String"),@Argument(name="loggedIn", type="boolean"),@Argument(name="allowNoLicense", type="boolean"),@Argument(name="selectedPathType", type="CmfPath.Type"),@Argument(name="timeControlModel", type="TimeControlModel"),@Argument(name="bodyClass", type="String"),@Argument(name="selectedAppTab", type="String"),@Argument(name="requiredAuthorities", type="Set<String>")}, methods={@Method(name="bodyclass"),@Method(name="renderTitleBar"),@Method(name="pageclass"),@Method(name="title")})
public class HostConfig2
  extends HostBase
{
  
  // Argument holder for this template; adds the metadata URL, user settings and optional authority
  // set to the host fields inherited from HostBase.ImplData.
  public static class ImplData
    extends HostBase.ImplData
  {
    
    public void setMetadataJsonUrl(String metadataJsonUrl)
    {
      m_metadataJsonUrl = metadataJsonUrl;
    }
    
    public String getMetadataJsonUrl()
    {
      return m_metadataJsonUrl;
    }
    private String m_metadataJsonUrl;
    
    public void setUserSettings(Map<String,String> userSettings) { m_userSettings = userSettings; }
    
    public Map<String,String> getUserSettings() { return m_userSettings; }
    private Map<String,String> m_userSettings;
    
    /**
     * Besides storing the value, marks the argument as explicitly supplied, so the
     * implementation's default step leaves it alone, even when the value given is null.
     */
    public void setRequiredAuthorities(Set<String> requiredAuthorities) { m_requiredAuthorities = requiredAuthorities;
      m_requiredAuthorities__IsNotDefault = true;
    }
    
    public Set<String> getRequiredAuthorities() { return m_requiredAuthorities; }
    private Set<String> m_requiredAuthorities;
    /**
     * False until setRequiredAuthorities is called; the implementation checks it to decide whether
     * to apply its own default.
     */
    public boolean getRequiredAuthorities__IsNotDefault() { return m_requiredAuthorities__IsNotDefault; }
    private boolean m_requiredAuthorities__IsNotDefault;
  }
  
  // Contract the TemplateManager-built implementation must meet; the proxy casts to it before
  // rendering.
  public static abstract interface Intf
    extends HostBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected Set<String> requiredAuthorities;
  
  // Uses the given manager to construct implementations.
  public HostConfig2(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HostConfig2(String p_path)
  {
    super(p_path);
  }
  
  // Default constructor; registers the template under a fixed template path.
  public HostConfig2()
  {
    super("/com/cloudera/server/web/cmf/HostConfig2");
  }
  
  // Captures the three arguments and renders only when renderTo is called, so the returned
  // Renderer can be passed around before any output is produced.
  public Renderer makeRenderer(DbHost host, String metadataJsonUrl, Map<String,String> userSettings)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        HostConfig2.this.render(jamonWriter, host, metadataJsonUrl, userSettings);
      }
    };
  }
  
  // Same as renderNoFlush, plus a flush, so everything written reaches the underlying writer
  // before returning.
  public void render(Writer jamonWriter, DbHost host, String metadataJsonUrl, Map<String,String> userSettings) throws IOException {
    renderNoFlush(jamonWriter, host, metadataJsonUrl, userSettings);
    jamonWriter.flush();
  }
  
  // Order matters: the required arguments must be in ImplData before constructImpl, because the
  // implementation copies them out in its constructor.
  public void renderNoFlush(Writer jamonWriter, DbHost host, String metadataJsonUrl, Map<String,String> userSettings) throws IOException {
    ImplData implData = getImplData();
    implData.setHost(host);
    implData.setMetadataJsonUrl(metadataJsonUrl);
    implData.setUserSettings(userSettings);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the argument data after rendering, so a later call cannot pick up this call's host or
    // settings, or the optional authorities.
    reset();
  }
  
  // For use inside a HostBase-derived layout: the parent calls renderChild with the host and this
  // page renders into the parent's writer without flushing.
  public HostBase.ParentRenderer makeParentRenderer(String metadataJsonUrl, Map<String,String> userSettings)
  {
    return new HostBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter, DbHost host) throws IOException
      {
        HostConfig2.this.renderNoFlush(jamonWriter, host, metadataJsonUrl, userSettings);
      }
    };
  }
  
  // Gives the base proxy an ImplData of this subclass, so the downcast in getImplData holds.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData() {
    return (ImplData)super.getImplData();
  }
  
  // Records the optional argument in ImplData and returns this, so the call can be chained before
  // render.
  public final HostConfig2 setRequiredAuthorities(Set<String> p_requiredAuthorities)
  {
    getImplData().setRequiredAuthorities(p_requiredAuthorities);
    return this;
  }
  
  // Builds an implementation class by reflection through its (TemplateManager, ImplData)
  // constructor; runtime exceptions pass through unchanged and checked ones are wrapped in
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  // Direct construction of the standard implementation, sharing this proxy's ImplData.
  protected AbstractTemplateImpl constructImpl() {
    return new HostConfig2Impl(getTemplateManager(), getImplData());
  }
}
