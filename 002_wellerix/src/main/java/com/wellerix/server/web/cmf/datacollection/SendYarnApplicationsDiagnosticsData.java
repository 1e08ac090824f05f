/*
 * Holds a Jamon template proxy for a modal dialog about sending diagnostic data for YARN
 * applications, driven by five inputs: a phone-home flag, application ids, a ticket number,
 * comments and the service. render, makeRenderer and makeParentRenderer all reach renderNoFlush.
 * That method stores the inputs in the proxy's one ImplData, has the TemplateManager construct the
 * implementation, lets it write to the Writer and then calls reset().
 */
package com.wellerix.server.web.cmf.datacollection;

import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Lists the five required arguments in the same order as the render method parameters. The
 * optional dialog arguments and named methods shown here are not taken by any method in this
 * class.
 */
@org.jamon.annotations.Template(
  signature = "3A1291007D94771066430190B6D8E572",
  inheritanceDepth = 1,
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "phoneHome", type = "boolean"),
        @org.jamon.annotations.Argument(name = "applicationIds", type = "List<String>"),
        @org.jamon.annotations.Argument(name = "ticketNumber", type = "String"),
        @org.jamon.annotations.Argument(name = "comments", type = "String"),
        @org.jamon.annotations.Argument(name = "service", type = "DbService") },
  optionalArguments = {
        @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"),
        @org.jamon.annotations.Argument(name = "backdrop", type = "String"),
        @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
        @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
        @org.jamon.annotations.Argument(name = "templateId", type = "String"),
        @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"),
        @org.jamon.annotations.Argument(name = "dialogClass", type = "String"),
        @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "id", type = "String"),
        @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"),
        @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
        @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean") },
  methods = {
        @org.jamon.annotations.Method(name = "cancelButton"),
        @org.jamon.annotations.Method(name = "footer"),
        @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = {
            @org.jamon.annotations.Argument(name = "label", type = "String"),
            @org.jamon.annotations.Argument(name = "clazz", type = "String") }),
        @org.jamon.annotations.Method(name = "closeButton", optionalArguments = {
            @org.jamon.annotations.Argument(name = "clazz", type = "String") }),
        @org.jamon.annotations.Method(name = "subtitle"),
        @org.jamon.annotations.Method(name = "end"),
        @org.jamon.annotations.Method(name = "title") })
public class SendYarnApplicationsDiagnosticsData
  extends com.wellerix.server.web.common.ModalDialogBase
{
  // The manager kept here is the one renderNoFlush later asks to build the implementation.
  public SendYarnApplicationsDiagnosticsData(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected SendYarnApplicationsDiagnosticsData(String p_path)
  {
    super(p_path);
  }
  
  // Identifies the template by its path, which the manager uses to find the implementation.
  public SendYarnApplicationsDiagnosticsData()
  {
    super("/com/wellerix/server/web/cmf/datacollection/SendYarnApplicationsDiagnosticsData");
  }
  
  // Argument holder read by the implementation during rendering; setters keep the references they
  // are given, including the applicationIds list.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
{
    
    public void setPhoneHome(boolean p_phoneHome)
    {
      m_phoneHome = p_phoneHome;
    }
    private boolean m_phoneHome;
    public boolean getPhoneHome()
    {
      return m_phoneHome;
    }
    
    public void setApplicationIds(List<String> p_applicationIds)
    {
      m_applicationIds = p_applicationIds;
    }
    private List<String> m_applicationIds;
    public List<String> getApplicationIds()
    {
      return m_applicationIds;
    }
    
    public void setTicketNumber(String p_ticketNumber)
    {
      m_ticketNumber = p_ticketNumber;
    }
    private String m_ticketNumber;
    public String getTicketNumber()
    {
      return m_ticketNumber;
    }
    
    public void setComments(String p_comments)
    {
      m_comments = p_comments;
    }
    private String m_comments;
    public String getComments()
    {
      return m_comments;
    }
    
    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }
    
  }
  public static interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf

  {
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
 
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
  
  // Creates the implementation reflectively through a (TemplateManager, ImplData) constructor.
  // Runtime exceptions pass through unchanged, and checked reflection exceptions, including a
  // constructor failure wrapped by reflection, become RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
    } catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  // Builds SendYarnApplicationsDiagnosticsDataImpl directly with the same manager and ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SendYarnApplicationsDiagnosticsDataImpl(getTemplateManager(), getImplData());
  }
  
  // Defers rendering until renderTo, which calls render and therefore flushes.
  public org.jamon.Renderer makeRenderer(final boolean phoneHome, final List<String> applicationIds, final String ticketNumber, final String comments, final DbService service)
  {
    return new org.jamon.AbstractRenderer() {
      
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        SendYarnApplicationsDiagnosticsData.this.render(jamonWriter, phoneHome, applicationIds, ticketNumber, comments, service);
      }
      
    };
  }
  
  public void render(final Writer jamonWriter, final boolean phoneHome, final List<String> applicationIds, final String ticketNumber, final String comments, final DbService service)
    throws IOException
  {
    renderNoFlush(jamonWriter, phoneHome, applicationIds, ticketNumber, comments, service);
    jamonWriter.flush();
  }
  
  // All five setters must run before constructImpl, because the implementation takes its inputs
  // from ImplData and not from parameters. The writer is not flushed here.
  public void renderNoFlush(final Writer jamonWriter, final boolean phoneHome, final List<String> applicationIds, final String ticketNumber, final String comments, final DbService service)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setPhoneHome(phoneHome);
    implData.setApplicationIds(applicationIds);
    implData.setTicketNumber(ticketNumber);
    implData.setComments(comments);
    implData.setService(service);
    // The cast requires the manager's chosen class to implement this proxy's Intf.
    SendYarnApplicationsDiagnosticsData.Intf instance = (SendYarnApplicationsDiagnosticsData.Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if rendering throws, since the exception leaves the method first.
    reset();
  }
  
  // Child renderer for an enclosing template; it renders without flushing and leaves flushing to
  // the parent.
  public ParentRenderer makeParentRenderer(final boolean phoneHome, final List<String> applicationIds, final String ticketNumber, final String comments, final DbService service)
  {
    return new ParentRenderer()
    {
      
      @Override
      protected void renderChild(final Writer jamonWriter) throws IOException
      {
        SendYarnApplicationsDiagnosticsData.this.renderNoFlush(jamonWriter, phoneHome, applicationIds, ticketNumber, comments, service);
      }
    };
  }
  
}
