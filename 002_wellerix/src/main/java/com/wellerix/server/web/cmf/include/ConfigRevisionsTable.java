/*
 * Proxy for the revision table template, with two required arguments: a list of revision entries
 * and the current revision. renderNoFlush writes both into the ImplData, has the template manager
 * construct the implementation from it, renders, and then resets. render adds a flush of the
 * writer, and makeRenderer defers render until renderTo is called. There is no optional argument,
 * so no setter needs to run before rendering.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.ConfigRevisionInfo;

import java.util.List;

@org.jamon.annotations.Template(
  signature="A54C1594B34ED4144AC421C9AF5BDB39",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "entries", type = "List<ConfigRevisionInfo>"),
    @org.jamon.annotations.Argument(name = "currentConfigRevision", type = "ConfigRevisionInfo") })
public class ConfigRevisionsTable
  extends org.jamon.AbstractTemplateProxy
{
  public ConfigRevisionsTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Protected, so only subclasses can choose a different template path.
  protected ConfigRevisionsTable(String p_path)
  {
    super(p_path);
  }

  public ConfigRevisionsTable()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigRevisionsTable");
  }

  // Holds the two arguments between the render call and construction of the implementation; unlike
  // optional arguments, neither has a flag tracking whether it was set.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {

    public void setEntries(List<ConfigRevisionInfo> entries)
    {
      m_entries = entries;
    }
    private List<ConfigRevisionInfo> m_entries;
    public List<ConfigRevisionInfo> getEntries() { return m_entries; }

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
    return new ConfigRevisionsTable.ImplData();
  }

  @Override
  public ConfigRevisionsTable.ImplData getImplData()
  {
    return (ConfigRevisionsTable.ImplData) super.getImplData();
  }

  // Reflectively calls the implementation's (TemplateManager, ImplData) constructor; checked
  // failures are wrapped in RuntimeException, and runtime ones are rethrown as they are.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
            ConfigRevisionsTable.ImplData.class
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
    // Builds the default implementation directly, without reflection.
    return new ConfigRevisionsTableImpl(getTemplateManager(), getImplData());
  }

  // The list reference is captured rather than copied, so changes made to it between makeRenderer
  // and renderTo show up in the output.
  public org.jamon.Renderer makeRenderer(final List<ConfigRevisionInfo> entries, final ConfigRevisionInfo currentConfigRevision)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, entries, currentConfigRevision);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final List<ConfigRevisionInfo> entries, final ConfigRevisionInfo currentConfigRevision)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, entries, currentConfigRevision);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final List<ConfigRevisionInfo> entries, final ConfigRevisionInfo currentConfigRevision)
    throws java.io.IOException
  {
    ConfigRevisionsTable.ImplData implData = getImplData();
    implData.setEntries(entries);
    implData.setCurrentConfigRevision(currentConfigRevision);
    // The implementation reads the ImplData while it is being built, so both setters above must
    // run before this line.
    ConfigRevisionsTable.Intf instance = (ConfigRevisionsTable.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after the implementation has written its output.
    reset();
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
