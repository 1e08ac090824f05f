/*
 * Proxy for a help-popover template that takes a title, a text fragment and an optional link
 * label. Callers may set the placeholder first, then call render or renderNoFlush. That stores the
 * arguments in ImplData, has the template manager build the implementation, renders it, and resets
 * the proxy.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Fragment;
import org.jamon.annotations.Template;

/**
 * The required title and text are passed per render call, while placeholderText is set beforehand
 * through the fluent setter.
 */
@Template(
    signature = "48E227A0B51D443656484941C5F7B4A9",
    requiredArguments = {
        @Argument(name = "title", type = "String")
    },
    optionalArguments = {
        @Argument(name="placeholderText", type="String")
    },
    fragmentArguments = {
        @Fragment(name = "text")
    }
)
public class ContextHelp
  extends AbstractTemplateProxy
{

  public ContextHelp(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ContextHelp(String path)
  {
    super(path);
  }

  // Binds the proxy to this template's fixed path.
  public ContextHelp()
  {
    super("/com/wellerix/server/web/cmf/ContextHelp");
  }
  public interface Fragment_text
    extends Intf.Fragment_text
  {
  }
  // Holds one render's arguments so the implementation can read them in its constructor.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    public ImplData()
    {
      super();
    }
    private String title;
    public void setTitle(String p_title)
    {
      title = p_title;
    }
    public String getTitle()
    {
      return title;
    }
    private Fragment_text text;
    public void setText(Fragment_text p_text)
    {
      text = p_text;
    }
    public Fragment_text getText()
    {
      return text;
    }
    /**
     * The setter also raises the not-default flag, so a null set on purpose is still kept over the
     * default.
     */
    private String placeholderText;
    public void setPlaceholderText(String p_placeholderText)
    {
      placeholderText = p_placeholderText;
      placeholderText__IsNotDefault = true;
    }
    public String getPlaceholderText()
    {
      return placeholderText;
    }
    /**
     * Stays false until setPlaceholderText is called, which tells the implementation to put in its
     * own label.
     */
    private boolean placeholderText__IsNotDefault;
    public boolean getPlaceholderText__IsNotDefault()
    {
      return placeholderText__IsNotDefault;
    }
  }

  public interface Intf extends AbstractTemplateProxy.Intf
  {
    public interface Fragment_text
    {
      public void renderNoFlush(Writer jamonWriter)
        throws IOException;

      public Renderer makeRenderer();
    }

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  
  // Returns this so the optional argument can be chained before render.
  public final ContextHelp setPlaceholderText(String p_placeholderText)
  {
    getImplData().setPlaceholderText(p_placeholderText);
    return this;
  }
  
  // Looks up a constructor taking (TemplateManager, ImplData) by reflection. Any implementation
  // class passed in must declare exactly that constructor.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class [] { TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unchanged.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures, such as a missing constructor, are wrapped as unchecked.
      throw new RuntimeException(e);
    }
  }
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new ContextHelpImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now and renders only when renderTo is called.
  public Renderer makeRenderer(final String title, final Fragment_text text )
  {
    return new AbstractRenderer() { public void renderTo(Writer jamonWriter) throws IOException { render(jamonWriter , title , text ); } };
  }

  public void render(Writer jamonWriter, final String title, final Fragment_text text)
    throws IOException
  {
    renderNoFlush(jamonWriter, title, text);
    // Flushes only after the whole template is written; renderNoFlush leaves flushing to the
    // caller.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, final String title, final Fragment_text text)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setTitle(title);
    implData.setText(text);
    // The manager builds the implementation from the ImplData filled just above, so the setters
    // must come first.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears this call's arguments so the proxy can be reused.
    reset();
  }
}
