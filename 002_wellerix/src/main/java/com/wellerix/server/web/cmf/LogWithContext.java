/*
 * Template proxy for a log page shown with context, taking two required URLs and optional role,
 * path and host values on top of those its base template accepts. The fluent setters store
 * optional values in an ImplData object. Each render call stores the two URLs, asks the template
 * manager to build the matching implementation from that data, writes the output and then calls
 * reset. makeRenderer and makeParentRenderer capture the URLs and put off rendering until a writer
 * is supplied, the first flushing when done and the second writing inside a parent template
 * without flushing.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

// CHECKSTYLE:OFF

@Template(
  signature = "8B4BE6D659FD7B3BE785B76BABCCC99F",
  inheritanceDepth = 4,
  requiredArguments = {
      @Argument(
        name = "logEventUrl",
        type = "String"
      ),
      @Argument(
        name = "downloadUrl",
        type = "String"
      )},
  optionalArguments = {
      @Argument(
        name = "pageId",
        type = "String"
      ),
      @Argument(
        name = "pageClass",
        type = "String"
      ),
      @Argument(
        name = "loggedIn",
        type = "boolean"
      ),
      @Argument(
        name = "allowNoLicense",
        type = "boolean"
      ),
      @Argument(
        name = "bodyClass",
        type = "String"
      ),
      @Argument(
        name = "selectedAppTab",
        type = "String"
      ),
      @Argument(
        name = "role",
        type = "DbRole"
      ),
      @Argument(
        name = "path",
        type = "String"
      ),
      @Argument(
        name = "host",
        type = "String"
      )},
  methods = {
      @Method(
        name = "bodyclass"
      ),
      @Method(
        name = "renderTitleBar"
      ),
      @Method(
        name = "pageclass"
      ),
      @Method(
        name = "title"
      )}
)
public class LogWithContext
  extends com.wellerix.server.web.cmf.LogsBase
{
  
  public LogWithContext(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected LogWithContext(String p_id)
  {
    super(p_id);
  }
  
  public LogWithContext() {
    // The no-argument constructor identifies the template by this fixed path string.
    super("/com/wellerix/server/web/cmf/LogWithContext");
  }
  
  protected DbRole role;
  protected String path;
  protected String host;
  
  // Each optional value has a companion IsNotDefault flag that its setter sets to true even when
  // the value is null, so the implementation can tell an explicit null from a value that was never
  // given.
  public static class ImplData extends com.wellerix.server.web.cmf.LogsBase.ImplData
  {
    private String m_logEventUrl;
    public void setLogEventUrl(String p_logEventUrl) {
      m_logEventUrl = p_logEventUrl;
    }
    public String getLogEventUrl() {
      return m_logEventUrl;
    }
    private String m_downloadUrl;
    public void setDownloadUrl(String p_downloadUrl) {
      m_downloadUrl = p_downloadUrl;
    }
    public String getDownloadUrl() {
      return m_downloadUrl;
    }
    private DbRole m_role;
    public void setRole(DbRole p_role) {
      m_role = p_role;
      m_role__IsNotDefault = true;
    }
    public DbRole getRole() {
      return m_role;
    }
    private boolean m_role__IsNotDefault;
    public boolean getRole__IsNotDefault() {
      return m_role__IsNotDefault;
    }
    private String m_path;
    public void setPath(String p_path) {
      m_path = p_path;
      m_path__IsNotDefault = true;
    }
    public String getPath() {
      return m_path;
    }
    private boolean m_path__IsNotDefault;
    public boolean getPath__IsNotDefault() {
      return m_path__IsNotDefault;
    }
    private String m_host;
    public void setHost(String p_host) {
      m_host = p_host;
      m_host__IsNotDefault = true;
    }
    public String getHost() {
      return m_host;
    }
    private boolean m_host__IsNotDefault;
    public boolean getHost__IsNotDefault() {
      return m_host__IsNotDefault;
    }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.LogsBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    // Returning this subclass is what makes the cast in getImplData valid.
    return new LogWithContext.ImplData();
  }
  
  @Override
  public LogWithContext.ImplData getImplData() {
    return ((LogWithContext.ImplData) (super.getImplData()));
  }
  
  // The setters return this so calls chain, for example new
  // LogWithContext(manager).setRole(role).setHost(host).render(writer, eventUrl, downloadUrl).
  public final LogWithContext setRole(DbRole p_role)
  {
    getImplData().setRole(p_role);
    return this;
  }
  
  public final LogWithContext setPath(String p_path)
  {
    getImplData().setPath(p_path);
    return this;
  }
  
  public final LogWithContext setHost(String p_host)
  {
    getImplData().setHost(p_host);
    return this;
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up a public constructor taking a TemplateManager and this ImplData type, and passes
      // it the current manager and data.
      return p_class.getConstructor(
        new Class [] { TemplateManager.class, LogWithContext.ImplData.class }
        ).newInstance(
          new Object [] { getTemplateManager(), getImplData() }
          );
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions pass through unchanged, while checked reflection failures such as a
      // missing constructor are wrapped in RuntimeException.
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
    return new LogWithContextImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final String logEventUrl, final String downloadUrl)
  {
    // The URLs are captured now but nothing is written until renderTo is called, and render then
    // flushes the writer.
    return new AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        LogWithContext.this.render(jamonWriter, logEventUrl, downloadUrl);
      }
    }
    ;
  }
  public void render(java.io.Writer jamonWriter, String logEventUrl, String downloadUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, logEventUrl, downloadUrl);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, String logEventUrl, String downloadUrl)
    throws java.io.IOException
  {
    LogWithContext.ImplData implData = getImplData();
  
    // The required URLs must be stored before constructImpl, because the implementation is built
    // from this data object.
    implData.setLogEventUrl(logEventUrl);
    implData.setDownloadUrl(downloadUrl);
    LogWithContext.Intf instance
      = (LogWithContext.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after rendering finishes; if renderNoFlush throws, it is skipped.
    reset();
  }
  
  public ParentRenderer makeParentRenderer(final String logEventUrl, final String downloadUrl)
  {
    // renderChild writes without flushing, so the enclosing parent template decides when output is
    // flushed.
    return new ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        LogWithContext.this.renderNoFlush(jamonWriter, logEventUrl, downloadUrl);
      }
    }
    ;
  }
}
