/*
 * Proxy for the component version table template, which takes a single host heartbeat. Callers
 * either render straight away with render or renderNoFlush, or defer with makeRenderer. Either
 * way, the heartbeat is stored in ImplData and the template manager builds the implementation,
 * which reads the heartbeat from there; reset() is then called once the implementation has written
 * its output.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHostHeartbeat;

/**
 * Declares heartbeat as the template's only required argument, by name and type.
 */
@org.jamon.annotations.Template(
  signature="D154DE65EF21FD25336C25B0B4EAA155",
  requiredArguments={
    @org.jamon.annotations.Argument(name = "heartbeat", type = "DbHostHeartbeat")})
public class CDHVersionTable
  extends org.jamon.AbstractTemplateProxy
{
   public CDHVersionTable(org.jamon.TemplateManager p_manager)
   {
     super(p_manager);
   }

  protected CDHVersionTable(String p_path)
  {
    super(p_path);
  }

   public CDHVersionTable()
   {
     // The no-argument form identifies the template by its fixed path.
     super("/com/wellerix/server/web/cmf/include/CDHVersionTable");
   }

  // Carries the heartbeat from the render call to the implementation's constructor.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private DbHostHeartbeat m_heartbeat;
    public void setHeartbeat(DbHostHeartbeat p_heartbeat) { m_heartbeat = p_heartbeat; }
    public DbHostHeartbeat getHeartbeat() { return m_heartbeat; }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new CDHVersionTable.ImplData();
  }

  @Override
  public CDHVersionTable.ImplData getImplData()
  {
    return (CDHVersionTable.ImplData) super.getImplData();
  }

  // The class is looked up by its (TemplateManager, ImplData) constructor, so any implementation
  // class used here must declare exactly that signature. Runtime exceptions are rethrown
  // unchanged; checked reflection failures are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, CDHVersionTable.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new CDHVersionTableImpl(getTemplateManager(), getImplData());
  }

  // Nothing is rendered until renderTo is called; at that point the captured heartbeat goes
  // through render, so the writer is also flushed.
  public org.jamon.Renderer makeRenderer(final DbHostHeartbeat p_heartbeat)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter,p_heartbeat);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final DbHostHeartbeat p_heartbeat)
    throws java.io.IOException
  {
      // render differs from renderNoFlush only by flushing the writer afterwards.
      renderNoFlush(jamonWriter,p_heartbeat);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final DbHostHeartbeat p_heartbeat)
    throws java.io.IOException
  {
    CDHVersionTable.ImplData implData = getImplData();
    // The heartbeat has to be stored before the implementation is constructed, because the
    // implementation's constructor copies it out of ImplData.
    implData.setHeartbeat(p_heartbeat);
    CDHVersionTable.Intf instance = (CDHVersionTable.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }


}
