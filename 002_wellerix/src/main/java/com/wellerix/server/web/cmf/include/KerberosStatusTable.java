/*
 * Jamon proxy for the Kerberos status table, whose one required argument is a map from cluster to
 * a Kerberos-enabled flag. renderNoFlush stores the map in ImplData, has the TemplateManager
 * construct an implementation that copies it, renders through that implementation, then resets.
 * render does the same and then flushes the writer. makeRenderer captures the map and defers
 * rendering until renderTo is called.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;

import java.util.Map;

/**
 * The annotation declares the single required argument, naming its type as the setter below
 * accepts it.
 */
@org.jamon.annotations.Template(
  signature = "3B6A0BB9516BCBE2D8D4AA946A9063BB",
  requiredArguments = { @org.jamon.annotations.Argument(name = "kerberosStatusByCluster", type = "Map<DbCluster,Boolean>")  }
  )
public class KerberosStatusTable
  extends org.jamon.AbstractTemplateProxy
{
  public KerberosStatusTable(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected KerberosStatusTable(String p_path) {
    super(p_path);
  }
  
  public KerberosStatusTable() {
    super("/com/wellerix/server/web/cmf/include/KerberosStatusTable");
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setKerberosStatusByCluster(Map<DbCluster,Boolean> p_kerberosStatusByCluster)
    {
      m_kerberosStatusByCluster = p_kerberosStatusByCluster;
    }
    
    /**
     * Holds the map from the moment renderNoFlush sets it until the implementation's constructor
     * copies it.
     */
    private Map<DbCluster,Boolean> m_kerberosStatusByCluster;
    
    public Map<DbCluster,Boolean> getKerberosStatusByCluster()
    {
      return m_kerberosStatusByCluster;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Finds a constructor taking a TemplateManager and an ImplData by reflection. Runtime
      // exceptions pass through unchanged, and checked ones such as NoSuchMethodException are
      // wrapped in a RuntimeException.
      return p_class.getConstructor(
          org.jamon.TemplateManager.class, ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new KerberosStatusTableImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final Map<DbCluster,Boolean> kerberosStatusByCluster)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, kerberosStatusByCluster);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final Map<DbCluster,Boolean> kerberosStatusByCluster)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, kerberosStatusByCluster);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final Map<DbCluster,Boolean> kerberosStatusByCluster)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The argument must be set before constructImpl, because the implementation reads it in its
    // constructor.
    implData.setKerberosStatusByCluster(kerberosStatusByCluster);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy after rendering so this call's argument is not carried into the next
    // render.
    reset();
  }
  
}
