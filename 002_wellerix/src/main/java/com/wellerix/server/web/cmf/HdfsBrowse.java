/*
 * Carries the arguments of the HDFS browser page and starts its rendering. Callers set optional
 * values through the chaining setters, then call render or renderNoFlush with the five required
 * values. Those values are stored on the shared ImplData, the TemplateManager builds the
 * implementation from that data, the implementation writes the page, and reset prepares the proxy
 * for its next use. makeRenderer defers a render until a writer is supplied, and
 * makeParentRenderer lets this page be drawn inside the ServiceBase frame, which supplies service
 * and serviceHandler.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;

/**
 * Jamon proxy for the file browser of an HDFS service, opened at initialPath. The API URLs of all
 * services and of this service let the page script query them.
 */
@org.jamon.annotations.Template(
  signature = "00671D4EB8CE2EDE94E71A32B4A6BD78",
  inheritanceDepth = 4,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
    @org.jamon.annotations.Argument(name = "initialPath", type = "String"),
    @org.jamon.annotations.Argument(name = "allServicesUrl", type = "String"),
    @org.jamon.annotations.Argument(name = "serviceUrl", type = "String") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "minUpdateIntervalInMS", type = "int"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "watchedDirsJson", type = "String"),
    @org.jamon.annotations.Argument(name = "hasHeadlamp", type = "boolean"),
    @org.jamon.annotations.Argument(name = "supportsSnapshots", type = "boolean") })
public class HdfsBrowse
  extends ServiceBase
{
  public HdfsBrowse(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Used by subclass proxies to point at their own template path.
  protected HdfsBrowse(String p_path)
  {
    super(p_path);
  }

  public HdfsBrowse()
  {
    super("/com/wellerix/server/web/cmf/HdfsBrowse");
  }

  // Holds the arguments for one render. The required values have plain setters only. The optional
  // ones also raise an __IsNotDefault flag, so the implementation can tell an argument that was
  // never set from one that was set to null or false.
  public static class ImplData
    extends ServiceBase.ImplData
  {
    public void setInitialPath(String initialPath)
    {
      m_initialPath = initialPath;
    }
    public String getInitialPath()
    {
      return m_initialPath;
    }
    private String m_initialPath;

    public void setAllServicesUrl(String allServicesUrl)
    {
      m_allServicesUrl = allServicesUrl;
    }
    public String getAllServicesUrl()
    {
      return m_allServicesUrl;
    }
    private String m_allServicesUrl;

    public void setServiceUrl(String serviceUrl)
    {
      m_serviceUrl = serviceUrl;
    }
    public String getServiceUrl()
    {
      return m_serviceUrl;
    }
    private String m_serviceUrl;

    public void setWatchedDirsJson(String watchedDirsJson)
    {
      m_watchedDirsJson = watchedDirsJson;
      // Raised for any argument, null included, so a value the caller chose is not replaced by a
      // default.
      m_watchedDirsJson__IsNotDefault = true;
    }
    public String getWatchedDirsJson()
    {
      return m_watchedDirsJson;
    }
    private String m_watchedDirsJson;
    public boolean getWatchedDirsJson__IsNotDefault()
    {
      return m_watchedDirsJson__IsNotDefault;
    }
    private boolean m_watchedDirsJson__IsNotDefault;

    public void setHasHeadlamp(boolean hasHeadlamp)
    {
      m_hasHeadlamp = hasHeadlamp;
      m_hasHeadlamp__IsNotDefault = true;
    }
    public boolean getHasHeadlamp()
    {
      return m_hasHeadlamp;
    }
    private boolean m_hasHeadlamp;
    public boolean getHasHeadlamp__IsNotDefault()
    {
      return m_hasHeadlamp__IsNotDefault;
    }
    private boolean m_hasHeadlamp__IsNotDefault;

    public void setSupportsSnapshots(boolean supportsSnapshots)
    {
      m_supportsSnapshots = supportsSnapshots;
      m_supportsSnapshots__IsNotDefault = true;
    }
    public boolean getSupportsSnapshots()
    {
      return m_supportsSnapshots;
    }
    private boolean m_supportsSnapshots;
    public boolean getSupportsSnapshots__IsNotDefault()
    {
      return m_supportsSnapshots__IsNotDefault;
    }
    private boolean m_supportsSnapshots__IsNotDefault;

  }

  // Supplies this page's ImplData type, which is what lets getImplData below cast it.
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

  // Writes into the shared ImplData and returns this for chaining. Call these setters before
  // render, which consumes the data.
  public final HdfsBrowse setWatchedDirsJson(String p_watchedDirsJson)
  {
    getImplData().setWatchedDirsJson(p_watchedDirsJson);
    return this;
  }

  public final HdfsBrowse setHasHeadlamp(boolean p_hasHeadlamp)
  {
    getImplData().setHasHeadlamp(p_hasHeadlamp);
    return this;
  }

  public final HdfsBrowse setSupportsSnapshots(boolean p_supportsSnapshots)
  {
    getImplData().setSupportsSnapshots(p_supportsSnapshots);
    return this;
  }

  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions pass through unchanged. Checked ones are wrapped:
      // NoSuchMethodException when the class lacks this constructor, or InvocationTargetException
      // when the constructor itself throws.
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
    // Builds the default implementation directly rather than by reflection.
    return new HdfsBrowseImpl(getTemplateManager(), getImplData());
  }

  // The five arguments are captured now, and nothing is stored on the ImplData until renderTo
  // runs. Each renderTo call renders again with the same values.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final String initialPath, final String allServicesUrl, final String serviceUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        HdfsBrowse.this.render(jamonWriter, service, serviceHandler, initialPath, allServicesUrl, serviceUrl);
      }
    };
  }

  public void render(Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final String initialPath, final String allServicesUrl, final String serviceUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, initialPath, allServicesUrl, serviceUrl);
    // Flushes only after the whole page is written. renderNoFlush leaves flushing to its caller,
    // as when this page is written inside another.
    jamonWriter.flush();
  }

  // The arguments go onto the shared ImplData before the impl is built; reset() then clears them.
  public void renderNoFlush(Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final String initialPath, final String allServicesUrl, final String serviceUrl)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setInitialPath(initialPath);
    implData.setAllServicesUrl(allServicesUrl);
    implData.setServiceUrl(serviceUrl);
    // The cast relies on the built implementation, HdfsBrowseImpl by default, implementing Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets this template render inside its parent's frame.
  public ServiceBase.ParentRenderer makeParentRenderer(final String initialPath, final String allServicesUrl, final String serviceUrl)
  {
    return new ServiceBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler)
        throws IOException
      {
        // Runs when the ServiceBase frame reaches its child body. Service and serviceHandler come
        // from that frame, and the three page values come from this method's arguments.
        HdfsBrowse.this.renderNoFlush(jamonWriter, service, serviceHandler, initialPath, allServicesUrl, serviceUrl);
      }
    };
  }

  // The implementation renders from the ImplData it was built with, so it takes only the writer.
  public interface Intf
    extends ServiceBase.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
}
