/*
 * A Jamon template proxy for a modal dialog built on ModalDialogBase, taking a DbService and a
 * Kerberos flag as required arguments along with the base modal's optional arguments. Callers pass
 * both values to render, renderNoFlush, makeRenderer or makeParentRenderer, and all of these end
 * in renderNoFlush. That method stores the values in the proxy's ImplData, asks the
 * TemplateManager for an implementation that copies them out, renders it and then calls reset.
 * Because the arguments sit in this one shared ImplData between being set and reset, interleaved
 * renders on the same instance would overwrite each other's values.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs.encryption;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.ModalDialogBase;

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
 * The annotation lists the required and optional arguments and the template methods that the Jamon
 * runtime matches against the implementation class. The two required arguments are the ones that
 * appear in every render signature below; the implementation fills in defaults for the optional
 * ones.
 */
@Template(
  signature = "8D97D7C3F4AEFC28827C5C6D5C2D6F6E",
  inheritanceDepth = 1,
  requiredArguments = {
    @Argument(
      name = "dependentKMS",
      type = "DbService"
    ),
    @Argument(
      name = "isKerberosEnabled",
      type = "boolean"
    )
  },
  optionalArguments = {
    @Argument(
      name = "primaryActionOnEnterKey",
      type = "boolean"
    ),
    @Argument(
      name = "backdrop",
      type = "String"
    ),
    @Argument(
      name = "bodyClass",
      type = "String"
    ),
    @Argument(
      name = "defaultVisible",
      type = "boolean"
    ),
    @Argument(
      name = "templateId",
      type = "String"
    ),
    @Argument(
      name = "focusFooterButton",
      type = "boolean"
    ),
    @Argument(
      name = "topLevelModal",
      type = "boolean"
    ),
    @Argument(
      name = "dialogClass",
      type = "String"
    ),
    @Argument(
      name = "showCloseButton",
      type = "boolean"
    ),
    @Argument(
      name = "id",
      type = "String"
    ),
    @Argument(
      name = "showModalObservable",
      type = "String"
    ),
    @Argument(
      name = "destroyOnClose",
      type = "boolean"
    ),
    @Argument(
      name = "addTabIndex",
      type = "boolean"
    )
  },
  methods = {
    @Method(
      name = "initUser",
      requiredArguments = {
        @Argument(
          name = "user",
          type = "String"
        )
      }
    ),
    @Method(
      name = "cancelButton",
      requiredArguments = {
        
      }
    ),
    @Method(
      name = "footer",
      requiredArguments = {
        
      }
    ),
    @Method(
      name = "dismissButton",
      requiredArguments = {
        @Argument(
          name = "label",
          type = "String"
        ),
        @Argument(
          name = "clazz",
          type = "String"
        )
      }
    ),
    @Method(
      name = "closeButton",
      optionalArguments = {
        @Argument(
          name = "clazz",
          type = "String"
        )
      }
    ),
    @Method(
      name = "subtitle",
      requiredArguments = {
        
      }
    ),
    @Method(
      name = "end",
      requiredArguments = {
        
      }
    ),
    @Method(
      name = "title",
      requiredArguments = {
        
      }
    )
  })
public class TutorialDialog
  extends ModalDialogBase
{
  
  // 
  // Template constructors
  // 
  
  /** Construct a new TutorialDialog.  If the template has a custom
    * renderer, it will be used. */
  public TutorialDialog(TemplateManager manager)
  {
    super(manager);
  }
  
  /** Construct a new TutorialDialog.  This constructor
    * substitutes in the given renderer for the default.  It is used to
    * implement partial reuse. */
  protected TutorialDialog(String p_rendererName)
  {
    super(p_rendererName);
  }
  
  public TutorialDialog()
  {
    // The string is the template's path, which matches this class's package and name.
    super("/com/wellerix/server/web/cmf/wizard/service/hdfs/encryption/TutorialDialog");
  }
  
  // 
  // Arguments class
  // 
  
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
    // 
    // dependentKMS
    // 
    private DbService m_dependentKMS;
    /**
     * Holds the service passed to render; the implementation reads it once in its constructor and
     * shows the KMS configuration link only when it is non-null.
     */
    public void setDependentKMS(DbService p_dependentKMS)
    {
      m_dependentKMS = p_dependentKMS;
    }
    public DbService getDependentKMS()
    {
      return m_dependentKMS;
    }
    
    // 
    // isKerberosEnabled
    // 
    private boolean m_isKerberosEnabled;
    /**
     * Decides whether the implementation writes kinit or su login lines before each command block.
     */
    public void setIsKerberosEnabled(boolean p_isKerberosEnabled)
    {
      m_isKerberosEnabled = p_isKerberosEnabled;
    }
    public boolean getIsKerberosEnabled()
    {
      return m_isKerberosEnabled;
    }
    
  }
  // TutorialDialogImpl implements this interface, and renderNoFlush casts the manager's result to
  // it.
  public interface Intf
    extends ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
    
  }
  // Creating this subclass here is what makes the downcast in getImplData hold.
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
  // a manager can substitute another implementation class. Runtime exceptions are rethrown
  // unchanged, while checked reflection exceptions are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    // Default construction, which uses TutorialDialogImpl directly with the same manager and
    // argument container.
    return new TutorialDialogImpl(getTemplateManager(), getImplData());
  }
  
  // 
  // Main render methods
  // 
  
  public Renderer makeRenderer(final DbService dependentKMS, final boolean isKerberosEnabled)
  {
    // The returned renderer captures both arguments and writes nothing until renderTo is called;
    // it then renders and flushes.
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        TutorialDialog.this.render(jamonWriter, dependentKMS, isKerberosEnabled);
      }
    };
  }
  
  public void render(final Writer jamonWriter, DbService dependentKMS, boolean isKerberosEnabled)
    throws IOException
  {
    renderNoFlush(jamonWriter, dependentKMS, isKerberosEnabled);
    // The flush is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  
  // Both arguments must be set before constructImpl, because the implementation copies them into
  // final fields in its constructor. The reset at the end clears the container for the next
  // render.
  public void renderNoFlush(final Writer jamonWriter, DbService dependentKMS, boolean isKerberosEnabled)
    throws IOException
  {
    // 
    // Make arguments container
    // 
    ImplData implData = getImplData();
    implData.setDependentKMS(dependentKMS);
    implData.setIsKerberosEnabled(isKerberosEnabled);
    
    // 
    // Construct the implementation
    // 
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    
    // 
    // Render
    // 
    instance.renderNoFlush(jamonWriter);
    // 
    // Cleanup
    // 
    reset();
  }
  
  // 
  // makeParentRenderer
  // 
  
  public ModalDialogBase.ParentRenderer makeParentRenderer(final DbService dependentKMS, final boolean isKerberosEnabled)
  {
    // Used when this dialog is the child of a parent template. The parent calls renderChild, which
    // renders without flushing, so the parent decides when output is flushed.
    return new ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        TutorialDialog.this.renderNoFlush(jamonWriter, dependentKMS, isKerberosEnabled);
      }
    };
  }
  
}
