/*
 * Renders a host-template configuration page for one cluster through the Jamon template engine. A
 * caller passes a cluster, a template name, a metadata JSON URL and a user-settings map to render,
 * renderNoFlush, makeRenderer or makeParentRenderer. Each of these ends in renderNoFlush, which
 * stores the four values in the shared ImplData and has the template manager build the
 * implementation object that reads them and writes the page. After writing, it calls reset so the
 * proxy can be used again. render flushes the writer afterwards; renderNoFlush leaves flushing to
 * whoever owns the writer.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;

/**
 * The four required arguments match, in order, the parameters of render and renderNoFlush. The
 * optional arguments and the overridable methods come from the HostsBase parent chain, three
 * levels deep.
 */
@org.jamon.annotations.Template(
   signature="44A4132A75B5A83409AF13CA5DAF5720",
   requiredArguments={ @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster"), @org.jamon.annotations.Argument(name = "templateName", type = "String"), @org.jamon.annotations.Argument(name = "metadataJsonUrl", type = "String"), @org.jamon.annotations.Argument(name = "userSettings", type = "Map<String,String>") },
   optionalArguments={ @org.jamon.annotations.Argument(name = "pageId", type = "String"), @org.jamon.annotations.Argument(name = "pageClass", type = "String"), @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"), @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String") },
   methods={ @org.jamon.annotations.Method(name = "bodyclass"), @org.jamon.annotations.Method(name = "renderTitleBar"), @org.jamon.annotations.Method(name = "pageclass"), @org.jamon.annotations.Method(name = "title") },
   inheritanceDepth=3)
public class HostTemplateConfig2
  extends HostsBase
{
  // Takes the template manager that renderNoFlush later asks to construct the implementation.
  public HostTemplateConfig2(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Path constructor, kept protected so templates that extend this one can pass their own path.
  protected HostTemplateConfig2(String p_path) {
    super(p_path);
  }

  // Binds the proxy to its fixed template path, which the template manager uses to find the
  // matching implementation.
  public HostTemplateConfig2() {
    super("/com/cloudera/server/web/cmf/HostTemplateConfig2");
  }


  // Carries the four required arguments from the proxy to the implementation, which copies them in
  // its constructor. The setters accept null and do no checks.
  public static class ImplData
    extends HostsBase.ImplData
  {
    public void setCluster(DbCluster p_cluster)
    {
      // @argument cluster DbCluster
      m_cluster = p_cluster;
    }
    public DbCluster getCluster()
    {
      return m_cluster;
    }
    private DbCluster m_cluster;
    public void setTemplateName(String p_templateName)
    {
      // @argument templateName String
      m_templateName = p_templateName;
    }
    public String getTemplateName()
    {
      return m_templateName;
    }
    private String m_templateName;
    public void setMetadataJsonUrl(String p_metadataJsonUrl)
    {
      // @argument metadataJsonUrl String
      m_metadataJsonUrl = p_metadataJsonUrl;
    }
    public String getMetadataJsonUrl()
    {
      return m_metadataJsonUrl;
    }
    private String m_metadataJsonUrl;
    public void setUserSettings(Map<String,String> p_userSettings)
    {
      // @argument userSettings Map<String,String>
      m_userSettings = p_userSettings;
    }
    public Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }
    private Map<String,String> m_userSettings;
  }

  // The implementation's render entry point takes only a writer, because every argument already
  // sits in ImplData.
  public interface Intf
    extends HostsBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException
      ;
  }

  // Overriding this makes the parent store this subclass's ImplData, which is what lets
  // getImplData below narrow the type with a cast.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    // The cast succeeds because makeImplData always creates this class's ImplData.
    return (ImplData) super.getImplData();
  }


  // Builds an implementation reflectively, so p_class must have a public constructor taking
  // (TemplateManager, ImplData). Runtime exceptions are rethrown unchanged; checked reflection
  // failures are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager() , getImplData()});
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

  protected AbstractTemplateImpl constructImpl()
  {
    return new HostTemplateConfig2Impl(getTemplateManager(), getImplData());
  }

  // Captures the arguments and delays rendering until renderTo is called; because it goes through
  // render, the writer is flushed at the end.
  public Renderer makeRenderer(final DbCluster cluster, final String templateName, final String metadataJsonUrl, final Map<String,String> userSettings)
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
      throws IOException
      {
        HostTemplateConfig2.this.render(jamonWriter, cluster, templateName, metadataJsonUrl, userSettings);
      }
    }
    ;
  }
  public void render(Writer jamonWriter, DbCluster cluster, String templateName, String metadataJsonUrl, Map<String,String> userSettings)
  throws IOException
  {
    renderNoFlush(jamonWriter, cluster, templateName, metadataJsonUrl, userSettings);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, DbCluster cluster, String templateName, String metadataJsonUrl, Map<String,String> userSettings)
  throws IOException
  {
    // All four setters must run before constructImpl, since the implementation copies the values
    // only once, when it is constructed.
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setTemplateName(templateName);
    implData.setMetadataJsonUrl(metadataJsonUrl);
    implData.setUserSettings(userSettings);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments so the next render on this proxy starts from fresh ImplData.
    reset();
  }

  // Lets a parent template embed this page; renderChild uses renderNoFlush, so the parent's writer
  // is not flushed partway through the page.
  public ParentRenderer makeParentRenderer(final DbCluster cluster, final String templateName, final String metadataJsonUrl, final Map<String,String> userSettings)
  {
    return new ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
      throws IOException
      {
        HostTemplateConfig2.this.renderNoFlush(jamonWriter, cluster, templateName, metadataJsonUrl, userSettings);
      }
    }
    ;
  }
}
