/*
 * Renders the HDFS browse entry details fragment from three inputs: a DbService, a
 * watched-directories JSON string and a hasHeadlamp flag. Callers use render, renderNoFlush or
 * makeRenderer. renderNoFlush stores the inputs in the proxy's ImplData and asks the
 * TemplateManager for an implementation. That implementation is built by constructImpl from the
 * same ImplData and writes to the Writer. The arguments must therefore be stored before the
 * implementation is constructed.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * The annotation gives the TemplateManager the template's three required arguments and their
 * types.
 */
@Template(signature = "1EC852C78A9D04EFD2DA053151B8CED3", requiredArguments = { @Argument(name = "service", type = "DbService"), @Argument(name = "watchedDirsJson", type = "String"), @Argument(name = "hasHeadlamp", type = "boolean") })
public class HdfsBrowseEntryDetails extends AbstractTemplateProxy
{
  public HdfsBrowseEntryDetails(final TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected HdfsBrowseEntryDetails(final String p_path)
  {
    super(p_path);
  }
  
  // Uses a fixed template path that matches this class's package and name.
  public HdfsBrowseEntryDetails()
  {
    super("/com/wellerix/server/web/cmf/HdfsBrowseEntryDetails");
  }
  
  // Carries the arguments from renderNoFlush to the implementation's constructor; each field is
  // null or false until its setter runs.
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    private DbService m_service;
    public void setService(final DbService p_service)
    {
      m_service = p_service;
    }
    public DbService getService()
    {
      return m_service;
    }
    
    private String m_watchedDirsJson;
    public void setWatchedDirsJson(final String p_watchedDirsJson)
    {
      m_watchedDirsJson = p_watchedDirsJson;
    }
    public String getWatchedDirsJson()
    {
      return m_watchedDirsJson;
    }
    
    private boolean m_hasHeadlamp;
    public void setHasHeadlamp(final boolean p_hasHeadlamp)
    {
      m_hasHeadlamp = p_hasHeadlamp;
    }
    public boolean getHasHeadlamp()
    {
      return m_hasHeadlamp;
    }
    
  }
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
    
  }
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Finds a public constructor taking (TemplateManager, ImplData) on the given class and invokes
  // it. Runtime exceptions pass through unchanged; checked ones, such as a missing constructor,
  // are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(final Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> _jamon_factory = p_class.getConstructor(
        new Class [] { TemplateManager.class, ImplData.class });
      return _jamon_factory.newInstance(
        getTemplateManager(), getImplData());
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
  
  // Builds the default implementation directly from the current ImplData.
  protected AbstractTemplateImpl constructImpl()
  {
    return new HdfsBrowseEntryDetailsImpl(
      getTemplateManager(), getImplData());
  }
  
  // The returned Renderer only captures the arguments; it calls render, including the flush, when
  // renderTo runs.
  public Renderer makeRenderer(
    final DbService p_service,
    final String p_watchedDirsJson,
    final boolean p_hasHeadlamp)
  {
    return new AbstractRenderer()
    {
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        HdfsBrowseEntryDetails.this.render(jamonWriter, p_service, p_watchedDirsJson, p_hasHeadlamp);
      }
    };
  }
  
  public void render(
    final Writer jamonWriter,
    final DbService p_service,
    final String p_watchedDirsJson,
    final boolean p_hasHeadlamp)
    throws IOException
  {
    renderNoFlush(
      jamonWriter,
      p_service,
      p_watchedDirsJson,
      p_hasHeadlamp);
    // Flushing is the only thing render adds to renderNoFlush.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(
    final Writer jamonWriter,
    final DbService p_service,
    final String p_watchedDirsJson,
    final boolean p_hasHeadlamp)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(p_service);
    implData.setWatchedDirsJson(p_watchedDirsJson);
    implData.setHasHeadlamp(p_hasHeadlamp);
    // The cast needs the returned implementation to implement Intf, as HdfsBrowseEntryDetailsImpl
    // does.
    HdfsBrowseEntryDetails.Intf _jamon_impl = (HdfsBrowseEntryDetails.Intf) getTemplateManager().constructImpl(this);
    _jamon_impl.renderNoFlush(jamonWriter);
    // Resets the proxy after writing so these arguments are not left attached to it for a later
    // render.
    reset();
  }
}
