/*
 * Proxy side of a Jamon template that renders an HTML upload form, which posts to a caller-given
 * URL into a hidden iframe. Callers may set the optional container class and iframe name through
 * chaining setters, then call render or renderNoFlush with the required url and tooltip. All of
 * these values are written into one ImplData object. renderNoFlush then asks the TemplateManager
 * for an implementation built from that ImplData, casts it to Intf, lets it write and calls
 * reset(). Setters therefore have to run before the render call they are meant to affect.
 */
package com.wellerix.server.web.common.include;

import org.jamon.AbstractTemplateProxy;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * This component encapsulates an upload form which submits files to a certain
 * URL asynchronously by using an iframe.
 */
@Template(
    signature = "2806C0951991B633D53421D0CA95622D",
    requiredArguments = {@Argument(name="url", type="String"),
      @Argument(name="tooltip", type="String")},
    optionalArguments = {@Argument(name="containerClass", type="String"),
      @Argument(name="iframeName", type="String")})
public class UploadForm extends AbstractTemplateProxy
{
  protected String containerClass;
  // Stores the value in ImplData and marks it as given, so the default "upload-form" is not
  // applied when the form is rendered. Returns this so calls can be chained before render.
  public final UploadForm setContainerClass(final String p_containerClass)
  {
    getImplData().setContainerClass(p_containerClass);
    return this;
  }
  
  protected String iframeName;
  // Follows the same pattern as setContainerClass. The default it overrides is
  // "hiddenIframeForUpload", and the value is used both as the form target and as the iframe name.
  public final UploadForm setIframeName(final String p_iframeName)
  {
    getImplData().setIframeName(p_iframeName);
    return this;
  }
  
  // Holds every template argument for one render. Required values have plain fields. Each optional
  // value has a paired __IsNotDefault flag that only its setter turns true, which lets the
  // implementation tell an explicit value, even null, from one never given.
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    public void setUrl(final String p_url) { m_url = p_url; };
    public String getUrl() { return m_url; };
    private String m_url;
    
    public void setTooltip(final String p_tooltip) { m_tooltip = p_tooltip; };
    public String getTooltip() { return m_tooltip; };
    private String m_tooltip;
    
    public void setContainerClass(final String p_containerClass)
    {
      m_containerClass = p_containerClass;
      m_containerClass__IsNotDefault = true;
    }
    public String getContainerClass() { return m_containerClass; }
    public boolean getContainerClass__IsNotDefault()
    {
      return m_containerClass__IsNotDefault;
    }
    private String m_containerClass;
    private boolean m_containerClass__IsNotDefault;
    
    public void setIframeName(final String p_iframeName)
    {
      m_iframeName = p_iframeName;
      m_iframeName__IsNotDefault = true;
    }
    public String getIframeName() { return m_iframeName; }
    public boolean getIframeName__IsNotDefault()
    {
      return m_iframeName__IsNotDefault;
    }
    private String m_iframeName;
    private boolean m_iframeName__IsNotDefault;
    
  }

  public UploadForm(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected UploadForm(final String p_path)
  {
    super(p_path);
  }

  public UploadForm()
  {
    super("/com/wellerix/server/web/common/include/UploadForm");
  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // Narrows the base holder to this class's ImplData; the cast holds because makeImplData creates
  // exactly that type.
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  public interface Intf extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException;
  }

  // Builds the implementation reflectively through its public (TemplateManager, ImplData)
  // constructor. RuntimeExceptions pass through unchanged. Checked exceptions are rethrown wrapped
  // in a RuntimeException, and this includes InvocationTargetException, which carries anything the
  // constructor itself throws.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          ImplData.class})
        .newInstance(new Object [] {
          getTemplateManager(),
          getImplData()});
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
    return new UploadFormImpl(getTemplateManager(), getImplData());
  }

  // Captures url and tooltip now but renders only when renderTo is called, taking the full render
  // path including the flush.
  public org.jamon.Renderer makeRenderer(
    final String url, final String tooltip)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
      throws java.io.IOException
      {
        UploadForm.this.render(jamonWriter, url, tooltip);
      }

    };
  }

  public void render(
    final java.io.Writer jamonWriter, final String url, final String tooltip)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, url, tooltip);
    jamonWriter.flush();
  }

  // Required arguments go into the same ImplData as the optional setters before the implementation
  // is built, because the implementation's constructor copies its values out of ImplData.
  public void renderNoFlush(
    final java.io.Writer jamonWriter, final String url, final String tooltip)
    throws java.io.IOException
  {
    final ImplData implData = getImplData();
    implData.setUrl(url);
    implData.setTooltip(tooltip);
    final UploadForm.Intf instance
      = (UploadForm.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
