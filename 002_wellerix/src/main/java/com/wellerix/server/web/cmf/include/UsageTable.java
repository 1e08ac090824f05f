/*
 * Proxy side of a Jamon template that renders a usage table for a ClusterUsageCollection. A caller
 * creates it with a TemplateManager, a template path or the default path, then calls render,
 * renderNoFlush or makeRenderer. Each render stores the collection in the ImplData, asks the
 * template manager for an implementation bound to that data, lets it write the HTML and then calls
 * reset. The no-argument constructImpl builds UsageTableImpl directly, while the Class overload
 * builds any implementation class through its (TemplateManager, ImplData) constructor.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.ClusterUsageCollection;

import java.io.Writer;

@org.jamon.annotations.Template(signature="C420EE58FAFCE41DDA72367847B99AF2", requiredArguments={@org.jamon.annotations.Argument(name="cuc", type="ClusterUsageCollection")})
public class UsageTable
  extends org.jamon.AbstractTemplateProxy
{
  public UsageTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected UsageTable(String p_path)
  {
    super(p_path);
  }
  
  public UsageTable()
  {
    super("/com/wellerix/server/web/cmf/include/UsageTable");
  }
  
  // Holds the single argument, cuc, from the moment renderNoFlush sets it until the
  // implementation's constructor reads it.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setCuc(ClusterUsageCollection p_cuc) { this.m_cuc = p_cuc; }
    private ClusterUsageCollection m_cuc;
    public ClusterUsageCollection getCuc() { return this.m_cuc; }
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  
  // The given class must have a public (TemplateManager, ImplData) constructor; checked failures
  // such as a missing constructor are wrapped in RuntimeException, and runtime exceptions are
  // rethrown unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
        return p_class
          .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new UsageTableImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer only captures cuc; nothing is written until renderTo runs, and then it
  // renders with a flush.
  public org.jamon.Renderer makeRenderer(final ClusterUsageCollection cuc)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, cuc);
      }
    };
  }
  

  public void render(Writer jamonWriter, ClusterUsageCollection cuc)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cuc);
    // This flush is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, ClusterUsageCollection cuc)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The argument has to be stored before the implementation is constructed, since the
    // implementation copies it in its constructor.
    implData.setCuc(cuc);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws java.io.IOException;
  }
}
