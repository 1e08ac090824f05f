/*
 * Template proxy for the log search bar. Each render call first stores its six required arguments
 * in a per-proxy ImplData holder. It then asks the TemplateManager to construct the
 * implementation, lets it write the HTML, and calls reset(). The holder is shared state that every
 * call overwrites, and the setters must run before construction, because the implementation copies
 * the values into final fields in its constructor. render adds a flush, and makeRenderer defers
 * the whole call until renderTo.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.LogController;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Search bar and filters for logs.
 */
@Template(
  requiredArguments = {
    @Argument(name = "servicesByGroup", type = "Multimap<String,LogSearchDisplayService>"),
    @Argument(name = "prefilledQuery", type = "String"),
    @Argument(name = "prefilledHost", type = "String"),
    @Argument(name = "prefilledLogLevel", type = "String"),
    @Argument(name = "prefilledRoleType", type = "String"),
    @Argument(name = "prefilledService", type = "String")},
  signature = "025D4B034B5738EC0DCE96CC534D4936"
)
public class LogSearchControl
  extends AbstractTemplateProxy
{
  // Mutable holder for the template arguments. It has plain setters and getters with no checks, so
  // null values pass straight through to the implementation.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private Multimap<String,LogController.LogSearchDisplayService> m_servicesByGroup;
    public void setServicesByGroup(Multimap<String,LogController.LogSearchDisplayService> p_servicesByGroup) { m_servicesByGroup = p_servicesByGroup; }
    public Multimap<String,LogController.LogSearchDisplayService> getServicesByGroup() { return m_servicesByGroup; }
    private String m_prefilledQuery;
    public void setPrefilledQuery(String p_prefilledQuery) { m_prefilledQuery = p_prefilledQuery; }
    public String getPrefilledQuery() { return m_prefilledQuery; }
    private String m_prefilledHost;
    public void setPrefilledHost(String p_prefilledHost) { m_prefilledHost = p_prefilledHost; }
    public String getPrefilledHost() { return m_prefilledHost; }
    private String m_prefilledLogLevel;
    public void setPrefilledLogLevel(String p_prefilledLogLevel) { m_prefilledLogLevel = p_prefilledLogLevel; }
    public String getPrefilledLogLevel() { return m_prefilledLogLevel; }
    private String m_prefilledRoleType;
    public void setPrefilledRoleType(String p_prefilledRoleType) { m_prefilledRoleType = p_prefilledRoleType; }
    public String getPrefilledRoleType() { return m_prefilledRoleType; }
    private String m_prefilledService;
    public void setPrefilledService(String p_prefilledService) { m_prefilledService = p_prefilledService; }
    public String getPrefilledService() { return m_prefilledService; }
  }
  // Supplies the holder type, and the cast in getImplData depends on this returning ImplData.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  // Contract met by LogSearchControlImpl. renderNoFlush casts the constructed implementation to
  // this type.
  public interface Intf
	extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  // Builds a given implementation class reflectively through its (TemplateManager, ImplData)
  // constructor, so any class passed in must declare exactly that constructor. Runtime exceptions
  // propagate unchanged. Checked reflection failures are wrapped in a RuntimeException, for
  // example a missing constructor or an exception thrown by the constructor.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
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
  
  // Default implementation, built directly with the current holder and no reflection.
  protected AbstractTemplateImpl constructImpl()
  {
    return new LogSearchControlImpl(getTemplateManager(), getImplData());
  }

  public LogSearchControl(TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected LogSearchControl(String p_path)
  {
    super(p_path);
  }
  
  // Identifies the template by this path instead of taking a manager.
  public LogSearchControl()
  {
    super("/com/wellerix/server/web/cmf/include/LogSearchControl");
  }
  
  public void render(final Writer jamonWriter, final Multimap<String,LogController.LogSearchDisplayService> servicesByGroup, final String prefilledQuery, final String prefilledHost, final String prefilledLogLevel, final String prefilledRoleType, final String prefilledService)
    throws IOException
  {
    // Flushes only after the whole form, nested templates included, has been written.
    renderNoFlush(jamonWriter, servicesByGroup, prefilledQuery, prefilledHost, prefilledLogLevel, prefilledRoleType, prefilledService);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final Writer jamonWriter, final Multimap<String,LogController.LogSearchDisplayService> servicesByGroup, final String prefilledQuery, final String prefilledHost, final String prefilledLogLevel, final String prefilledRoleType, final String prefilledService)
    throws IOException
  {
    // All six arguments are stored before constructImpl, because the implementation reads them
    // once in its constructor.
    ImplData implData = getImplData();
    implData.setServicesByGroup(servicesByGroup);
    implData.setPrefilledQuery(prefilledQuery);
    implData.setPrefilledHost(prefilledHost);
    implData.setPrefilledLogLevel(prefilledLogLevel);
    implData.setPrefilledRoleType(prefilledRoleType);
    implData.setPrefilledService(prefilledService);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called once output is written. An exception from rendering propagates before this line and
    // skips it.
    reset();
  }
  
  public Renderer makeRenderer(final Multimap<String,LogController.LogSearchDisplayService> servicesByGroup, final String prefilledQuery, final String prefilledHost, final String prefilledLogLevel, final String prefilledRoleType, final String prefilledService)
  {
    // Captures the arguments in an anonymous renderer. Nothing is written until renderTo runs, and
    // then render is called, which also flushes.
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        LogSearchControl.this.render(jamonWriter, servicesByGroup, prefilledQuery, prefilledHost, prefilledLogLevel, prefilledRoleType, prefilledService);
      }
    };
  }
}
