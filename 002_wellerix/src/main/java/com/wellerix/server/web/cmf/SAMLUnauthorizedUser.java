/*
 * Proxy through which callers render the SAML unauthorized-user page with Jamon. It holds the
 * page's arguments in an ImplData object and asks the TemplateManager to build the matching
 * SAMLUnauthorizedUserImpl, then hands the writing to that impl. It adds no arguments of its own;
 * the optional ones listed in the annotation come from SimpleBase. Every render goes through
 * renderNoFlush, which builds a fresh impl and then resets the proxy, and render also flushes the
 * writer afterwards.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Metadata read by Jamon: the optional arguments and overridable methods inherited along the
 * SimpleBase chain, two template levels deep.
 */
@org.jamon.annotations.Template(signature="58A0302A85348C18CA0DFC623D519528", optionalArguments={@org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String")}, methods = {@org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title")}, inheritanceDepth=2)
public class SAMLUnauthorizedUser
  extends com.wellerix.server.web.common.SimpleBase
{
  public SAMLUnauthorizedUser(org.jamon.TemplateManager p_manager)
  { super(p_manager); }


  protected SAMLUnauthorizedUser(String p_path)
  { super(p_path); }


  public SAMLUnauthorizedUser()
  { super("/com/wellerix/server/web/cmf/SAMLUnauthorizedUser"); }


  public static class ImplData
    extends com.wellerix.server.web.common.SimpleBase.ImplData
  {

  }
  public interface Intf
    extends com.wellerix.server.web.common.SimpleBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  // Creates this class's own ImplData, which is what lets the downcast in getImplData succeed.
  @SuppressWarnings("unchecked")
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  { return new ImplData(); }

  @SuppressWarnings("unchecked")
  public ImplData getImplData()
  { return (ImplData) super.getImplData(); }



  // Builds an impl of the given class reflectively through its (TemplateManager, ImplData)
  // constructor. Runtime exceptions raised before that constructor runs pass through unchanged.
  // Checked reflection failures are wrapped in RuntimeException, and so is anything the
  // constructor itself throws, because reflection first wraps it in InvocationTargetException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  protected org.jamon.AbstractTemplateImpl constructImpl()
  { return new SAMLUnauthorizedUserImpl(getTemplateManager(), getImplData()); }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      { SAMLUnauthorizedUser.this.render(jamonWriter); }
    };
  }

  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // A new impl is built for every render from the arguments set so far.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only after a successful render; it clears the arguments so they do not carry over
    // into the next use of this proxy.
    reset();
  }

  public com.wellerix.server.web.common.SimpleBase.ParentRenderer makeParentRenderer()
  {
    // Lets the SimpleBase layout render this page's content as its child by calling renderNoFlush,
    // so the writer is not flushed in the middle of the layout.
    return new com.wellerix.server.web.common.SimpleBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      { SAMLUnauthorizedUser.this.renderNoFlush(jamonWriter); }
    };
  }

}
