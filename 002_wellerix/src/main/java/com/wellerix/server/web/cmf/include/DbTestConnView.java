/*
 * Acts as a Jamon template proxy that renders a view from three inputs: a map from ConfigLocator
 * to DbTestConnInfo, an embedded-database flag and a multimap from ConfigLocator to DbType. Every
 * render call goes through renderNoFlush, which copies the arguments into the proxy's ImplData,
 * has the TemplateManager build an implementation and writes to the Writer. ImplData is the state
 * shared between proxy and implementation, so it must be filled before the implementation is
 * constructed. render adds a flush, and makeRenderer defers the whole sequence until renderTo is
 * called.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.web.cmf.DbTestConnInfo;
import com.google.common.collect.Multimap;

import java.util.Map;

@org.jamon.annotations.Template(
    signature="64DF9B0C2ACACC7F736EA87F28A31F9F",
    requiredArguments={
@org.jamon.annotations.Argument(name="configLocator2DbTestConnInfo", type="Map<ConfigLocator,DbTestConnInfo>"),
@org.jamon.annotations.Argument(name="useEmbeddedDb", type="boolean"),
@org.jamon.annotations.Argument(name="configLocator2DbTypes", type="Multimap<ConfigLocator,DbType>")})
public class DbTestConnView
  extends org.jamon.AbstractTemplateProxy
{
  public DbTestConnView(org.jamon.TemplateManager p_manager)
  { super(p_manager); }
  protected DbTestConnView(String p_path)
  { super(p_path); }
  public DbTestConnView()
  { super("/com/wellerix/server/web/cmf/include/DbTestConnView"); }
  // Holds one render call's arguments so the implementation can read them; each setter just stores
  // its value and accepts null.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {
    private Map<ConfigLocator, DbTestConnInfo> m_configLocator2DbTestConnInfo;
    public void setConfigLocator2DbTestConnInfo(Map<ConfigLocator, DbTestConnInfo> p_configLocator2DbTestConnInfo) { m_configLocator2DbTestConnInfo = p_configLocator2DbTestConnInfo; }
    public Map<ConfigLocator, DbTestConnInfo> getConfigLocator2DbTestConnInfo() { return m_configLocator2DbTestConnInfo; }
    /**
     * A primitive, so it stays false until setUseEmbeddedDb is called.
     */
    private boolean m_useEmbeddedDb;
    public void setUseEmbeddedDb(boolean p_useEmbeddedDb) { m_useEmbeddedDb = p_useEmbeddedDb; }
    public boolean getUseEmbeddedDb() { return m_useEmbeddedDb; }
    private Multimap<ConfigLocator, DbType> m_configLocator2DbTypes;
    public void setConfigLocator2DbTypes(Multimap<ConfigLocator, DbType> p_configLocator2DbTypes) { m_configLocator2DbTypes = p_configLocator2DbTypes; }
    public Multimap<ConfigLocator, DbType> getConfigLocator2DbTypes() { return m_configLocator2DbTypes; }
  }
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Lets the inherited proxy machinery create the right ImplData subtype, which the cast in
  // getImplData relies on.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.include.DbTestConnView.ImplData();
  }

  @Override
  public com.wellerix.server.web.cmf.include.DbTestConnView.ImplData getImplData()
  {
    return (com.wellerix.server.web.cmf.include.DbTestConnView.ImplData) super.getImplData();
  }

  // Any class passed here must have a public constructor taking (TemplateManager, ImplData).
  // Runtime exceptions pass through unchanged, and checked reflection failures are wrapped in a
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.include.DbTestConnView.ImplData.class }).newInstance(new Object[] { getTemplateManager(),  getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  // Builds DbTestConnViewImpl directly, sharing this proxy's ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new DbTestConnViewImpl(getTemplateManager(), getImplData());
  }
  // Captures the three arguments, and nothing is rendered until renderTo runs render with them.
  public org.jamon.Renderer makeRenderer(final Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo, final boolean useEmbeddedDb, final Multimap<ConfigLocator, DbType> configLocator2DbTypes)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, configLocator2DbTestConnInfo,useEmbeddedDb,configLocator2DbTypes);
      }

    };
  }

  public void render(final java.io.Writer jamonWriter, final Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo, final boolean useEmbeddedDb, final Multimap<ConfigLocator, DbType> configLocator2DbTypes)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, configLocator2DbTestConnInfo,useEmbeddedDb,configLocator2DbTypes);
    // Only render flushes, so callers that batch output should use renderNoFlush.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo, final boolean useEmbeddedDb, final Multimap<ConfigLocator, DbType> configLocator2DbTypes)
    throws java.io.IOException
  {
    com.wellerix.server.web.cmf.include.DbTestConnView.ImplData implData = getImplData();
    // These setters must run before constructImpl, since the implementation receives this ImplData
    // when it is built.
    implData.setConfigLocator2DbTestConnInfo(configLocator2DbTestConnInfo);
    implData.setUseEmbeddedDb(useEmbeddedDb);
    implData.setConfigLocator2DbTypes(configLocator2DbTypes);
    // The cast assumes whatever implementation the manager returns also implements Intf.
    com.wellerix.server.web.cmf.include.DbTestConnView.Intf instance = (com.wellerix.server.web.cmf.include.DbTestConnView.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a successful render, because an IOException from the implementation skips
    // this call.
    reset();
  }
}
