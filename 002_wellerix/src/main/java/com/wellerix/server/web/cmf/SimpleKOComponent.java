/*
 * Proxy for a Jamon template that writes a div carrying a caller-supplied id, with optional
 * stylesheet and script includes. Callers set jsPath, cssPath and parameters through chained
 * setters, which store them in the proxy's ImplData, and then call render or renderNoFlush with
 * the required id. renderNoFlush adds the id to that same ImplData, has the TemplateManager build
 * the implementation from it, renders through the Intf contract, and then calls reset. Optional
 * values must therefore be set before the render call that uses them.
 */
package com.wellerix.server.web.cmf;

import java.util.Map;

@org.jamon.annotations.Template(
  signature = "E72EC5D9155DF8B025C6E772EEBCD9C8",
  requiredArguments = {@org.jamon.annotations.Argument(name = "id", type = "String")},
  optionalArguments = {@org.jamon.annotations.Argument(name = "jsPath", type = "String"),
                       @org.jamon.annotations.Argument(name = "cssPath", type = "String"),
                       @org.jamon.annotations.Argument(name = "parameters", type = "Map<String,Object>")})
public class SimpleKOComponent
  extends org.jamon.AbstractTemplateProxy
{

  // Holds the arguments for one render. Each optional argument has a paired __IsNotDefault flag
  // that its setter raises, so the implementation can tell an explicit value, even null, from one
  // never set.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_id;
    public void setId(String id) { m_id = id; }
    public String getId() { return m_id; }
    private String m_jsPath;
    /**
     * Calling this, even with null, raises the flag, and the implementation then keeps the given
     * value instead of applying its default.
     */
    public void setJsPath(String jsPath) { m_jsPath = jsPath; m_jsPath__IsNotDefault = true; }
    public String getJsPath() { return m_jsPath; }
    private boolean m_jsPath__IsNotDefault;
    public boolean getJsPath__IsNotDefault() { return m_jsPath__IsNotDefault; }
    private String m_cssPath;
    public void setCssPath(String cssPath) { m_cssPath = cssPath; m_cssPath__IsNotDefault = true; }
    public String getCssPath() { return m_cssPath; }
    private boolean m_cssPath__IsNotDefault;
    public boolean getCssPath__IsNotDefault() { return m_cssPath__IsNotDefault; }
    private Map<String,Object> m_parameters;
    public void setParameters(Map<String,Object> parameters) { m_parameters = parameters; m_parameters__IsNotDefault = true; }
    public Map<String,Object> getParameters() { return m_parameters; }
    private boolean m_parameters__IsNotDefault;
    public boolean getParameters__IsNotDefault() { return m_parameters__IsNotDefault; }
  }
  // Contract the implementation must meet; renderNoFlush below casts the manager's result to it.
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // The base proxy calls this to create its data object; returning this subclass is what lets the
  // cast in getImplData succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  protected String jsPath;
  // Writes into the shared ImplData and returns this proxy, so the setters can be chained before
  // render.
  public final SimpleKOComponent setJsPath(final String p_jsPath)
  {
    getImplData().setJsPath(p_jsPath);
    return this;
  }
  protected String cssPath;
  public final SimpleKOComponent setCssPath(final String p_cssPath)
  {
    getImplData().setCssPath(p_cssPath);
    return this;
  }
  protected Map<String,Object> parameters;
  public final SimpleKOComponent setParameters(final Map<String,Object> p_parameters)
  {
    getImplData().setParameters(p_parameters);
    return this;
  }

  public SimpleKOComponent(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Accepts a template path, for subclasses that stand for a different template.
  protected SimpleKOComponent(String p_path)
  {
    super(p_path);
  }

  public SimpleKOComponent()
  {
    super("/com/wellerix/server/web/cmf/SimpleKOComponent");
  }

  // Builds an implementation of the given class by reflection through its (TemplateManager,
  // ImplData) constructor, passing this proxy's manager and data. Runtime exceptions pass through
  // unchanged; checked reflection failures, such as a missing constructor, are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
      return p_class.getConstructor(
        new Class [] {org.jamon.TemplateManager.class, ImplData.class}).newInstance(
        new Object [] {getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Builds the default implementation directly, without reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SimpleKOComponentImpl(getTemplateManager(), getImplData());
  }

  // Captures the id in a Renderer so output can be produced later; each renderTo call renders with
  // that id and then flushes.
  public org.jamon.Renderer makeRenderer(final String id)
  {
    return new org.jamon.AbstractRenderer()
      {
        @Override
        public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          render(jamonWriter, id);
        }
      };
  }
  // Flushes after rendering; callers that manage flushing themselves use renderNoFlush.
  public void render(final java.io.Writer jamonWriter, final String id)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, id);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final String id)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The id is the only required argument, so it is stored here, just before the implementation's
    // constructor reads it.
    implData.setId(id);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering succeeds; an IOException thrown above skips this call.
    reset();
  }
}
