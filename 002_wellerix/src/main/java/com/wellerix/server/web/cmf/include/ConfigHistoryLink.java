/*
 * Collects the arguments for the ConfigHistoryLink template and hands rendering to
 * ConfigHistoryLinkImpl. The DbService is required and is passed straight to render or
 * renderNoFlush. requiredAuthorities, isHostConfig and isScmConfig are optional and must be set
 * with the chaining setters beforehand, because renderNoFlush resets the holder afterwards. The
 * holder records for each optional argument whether it was set, so the implementation can tell an
 * explicit false or null from an unset one.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.Set;

@org.jamon.annotations.Template(
  signature="32713D88CB911EE397153C1360399ABA",
  requiredArguments={ @org.jamon.annotations.Argument(name = "service", type = "DbService")},
  optionalArguments={ @org.jamon.annotations.Argument(name = "requiredAuthorities", type = "Set<String>"), @org.jamon.annotations.Argument(name = "isHostConfig", type = "boolean"), @org.jamon.annotations.Argument(name = "isScmConfig", type = "boolean")}
)
public class ConfigHistoryLink
  extends org.jamon.AbstractTemplateProxy
{
  protected Set<String> requiredAuthorities;
  protected boolean isHostConfig;
  protected boolean isScmConfig;
  
  public ConfigHistoryLink(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ConfigHistoryLink(String p_path)
  {
    super(p_path);
  }
  
  public ConfigHistoryLink()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigHistoryLink");
  }
  
  // This is the argument holder for one render. Each optional setter also raises its IsNotDefault
  // flag, and the flag stays raised until the proxy replaces the holder.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private DbService service;
    private Set<String> requiredAuthorities;
    private boolean requiredAuthoritiesIsNotDefault;
    private boolean isHostConfig;
    private boolean isHostConfigIsNotDefault;
    private boolean isScmConfig;
    private boolean isScmConfigIsNotDefault;
    
    public void setService(DbService service)
    {
      this.service = service;
    }
    
    public DbService getService()
    {
      return this.service;
    }
    
    /**
     * Passing null still counts as supplied, because the flag is raised regardless of the value.
     */
    public void setRequiredAuthorities(Set<String> requiredAuthorities)
    {
      this.requiredAuthorities = requiredAuthorities;
      this.requiredAuthoritiesIsNotDefault = true;
    }
    
    public Set<String> getRequiredAuthorities()
    {
      return this.requiredAuthorities;
    }
    
    /**
     * Reports true only after setRequiredAuthorities has been called on this holder.
     */
    public boolean getRequiredAuthorities__IsNotDefault()
    {
      return this.requiredAuthoritiesIsNotDefault;
    }
    
    /**
     * An explicit false is still marked as supplied, which the __IsNotDefault getter reports.
     */
    public void setIsHostConfig(boolean isHostConfig)
    {
      this.isHostConfig = isHostConfig;
      this.isHostConfigIsNotDefault = true;
    }
    
    public boolean getIsHostConfig()
    {
      return this.isHostConfig;
    }
    
    public boolean getIsHostConfig__IsNotDefault()
    {
      return this.isHostConfigIsNotDefault;
    }
    
    public void setIsScmConfig(boolean isScmConfig)
    {
      this.isScmConfig = isScmConfig;
      this.isScmConfigIsNotDefault = true;
    }
    
    public boolean getIsScmConfig()
    {
      return this.isScmConfig;
    }
    
    public boolean getIsScmConfig__IsNotDefault()
    {
      return this.isScmConfigIsNotDefault;
    }
  }
  
  public static abstract interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer p_writer)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Returns this so calls can chain, for example new
  // ConfigHistoryLink(manager).setIsHostConfig(true).render(writer, service).
  public final ConfigHistoryLink setRequiredAuthorities(Set<String> p_value)
  {
    getImplData().setRequiredAuthorities(p_value);
    return this;
  }
  
  public final ConfigHistoryLink setIsHostConfig(boolean p_value)
  {
    getImplData().setIsHostConfig(p_value);
    return this;
  }
  
  public final ConfigHistoryLink setIsScmConfig(boolean p_value)
  {
    getImplData().setIsScmConfig(p_value);
    return this;
  }
  
  // Builds an implementation class chosen at run time through its (TemplateManager, ImplData)
  // constructor. Unchecked exceptions pass through, and checked reflection or constructor failures
  // are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends org.jamon.AbstractTemplateImpl> c = p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class });
      return (org.jamon.AbstractTemplateImpl)c.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  // The default implementation, built from the holder that renderNoFlush has just filled.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ConfigHistoryLinkImpl(getTemplateManager(), getImplData());
  }
  
  // Only the service is captured here. Optional arguments are read from the holder when renderTo
  // runs, not when this method is called.
  public org.jamon.Renderer makeRenderer(final DbService service)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer p_writer)
        throws IOException
      {
        ConfigHistoryLink.this.render(p_writer, service);
      }
    };
  }
  
  public void render(Writer jamonWriter, DbService service)
    throws IOException
  {
    renderNoFlush(jamonWriter, service);
    jamonWriter.flush();
  }
  
  // Sets only the required service. Any optional arguments must already be in the holder, because
  // the reset after writing discards them.
  public void renderNoFlush(Writer jamonWriter, DbService service)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
