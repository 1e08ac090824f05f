package com.wellerix.cmon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class SimplePaginator<T> implements Paginator<T> {

  final List<T> itemList;
  /**
   * Index of the first entry of itemList within the full list of entries.
   */
  final int offset;

  class SimpleIterator implements Iterator<T> {

    final int startIdx;
    final int endIdx;
    int nextIdx;

    /**
     * Page 0 should be the first pageSize elements of the full list, page 1
     * should be the next pageSize elements, etc...
     */
    protected SimpleIterator(int pageNumber, int pageSize) {
      // Absolute indices of the page in the full list; page 2 of size 10 covers 20 up to but not
      // including 30.
      this.startIdx = pageNumber * pageSize;
      this.endIdx = (pageNumber + 1) * pageSize;
      // nextIdx indexes into itemList, which starts at absolute index offset; with offset 15, page
      // 2 of size 10 begins at local index 5. A page before offset gives a negative index, which
      // hasIndex does not reject.
      nextIdx = startIdx - offset;
    }

    // Check to see that the index we request is within the valid range.
    protected boolean hasIndex(int idx) {
      // If the itemList is shorter than the end then the index
      // won't be in the page.
      if (itemList.size() <= idx) {
        return false;
      } else if (idx + offset >= endIdx) {
        return false;
      } else {
        return true;
      }
    }

    public boolean hasNext() {
      return hasIndex(nextIdx);
    }

    public T next() {
      if (!hasIndex(nextIdx)) {
        throw new NoSuchElementException();
      }

      return itemList.get(nextIdx++);
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  protected int computePageSize(int pageNum, int pageSize) {
    // make sure indices don't go out of bounds
    PageDescriptor p = new PageDescriptor(pageNum, pageSize);
    // Clamping both ends to the list size keeps the count non-negative; with 25 items, page 2 of
    // size 10 gives 25 - 20 = 5. Offset is subtracted so the absolute page indices are compared
    // against the local list size.
    int start = Math.min(p.getStartIndex() - offset, itemList.size());
    int end = Math.min(p.getEndIndex() - offset, itemList.size());
    return end - start;
  }

  @Override
  public Iterator<T> getIterator(int pageNumber, int pageSize) {
    return new SimpleIterator(pageNumber, pageSize);
  }

  @Override
  public Iterator<T> getIterator(PageDescriptor pagination) {
    return new SimpleIterator(pagination.pageNumber, pagination.pageSize);
  }

  @Override
  public Page<T> getPage(int pageNumber, int pageSize) throws PageNotFoundException {
    int startIdx = pageNumber * pageSize;
    // We're off the tail if the startIdx is out of range. If the
    // user wants everything from 10 to end but they want the 0th
    // page of size 10 & only 5 entries exist; It makes sense that
    // a PageNotFoundException is thrown.
    if (startIdx >= itemList.size() + offset || startIdx < offset) {
      throw new PageNotFoundException(pageNumber, pageSize);
    } else {
      return new Page<T>(this, pageNumber, pageSize, computePageSize(pageNumber,
        pageSize));
    }
  }
  
  @Override
  public Page<T> getPage(PageDescriptor p) throws PageNotFoundException {
    return getPage(p.getPageNumber(), p.getPageSize());
  }
  
  public SimplePaginator(Collection<T> items, int offset) {
    // The items are copied, so later changes to the passed collection do not affect pages.
    itemList = new ArrayList<T>(items);
    this.offset = offset;
  }

}
