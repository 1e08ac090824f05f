/*
 * Renders an audit history page inside the ServicesBase layout from a list of AuditInfo entries. A
 * caller passes the list to render, renderNoFlush or one of the renderer factories. renderNoFlush
 * stores the list in ImplData, has the template manager build an AuditHistoryImpl that reads it
 * back, lets that implementation write the body, and then resets the proxy. ImplData is the only
 * state shared between this proxy and the implementation, so the list must be set before the
 * implementation is constructed.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.audits.AuditInfo;

import java.io.IOException;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
  signature="FA894B965FD4463D61B0436FE712A5F6",
  inheritanceDepth=3,
  requiredArguments={
    @Argument(name="audits", type="List<AuditInfo>")
  },
  optionalArguments={
    @Argument(name="loggedIn", type="boolean"),
    @Argument(name="selectedAppTab", type="String")
  },
  methods={
    @Method(name="title"),
    @Method(name="bodyclass")
  }
)
public class AuditHistory
  extends ServicesBase
{

  public AuditHistory(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AuditHistory(String p_path)
  {
    super(p_path);
  }

  public AuditHistory()
  {
    super("/com/wellerix/server/web/cmf/AuditHistory");
  }

  
  // Adds only the audits argument; the loggedIn and selectedAppTab optional arguments live in the
  // inherited ServicesBase.ImplData.
  public static class ImplData
    extends ServicesBase.ImplData
  {
    private List<AuditInfo> m_audits;
    
    public void setAudits(List<AuditInfo> audits)
    {
      m_audits = audits;
    }
    public List<AuditInfo> getAudits()
    {
      return m_audits;
    }
    
  }
  
  
  
  public interface Intf
    extends ServicesBase.Intf
  {
    
    public abstract void renderNoFlush(java.io.Writer jamonWriter)
      throws IOException;
    
  }
  
  @SuppressWarnings("all")
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor, so
  // a class without exactly that constructor fails here. Runtime exceptions pass through
  // unchanged, while checked reflection failures are wrapped in a RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new AuditHistoryImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final List<AuditInfo> audits)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(java.io.Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, audits);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final List<AuditInfo> audits)
    throws IOException
  {
    renderNoFlush(jamonWriter, audits);
    // Only render flushes. renderNoFlush leaves flushing to the caller, which lets its output be
    // nested inside a larger page.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final List<AuditInfo> audits)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setAudits(audits);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // The proxy is reset after each render, so every call has to pass the audits again.
    reset();
  }
  
  // Lets the parent layout drive rendering. When the parent asks for its child content, the audits
  // captured here are rendered without a flush.
  public ServicesBase.ParentRenderer makeParentRenderer(final List<AuditInfo> audits)
  {
    return new ParentRenderer() {
      protected void renderChild(java.io.Writer jamonWriter)
        throws IOException
      {
        AuditHistory.this.renderNoFlush(jamonWriter, audits);
      }
    };
  }
  
}
