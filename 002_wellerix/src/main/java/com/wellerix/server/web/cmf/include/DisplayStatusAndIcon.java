/*
 * Proxy side of a template that renders a DisplayStatus. Callers set optional values through the
 * chainable setters, then call renderNoFlush with the status. That stores the status in the shared
 * ImplData, asks the template manager for an implementation built from that data, writes it and
 * resets. ImplData is the one piece of state the proxy and the implementation share. There is no
 * flushing render method here, so callers flush the writer themselves.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DisplayStatus;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;

/**
 * Proxy for a template that renders a display status as an icon and a label; the status is
 * required per call, the icon size, a count and the showIcon, showText and showTitle flags are
 * optional.
 */
@org.jamon.annotations.Template(
  signature="5B0C0B6C7E1C4C3F9A4A2B1D0D5E7F11",
  requiredArguments= {
    @org.jamon.annotations.Argument(name="status", type="DisplayStatus") },
  optionalArguments= {
    @org.jamon.annotations.Argument(name="iconSize", type="String"),
    @org.jamon.annotations.Argument(name="count", type="Integer"),
    @org.jamon.annotations.Argument(name="showIcon", type="boolean"),
    @org.jamon.annotations.Argument(name="showText", type="boolean"),
    @org.jamon.annotations.Argument(name="showTitle", type="boolean") })
public class DisplayStatusAndIcon
  extends org.jamon.AbstractTemplateProxy
{
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * The required status has no __IsNotDefault flag; renderNoFlush sets it on each call, just
     * before the implementation is built.
     */
    public void setStatus(DisplayStatus p_status)
    { m_status = p_status; }
    private DisplayStatus m_status;
    public DisplayStatus getStatus() { return m_status; }

    /**
     * Setting an optional argument also records that it was given explicitly, so the
     * implementation can tell an explicit value from an unset default.
     */
    public void setIconSize(String p_iconSize)
      { m_iconSize = p_iconSize; m_iconSize__IsNotDefault = true; }
    private String m_iconSize;
    public String getIconSize() { return m_iconSize; }
    public boolean getIconSize__IsNotDefault() { return m_iconSize__IsNotDefault; }
    private boolean m_iconSize__IsNotDefault;

    /**
     * Boxed, so a caller may pass null; the flag still turns true, which tells an explicit null
     * apart from never calling the setter.
     */
    public void setCount(Integer p_count)
      { m_count = p_count; m_count__IsNotDefault = true; }
    private Integer m_count;
    public Integer getCount() { return m_count; }
    public boolean getCount__IsNotDefault() { return m_count__IsNotDefault; }
    private boolean m_count__IsNotDefault;

    /**
     * Until its setter runs, a primitive flag reads false, the same as an explicit false; only the
     * __IsNotDefault flag tells the two apart.
     */
    public void setShowIcon(boolean p_showIcon)
      { m_showIcon = p_showIcon; m_showIcon__IsNotDefault = true; }
    private boolean m_showIcon;
    public boolean getShowIcon() { return m_showIcon; }
    public boolean getShowIcon__IsNotDefault() { return m_showIcon__IsNotDefault; }
    private boolean m_showIcon__IsNotDefault;

    public void setShowText(boolean p_showText)
      { m_showText = p_showText; m_showText__IsNotDefault = true; }
    private boolean m_showText;
    public boolean getShowText() { return m_showText; }
    public boolean getShowText__IsNotDefault() { return m_showText__IsNotDefault; }
    private boolean m_showText__IsNotDefault;

    public void setShowTitle(boolean p_showTitle)
      { m_showTitle = p_showTitle; m_showTitle__IsNotDefault = true; }
    private boolean m_showTitle;
    public boolean getShowTitle() { return m_showTitle; }
    public boolean getShowTitle__IsNotDefault() { return m_showTitle__IsNotDefault; }
    private boolean m_showTitle__IsNotDefault;
  }
  public DisplayStatusAndIcon(org.jamon.TemplateManager p_manager) { super(p_manager); }
  protected DisplayStatusAndIcon(String p_path) { super(p_path); }
  public DisplayStatusAndIcon() { super("/com/wellerix/server/web/cmf/include/DisplayStatusAndIcon"); }
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    /**
     * The implementation takes every argument from ImplData, so its render method needs only the
     * writer.
     */
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
  }
  // Overrides the base factory so the stored data is this ImplData, which the cast in getImplData
  // relies on.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  // Narrowing cast that holds as long as makeImplData returns this ImplData type.
  @Override public ImplData getImplData()
  { return (ImplData) super.getImplData(); }

  // Chainable setters for the optional arguments; they must be called before render, since
  // rendering resets the stored arguments.
  public final DisplayStatusAndIcon setIconSize(String p_iconSize)
  {
    getImplData().setIconSize(p_iconSize);
    return this;
  }
  public final DisplayStatusAndIcon setCount(Integer p_count)
  {
    getImplData().setCount(p_count);
    return this;
  }
  public final DisplayStatusAndIcon setShowIcon(boolean p_showIcon)
  {
    getImplData().setShowIcon(p_showIcon);
    return this;
  }
  public final DisplayStatusAndIcon setShowText(boolean p_showText)
  {
    getImplData().setShowText(p_showText);
    return this;
  }
  public final DisplayStatusAndIcon setShowTitle(boolean p_showTitle)
  {
    getImplData().setShowTitle(p_showTitle);
    return this;
  }
  // Reflective path: p_class needs a public constructor taking exactly (TemplateManager,
  // ImplData). Checked reflection failures, such as a missing constructor, come out wrapped in a
  // RuntimeException, while runtime exceptions pass through unchanged.
  public AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return ((org.jamon.AbstractTemplateImpl)(p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() })));
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }
  // Builds DisplayStatusAndIconImpl on this proxy's ImplData object, so the values set before this
  // call are the ones the implementation sees.
  protected AbstractTemplateImpl constructImpl()
  {
    return new DisplayStatusAndIconImpl(getTemplateManager(), getImplData());
  }

  public void renderNoFlush(final Writer jamonWriter, final DisplayStatus status)
    throws IOException
  {
    ImplData implData = getImplData();
    // Must come before constructImpl below, since the implementation is built from this data.
    implData.setStatus(status);
    // The cast requires the object the manager returns to implement Intf; otherwise it throws
    // ClassCastException.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    // Writes without flushing; the caller owns the writer and decides when to flush.
    instance.renderNoFlush(jamonWriter);
    // Clears the arguments after rendering so a reused proxy does not carry optional values into
    // the next render.
    reset();
  }
}
