/*
 * Proxy for a template with three required arguments: an error flag, a message and the uploaded
 * file's original name. renderNoFlush stores the arguments in the ImplData, has the template
 * manager build the implementation from that data, lets it write the output and then resets;
 * render adds a flush. The ImplData is the only state the proxy and the implementation share.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(signature = "E66904F632275BAC7C94AC052A3851DC", requiredArguments = {@org.jamon.annotations.Argument(name = "error", type = "boolean"), @org.jamon.annotations.Argument(name = "message", type = "String"), @org.jamon.annotations.Argument(name = "originalFileName", type = "String")})
public class UploadFormResult
  extends org.jamon.AbstractTemplateProxy
{
  public UploadFormResult(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  protected UploadFormResult(String p_path)
  {
    super(p_path);
  }

  public UploadFormResult()
  {
    super("/com/wellerix/server/web/common/include/UploadFormResult");
  }

  // A plain argument holder. Until a render call sets them, error is false and the two strings are
  // null.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setError(boolean p_error)
    {
      m_error = p_error;
    }
    private boolean m_error;
    public boolean getError()
    {
      return m_error;
    }
    public void setMessage(String p_message)
    {
      m_message = p_message;
    }
    private String m_message;
    public String getMessage()
    {
      return m_message;
    }
    public void setOriginalFileName(String p_originalFileName)
    {
      m_originalFileName = p_originalFileName;
    }
    private String m_originalFileName;
    public String getOriginalFileName()
    {
      return m_originalFileName;
    }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new UploadFormResult.ImplData();
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes", "unused" })
  public UploadFormResult.ImplData getImplData()
  {
    return (UploadFormResult.ImplData) super.getImplData();
  }

  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, UploadFormResult.ImplData.class }) .newInstance(new Object [] { getTemplateManager(), getImplData()  });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new UploadFormResultImpl(getTemplateManager(), getImplData());
  }

  @SuppressWarnings({ "rawtypes", "unchecked", "unused" })
  public org.jamon.Renderer makeRenderer(final boolean error, final String message, final String originalFileName)
  {
    return new org.jamon.AbstractRenderer()
      {
        @Override
        public void renderTo(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          UploadFormResult.this.render(jamonWriter, error, message, originalFileName);
        }
      };
  }

  public void render(final java.io.Writer jamonWriter, final boolean error, final String message, final String originalFileName)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, error, message, originalFileName);
    jamonWriter.flush();
  }

  @SuppressWarnings({ "rawtypes", "unchecked", "unused" })
  public void renderNoFlush(final java.io.Writer jamonWriter, final boolean error, final String message, final String originalFileName)
    throws java.io.IOException
  {
    // The arguments must be stored before constructImpl, because the implementation's constructor
    // copies them from this data.
    UploadFormResult.ImplData implData = getImplData();
    implData.setError(error);
    implData.setMessage(message);
    implData.setOriginalFileName(originalFileName);
    UploadFormResult.Intf instance = (UploadFormResult.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset follows output so the arguments of this call do not carry over to the next use of the
    // proxy.
    reset();
  }

}
