/*
 * Declares the Jamon proxy for a link template whose annotation lists the methods renderLink,
 * renderIcon and renderDropdown; showDropdown is the only optional argument of renderLink. The
 * class is abstract and adds no render entry point of its own. Instead, ParentRenderer gives
 * subclasses a render path: render calls renderNoFlush and then flushes, renderNoFlush hands off
 * to renderChild, and makeRenderer wraps render for deferred output.
 */
package com.wellerix.server.web.common.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Fragment;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Renders a link, optionally with an icon and a dropdown of menu items.
 */
@Template(
  signature="16641E4377F3F072614EBF98F7B441F9",
  methods={
    @Method(
      name="renderLink",
      requiredArguments={
        @Argument(name="url", type="String"),
        @Argument(name="dataEventCategory", type="String"),
        @Argument(name="dataEvent", type="String"),
        @Argument(name="iconClass", type="String"),
        @Argument(name="title", type="String"),
        @Argument(name="makeLink", type="boolean"),
        @Argument(name="showIcon", type="boolean"),
        @Argument(name="menuItems", type="List<MenuItem>")},
      optionalArguments={
        @Argument(name="showDropdown", type="boolean")},
      fragmentArguments={
        @Fragment(name="content")}),
    @Method(
      name="renderIcon",
      requiredArguments={@Argument(name="iconClass", type="String")}),
    @Method(
      name="renderDropdown",
      requiredArguments={@Argument(name="menuItems", type="List<MenuItem>")})})

public abstract class LinkWithMenu
  extends AbstractTemplateProxy
{


  // Builds the proxy around a caller-supplied TemplateManager, which later resolves the
  // implementation class.
  public LinkWithMenu(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Builds the proxy from a template path string; subclasses pass their own path here.
  protected LinkWithMenu(String p_path)
  {
    super(p_path);
  }

  // Adds no fields, so every argument value lives in the inherited AbstractTemplateProxy.ImplData.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {

  }

  // Subclasses supply the body through renderChild. Because this is an inner class, each instance
  // is tied to one LinkWithMenu proxy.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }

    /**
     * Flushes the writer only after the child has written all of its output.
     */
    public void render(final Writer jamonWriter)
      throws IOException
    {
      renderNoFlush(jamonWriter);
      jamonWriter.flush();
    }

    /**
     * Leaves flushing to the caller, so it can be nested inside a larger render that flushes once
     * at the end.
     */
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException
    {
      renderChild(jamonWriter);
    }

    /**
     * The Renderer returned goes through render, so output written through it is flushed.
     */
    public Renderer makeRenderer()
    {
      return new AbstractRenderer() {
        @Override
        public void renderTo(final Writer jamonWriter)
          throws IOException
        {
          ParentRenderer.this.render(jamonWriter);
        }
      };
    }

    /**
     * The only abstract step; whatever the subclass writes here is all that ParentRenderer
     * produces.
     */
    protected abstract void renderChild(final Writer jamonWriter)
      throws IOException;
  }

  public interface Intf
    extends AbstractTemplateProxy.Intf
  {

  }

}
