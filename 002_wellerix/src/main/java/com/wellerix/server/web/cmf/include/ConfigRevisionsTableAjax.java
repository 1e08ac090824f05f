/*
 * Proxy for a variant of the revision table template that takes a time range and the current
 * revision instead of a list of entries. Calls follow the same order as the list-based proxy:
 * renderNoFlush stores both arguments in the ImplData and the template manager builds the
 * implementation from that data. The implementation is then rendered and the proxy reset. render
 * adds a flush of the writer, and makeRenderer wraps render for later use.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.ConfigRevisionInfo;
import com.wellerix.server.web.common.TimeRange;

@org.jamon.annotations.Template(
  signature="115D4FB9B1024611C73952FE596E9EA2",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "timeRange", type = "TimeRange"),
    @org.jamon.annotations.Argument(name = "currentConfigRevision", type = "ConfigRevisionInfo") })
public class ConfigRevisionsTableAjax
  extends org.jamon.AbstractTemplateProxy
{
  public ConfigRevisionsTableAjax(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Protected, so only subclasses can choose a different template path.
  protected ConfigRevisionsTableAjax(String p_path)
  {
    super(p_path);
  }

  public ConfigRevisionsTableAjax()
  {
    // Uses the template's own path as the default when no template manager is given.
    super("/com/wellerix/server/web/cmf/include/ConfigRevisionsTableAjax");
  }

  // Holds the time range and current revision until the implementation is constructed; both
  // arguments are required, so neither has a flag tracking whether it was set.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {

    public void setTimeRange(TimeRange timeRange)
    {
      m_timeRange = timeRange;
    }
    private TimeRange m_timeRange;
    public TimeRange getTimeRange() { return m_timeRange; }

    public void setCurrentConfigRevision(ConfigRevisionInfo currentConfigRevision)
    {
      m_currentConfigRevision = currentConfigRevision;
    }
    private ConfigRevisionInfo m_currentConfigRevision;
    public ConfigRevisionInfo getCurrentConfigRevision() { return m_currentConfigRevision; }
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfigRevisionsTableAjax.ImplData();
  }

  @Override
  public ConfigRevisionsTableAjax.ImplData getImplData()
  {
    return (ConfigRevisionsTableAjax.ImplData) super.getImplData();
  }

  // Reflectively calls the (TemplateManager, ImplData) constructor of the given class; checked
  // exceptions come back wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
            ConfigRevisionsTableAjax.ImplData.class
        })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    // Builds ConfigRevisionsTableAjaxImpl directly from the current ImplData, without reflection.
    return new ConfigRevisionsTableAjaxImpl(getTemplateManager(), getImplData());
  }

  // Captures the time range and revision references, so renderTo renders them as they are when it
  // is called.
  public org.jamon.Renderer makeRenderer(final TimeRange timeRange, final ConfigRevisionInfo currentConfigRevision)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, timeRange, currentConfigRevision);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final TimeRange timeRange, final ConfigRevisionInfo currentConfigRevision)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, timeRange, currentConfigRevision);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final TimeRange timeRange, final ConfigRevisionInfo currentConfigRevision)
    throws java.io.IOException
  {
    ConfigRevisionsTableAjax.ImplData implData = getImplData();
    implData.setTimeRange(timeRange);
    implData.setCurrentConfigRevision(currentConfigRevision);
    // Both setters must run before this line because the implementation reads the ImplData while
    // it is being built.
    ConfigRevisionsTableAjax.Intf instance = (ConfigRevisionsTableAjax.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset follows the completed render.
    reset();
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
