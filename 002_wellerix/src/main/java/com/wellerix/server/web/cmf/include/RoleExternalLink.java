/*
 * Proxy for a template that renders an external link for a role, taking a required role and key
 * plus an optional url and suffix. Optional values are set with the chaining setters before
 * rendering and are marked as explicitly set, so the impl keeps them instead of applying its
 * defaults. Each render call stores role and key, has the TemplateManager build a
 * RoleExternalLinkImpl from the shared ImplData, writes through it and calls reset().
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;

@org.jamon.annotations.Template(
  signature="7C351F218B509D81988FA0429394B652",
  requiredArguments={
    @org.jamon.annotations.Argument(name = "role", type = "DbRole"),
    @org.jamon.annotations.Argument(name = "key", type = "String")},
  optionalArguments={
    @org.jamon.annotations.Argument(name = "url", type = "String"),
    @org.jamon.annotations.Argument(name = "suffix", type = "String")}
)
public class RoleExternalLink
  extends org.jamon.AbstractTemplateProxy
{

  // Carries all four arguments to the impl, and url and suffix each pair with an __IsNotDefault
  // flag.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private DbRole m_role;
    public void setRole(final DbRole p_role)
    {
      m_role = p_role;
    }
    public DbRole getRole()
    {
      return m_role;
    }
    
    private String m_key;
    public void setKey(final String p_key)
    {
      m_key = p_key;
    }
    public String getKey()
    {
      return m_key;
    }
    
    private String m_url;
    public void setUrl(final String p_url)
    {
      m_url = p_url;
      // The flag is raised whatever the value, so it records that the caller chose it.
      m_url__IsNotDefault = true;
    }
    public String getUrl()
    {
      return m_url;
    }
    private boolean m_url__IsNotDefault;
    public boolean getUrl__IsNotDefault()
    {
      return m_url__IsNotDefault;
    }
    
    private String m_suffix;
    public void setSuffix(final String p_suffix)
    {
      m_suffix = p_suffix;
      // A suffix set to null therefore stays null instead of becoming the empty-string default.
      m_suffix__IsNotDefault = true;
    }
    public String getSuffix()
    {
      return m_suffix;
    }
    private boolean m_suffix__IsNotDefault;
    public boolean getSuffix__IsNotDefault()
    {
      return m_suffix__IsNotDefault;
    }
  }

  public RoleExternalLink(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected RoleExternalLink(final String p_path)
  {
    super(p_path);
  }

  public RoleExternalLink()
  {
    super("/com/wellerix/server/web/cmf/include/RoleExternalLink");
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    ;
  }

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

  // Returns this so calls chain, for example new
  // RoleExternalLink(manager).setUrl(u).setSuffix(s).render(w, role, key).
  public final RoleExternalLink setUrl(final String p_url)
  {
    getImplData().setUrl(p_url);
    return this;
  }
  public final RoleExternalLink setSuffix(final String p_suffix)
  {
    getImplData().setSuffix(p_suffix);
    return this;
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    // Reflective impl construction rethrows unchecked exceptions unchanged and wraps checked ones
    // in RuntimeException.
    try {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleExternalLinkImpl(getTemplateManager(), getImplData());
  }

  // The anonymous renderer holds role and key and defers to render, which flushes, when renderTo
  // runs.
  public org.jamon.Renderer makeRenderer(DbRole role, String key)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleExternalLink.this.render(jamonWriter, role, key);

      }

    };
  }
  public void render(final java.io.Writer jamonWriter, DbRole role, String key)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, role, key);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, DbRole role, String key)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setKey(key);
    // Role and key must be in ImplData before this point, since the impl copies every argument in
    // its constructor.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
