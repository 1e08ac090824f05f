/*
 * Abstract layer between SimpleBase and user settings pages that adds no arguments of its own. It
 * exposes ParentRenderer, through which a child template sets the inherited loggedIn and
 * selectedAppTab arguments on this instance. The child also supplies its own content by
 * implementing renderChild.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBase;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Renders the base for user settings pages.
 */

@Template(
    signature="0EA59E98AF37A6C26E09BB803E76C31B",
    inheritanceDepth=2,
    optionalArguments={
      @Argument(name="loggedIn", type="boolean"),
      @Argument(name="selectedAppTab", type="String")},
    methods={
      @Method(name="title"),
      @Method(name="bodyclass")})
public abstract class UserSettingsBase extends SimpleBase
{

  public UserSettingsBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected UserSettingsBase(String p_path)
  {
    super(p_path);
  }

  public static class ImplData
    extends SimpleBase.ImplData
  {
  }
  public interface Intf
    extends SimpleBase.Intf
  {

  }

  // The cast holds only when the ImplData built for the concrete template extends
  // UserSettingsBase.ImplData.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }



  public abstract class ParentRenderer
    
  {
    protected ParentRenderer()
    {
    }

    protected abstract void renderChild(java.io.Writer jamonWriter)
      throws java.io.IOException;
    /**
     * These setters forward to the enclosing template instance and return the renderer, so calls
     * can be chained.
     */
    public final UserSettingsBase.ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      UserSettingsBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final UserSettingsBase.ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      UserSettingsBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }

    /**
     * Adapts this renderer to SimpleBase's ParentRenderer, forwarding renderChild to this
     * renderer's own implementation.
     */
    public SimpleBase.ParentRenderer makeParentRenderer()
    {
      return new SimpleBase.ParentRenderer()
      {
        @Override
        protected void renderChild(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ParentRenderer.this.renderChild(jamonWriter);
        }
      };
    }
  }
}
