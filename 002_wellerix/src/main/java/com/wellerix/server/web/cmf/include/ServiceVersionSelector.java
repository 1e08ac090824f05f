/*
 * Proxy for a Jamon template that renders a service version chooser from a set of versions and the
 * currently selected one. Callers pass both arguments to render, renderNoFlush or makeRenderer.
 * The proxy stores them in its ImplData, the template manager builds the matching implementation
 * from that data, the implementation writes the output, and reset() is called afterwards. render
 * differs from renderNoFlush only in that it flushes the writer.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature="A75619F64CD625F40D3BA986B4CE398B",
  requiredArguments={ @Argument(name="allVersions", type="Set<Long>"), @Argument(name="selectedVersion", type="Long") }
)
public class ServiceVersionSelector
  extends org.jamon.AbstractTemplateProxy
{
   public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final Writer jamonWriter)
      throws IOException;
  }

  // Holds the two required arguments from the moment renderNoFlush stores them until the
  // implementation's constructor reads them.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setAllVersions(Set<Long> value) {  m_allVersions = value;  }
    private   Set<Long> m_allVersions;
    public Set<Long> getAllVersions() { return m_allVersions; }
    public void setSelectedVersion(Long value) {  m_selectedVersion = value;  }
    private   Long m_selectedVersion;
    public Long getSelectedVersion() { return m_selectedVersion; }
  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData)(super.getImplData());
  }

  public ServiceVersionSelector(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ServiceVersionSelector(String p_path)
  {
    super(p_path);
  }

  public ServiceVersionSelector()
  {
    super("/com/wellerix/server/web/cmf/include/ServiceVersionSelector");
  }

  // Reflectively calls the implementation's (TemplateManager, ImplData) constructor. Unchecked
  // exceptions pass through unchanged. Checked ones are wrapped in RuntimeException, including
  // InvocationTargetException, which wraps any exception the constructor itself throws.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { TemplateManager.class , ImplData.class}).newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceVersionSelectorImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments and defers rendering until renderTo is called; each such call goes
  // through render and therefore flushes the writer.
  public org.jamon.Renderer makeRenderer(final Set<Long> allVersions, final Long selectedVersion)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceVersionSelector.this.render(jamonWriter, allVersions, selectedVersion);
      }
    };
  }
  
  public void render(final Writer jamonWriter, final Set<Long> allVersions, final Long selectedVersion)
    throws IOException
  {
    renderNoFlush(jamonWriter, allVersions, selectedVersion);
    jamonWriter.flush();
  }
  
  // The arguments must be stored before the implementation is constructed, because it copies them
  // from ImplData at construction.
  public void renderNoFlush(final Writer jamonWriter, final Set<Long> allVersions, final Long selectedVersion)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setAllVersions(allVersions);
    implData.setSelectedVersion(selectedVersion);
    ((ServiceVersionSelector.Intf) getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    reset();
  }
  
}
