/*
 * Proxy for the service-link template. Callers pass a DbService and an event category, may set
 * three flags through chained setters, then call render or renderNoFlush. Each render copies the
 * arguments into the shared ImplData, has the template manager build a ServiceLinkImpl around that
 * data, writes the output and resets the proxy. Each optional flag carries a "not default" marker,
 * so the implementation can tell an explicit false from an unset flag and fill in its own
 * defaults. makeRenderer and makeParentRenderer run the same render path later, once a writer is
 * supplied.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.include.LinkWithMenu;

/**
 * A link to a service, with an optional dropdown menu.
 */
@org.jamon.annotations.Template(
  requiredArguments = {@org.jamon.annotations.Argument(name = "service", type = "DbService"), @org.jamon.annotations.Argument(name = "dataEventCategory", type = "String")},
  optionalArguments = {@org.jamon.annotations.Argument(name = "showInternalName", type = "boolean"), @org.jamon.annotations.Argument(name = "showIcon", type = "boolean"), @org.jamon.annotations.Argument(name = "makeLink", type = "boolean")},
  methods = {@org.jamon.annotations.Method(name = "renderLink", requiredArguments = {@org.jamon.annotations.Argument(name = "url", type = "String"), @org.jamon.annotations.Argument(name = "dataEventCategory", type = "String"), @org.jamon.annotations.Argument(name = "dataEvent", type = "String"), @org.jamon.annotations.Argument(name = "iconClass", type = "String"), @org.jamon.annotations.Argument(name = "title", type = "String"), @org.jamon.annotations.Argument(name = "makeLink", type = "boolean"), @org.jamon.annotations.Argument(name = "showIcon", type = "boolean"), @org.jamon.annotations.Argument(name = "menuItems", type = "List<MenuItem>")}, optionalArguments = {@org.jamon.annotations.Argument(name = "showDropdown", type = "boolean")}, fragmentArguments = {@org.jamon.annotations.Fragment(name = "content")}), @org.jamon.annotations.Method(name = "renderIcon", requiredArguments = {@org.jamon.annotations.Argument(name = "iconClass", type = "String")}), @org.jamon.annotations.Method(name = "renderDropdown", requiredArguments = {@org.jamon.annotations.Argument(name = "menuItems", type = "List<MenuItem>")})},
  inheritanceDepth = 1,
  signature = "051751D758F41B07FFC907BA3DA88181"
)
public class ServiceLink
  extends com.wellerix.server.web.common.include.LinkWithMenu
{

  // Argument holder shared by this proxy and the implementation. It extends the LinkWithMenu data,
  // so the parent template's arguments travel in the same object.
  public static class ImplData
    extends com.wellerix.server.web.common.include.LinkWithMenu.ImplData
  {

    private com.wellerix.cmf.model.DbService m_service;
    public void setService(com.wellerix.cmf.model.DbService p_service)
    {
      m_service = p_service;
    }
    public com.wellerix.cmf.model.DbService getService()
    {
      return m_service;
    }

    private String m_dataEventCategory;
    public void setDataEventCategory(String p_dataEventCategory)
    {
      m_dataEventCategory = p_dataEventCategory;
    }
    public String getDataEventCategory()
    {
      return m_dataEventCategory;
    }

    private boolean m_showInternalName;
    /**
     * Set to true by setShowInternalName even when the value passed is false. ServiceLinkImpl
     * applies its default of false only while this marker is still false.
     */
    private boolean m_showInternalName__IsNotDefault;
    public void setShowInternalName(boolean p_showInternalName)
    {
      m_showInternalName = p_showInternalName;
      m_showInternalName__IsNotDefault = true;
    }
    public boolean getShowInternalName()
    {
      return m_showInternalName;
    }
    public boolean getShowInternalName__IsNotDefault()
    {
      return m_showInternalName__IsNotDefault;
    }

    private boolean m_showIcon;
    /**
     * Marks an explicit call to setShowIcon. Without it an explicit false could not be told apart
     * from an unset field, which ServiceLinkImpl replaces with true; makeLink uses the same scheme
     * below.
     */
    private boolean m_showIcon__IsNotDefault;
    public void setShowIcon(boolean p_showIcon)
    {
      m_showIcon = p_showIcon;
      m_showIcon__IsNotDefault = true;
    }
    public boolean getShowIcon()
    {
      return m_showIcon;
    }
    public boolean getShowIcon__IsNotDefault()
    {
      return m_showIcon__IsNotDefault;
    }

    private boolean m_makeLink;
    private boolean m_makeLink__IsNotDefault;
    public void setMakeLink(boolean p_makeLink)
    {
      m_makeLink = p_makeLink;
      m_makeLink__IsNotDefault = true;
    }
    public boolean getMakeLink()
    {
      return m_makeLink;
    }
    public boolean getMakeLink__IsNotDefault()
    {
      return m_makeLink__IsNotDefault;
    }

  }

  public interface Intf
    extends com.wellerix.server.web.common.include.LinkWithMenu.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Called by the base proxy to create its argument object. Returning this subclass is what lets
  // the cast in getImplData hold.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ServiceLink.ImplData();
  }

  @Override
  public ServiceLink.ImplData getImplData()
  {
    return (ServiceLink.ImplData) super.getImplData();
  }

  // Stores the flag in the argument object and returns this so calls can be chained before
  // rendering, e.g. new ServiceLink(manager).setShowIcon(false).render(writer, service, "nav").
  public final ServiceLink setShowInternalName(boolean p_showInternalName)
  {
    getImplData().setShowInternalName(p_showInternalName);
    return this;
  }

  public final ServiceLink setShowIcon(boolean p_showIcon)
  {
    getImplData().setShowIcon(p_showIcon);
    return this;
  }

  public final ServiceLink setMakeLink(boolean p_makeLink)
  {
    getImplData().setMakeLink(p_makeLink);
    return this;
  }

  // Builds an implementation class chosen at run time by looking up its public (TemplateManager,
  // ImplData) constructor, so any replacement class must declare exactly that signature. Runtime
  // exceptions pass through unchanged; checked reflection failures are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ServiceLink.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceLinkImpl(getTemplateManager(), getImplData());
  }

  public ServiceLink(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ServiceLink(String p_path)
  {
    super(p_path);
  }

  public ServiceLink()
  {
    super("/com/wellerix/server/web/cmf/include/ServiceLink");
  }

  // Captures the two required arguments and defers rendering. Every renderTo call goes through
  // render, so the writer is flushed afterwards.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service, final String dataEventCategory)
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, dataEventCategory);
      }

    };
  }

  // Flushes only after the whole link has been written; renderNoFlush leaves flushing to the
  // caller.
  public void render(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, String dataEventCategory)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, dataEventCategory);
    jamonWriter.flush();
  }

  // The required arguments must be written into the shared argument object before the
  // implementation is built, because ServiceLinkImpl copies them in its constructor. reset() then
  // gives the proxy fresh data for the next call, but it is not reached if rendering throws.
  public void renderNoFlush(final java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, String dataEventCategory)
    throws java.io.IOException
  {
    ServiceLink.ImplData locals = (ServiceLink.ImplData)getImplData();
    locals.setService(service);
    locals.setDataEventCategory(dataEventCategory);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets a parent template render this link as its child: renderChild re-enters renderNoFlush on
  // this proxy with the captured service and category.
  public LinkWithMenu.ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbService service, final String dataEventCategory)
  {
    return new LinkWithMenu.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        ServiceLink.this.renderNoFlush(jamonWriter, service, dataEventCategory);
      }
    };
  }


}
