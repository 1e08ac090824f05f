/*
 * Jamon template proxy for an abstract wizard page that extends the WizardBase template and adds
 * two optional arguments, loggedIn and selectedAppTab, plus named helper methods that child
 * templates can call. A subclass template supplies its body through ParentRenderer, which pushes
 * argument values into the enclosing proxy and wraps itself in a WizardBase.ParentRenderer, so the
 * WizardBase layout renders first and calls back into the subclass's renderChild. ImplData and
 * Intf add no members of their own.
 */
package com.wellerix.server.web.cmf.wizard;

import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Argument names and types are held here as strings and must match what the implementation
 * accepts; for example, renderWizardButtons2 lists startIndex as optional, and WizardBase2Impl
 * defaults it to 0.
 */
@Template(
  signature = "23E229FD3BCB9B10FCF93BCAA100BD2A",
  optionalArguments =
{
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "selectedAppTab", type = "String")
},
  methods =
{
    @Method(name = "renderPagination2", requiredArguments =
    {
        @Argument(name = "startIndex", type = "int")
    }),
    @Method(name = "renderWizardButtons2", optionalArguments =
    {
        @Argument(name = "startIndex", type = "int")
    }),
    @Method(name = "wizardHelpBoilerplate"),
    @Method(name = "renderProgress"),
    @Method(name = "renderBackButton"),
    @Method(name = "title"),
    @Method(name = "renderPagination", requiredArguments =
    {
        @Argument(name = "pageCount", type = "int")
    }),
    @Method(name = "renderSpinner"),
    @Method(name = "renderFakePagination2", requiredArguments =
    {
        @Argument(name = "currentIndex", type = "int"),
        @Argument(name = "totalPageCount", type = "int")
    }),
    @Method(name = "renderWizardButtons", requiredArguments =
    {
        @Argument(name = "pageCount", type = "int")
    }),
    @Method(name = "bodyclass"),
    @Method(name = "renderReview")
},
  inheritanceDepth = 3
)
public abstract class WizardBase2
  extends com.wellerix.server.web.cmf.WizardBase
{
  // A subclass template extends this to set arguments on the outer proxy and provide its own body
  // through renderChild.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }
    public final WizardBase2.ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      // Writes through to the outer proxy, so the value is in place when the parent layout
      // renders; returning this lets setters be chained.
      WizardBase2.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final WizardBase2.ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      WizardBase2.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    public WizardBase.ParentRenderer makeParentRenderer()
    {
      // Each call builds a new anonymous adapter whose renderChild forwards to this renderer, so
      // output passes WizardBase layout to this level to the subclass body.
      return new WizardBase.ParentRenderer()
      {
        @Override
        protected void renderChild(Writer jamonWriter)
          throws IOException
        {
          WizardBase2.ParentRenderer.this.renderChild(jamonWriter);
        }
      };
    }
    protected abstract void renderChild(Writer jamonWriter)
      throws IOException;
  }

  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
  }
  
  protected WizardBase2(String p_path)
  {
    super(p_path);
  }
  public WizardBase2(TemplateManager p_manager)
  {
    super(p_manager);
  }

  @Override
  public WizardBase2.ImplData getImplData()
  {
    // The cast holds only while the proxy's ImplData is a WizardBase2.ImplData.
    return (WizardBase2.ImplData) super.getImplData();
  }
  public static interface Intf
    extends WizardBase.Intf
  {
  }
}
