package com.wellerix.cmon;

import java.io.Serializable;
import java.util.Iterator;

/**
 * This represents a list stored in a backend that can be read one page at a time.
 *
 * @param <T> The type the data is returned as.
 */
public interface Paginator<T> {
  /**
   * Power users can get an iterator if they wish.
   */
  public Iterator<T> getIterator(int pageNumber, int pageSize);

  /**
   * Power users can get an iterator if they wish with a PageDescriptor.
   */
  public Iterator<T> getIterator(PageDescriptor pd);

  /**
   * Return a particular Page. Pages can be iterated multiple times. You can iterate the page
   * immediately, or pass the object around.
   */
  public Page<T> getPage(final int pageNumber, final int pageSize)
      throws PageNotFoundException;

  /**
   * Return a particular Page. Pages can be iterated multiple times. You can iterate the page
   * immediately, or pass the object around.
   */
  public Page<T> getPage(final PageDescriptor pageDescriptor)
      throws PageNotFoundException;

  /**
   * Thrown when the requested page number and size point to no page in the backend list.
   */
  static class PageNotFoundException extends Exception {
    private static final long serialVersionUID = 6816771007386185310L;

    public PageNotFoundException(int pageNum, int pageSize) {
      super("Page " + pageNum + " not found (page size: " + pageSize + ")");
    }
  }

  static class PageDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;
    int pageSize;
    int pageNumber;
    static final int DEFAULT_PAGE_SIZE = 20;

    public PageDescriptor() {
      this.pageSize = DEFAULT_PAGE_SIZE;
      this.pageNumber = 0;
    }

    /**
     * Uses the setters, so any rule added to them also applies at construction time.
     */
    public PageDescriptor(int pageNumber, int pageSize) {
      setPageSize(pageSize);
      setPageNumber(pageNumber);
    }

    public int getPageSize() {
      return pageSize;
    }

    public void setPageSize(int pageSize) {
      this.pageSize = pageSize;
    }

    public int getPageNumber() {
      return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
      this.pageNumber = pageNumber;
    }

    /**
     * Zero-based page numbers: page 2 with size 20 starts at 40, and getEndIndex gives 60 as the
     * exclusive end. Large values can overflow int.
     */
    public int getStartIndex() {
      return pageSize * pageNumber;
    }

    public int getEndIndex() {
      return pageSize * (pageNumber + 1);
    }
  }

  /**
   * This represents an object that can be iterated multiple times without storing it in memory.
   */
  static class Page<T> implements Iterable<T> {
    private final int pageNumber;
    private final int maxPageSize;
    private final int pageSize;
    private final Paginator<T> paginator;

    @Override
    public Iterator<T> iterator() {
      // Every iteration goes back to the paginator for a new iterator, so the data is not held in
      // memory and may differ between passes.
      return paginator.getIterator(pageNumber, maxPageSize);
    }

    /**
     * maxPageSize is the size requested from the paginator, and pageSize holds the value the
     * creator passed for this page's own size.
     */
    protected Page(Paginator<T> paginator, int pageNumber, int maxPageSize,
        int pageSize) {
      this.paginator = paginator;
      this.pageNumber = pageNumber;
      this.maxPageSize = maxPageSize;
      this.pageSize = pageSize;
    }

    public int getPageNumber() {
      return pageNumber;
    }

    public int getMaxPageSize() {
      return maxPageSize;
    }

    public int getPageSize() {
      return pageSize;
    }
  }
}
