package com.wellerix.server.web.cmf;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Presents a future of the asynchronous HTTP client as a Guava future, so that it can be
 * transformed and combined with Guava's Futures. All calls go to the client's future.
 */
public class ListenableFutureAdapter<V> implements ListenableFuture<V> {
  private final com.ning.http.client.ListenableFuture<V> delegate;

  public ListenableFutureAdapter(com.ning.http.client.ListenableFuture<V> delegate) {
    this.delegate = delegate;
  }

  @Override
  public void addListener(Runnable listener, Executor executor) {
    delegate.addListener(listener, executor);
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return delegate.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return delegate.isCancelled();
  }

  @Override
  public boolean isDone() {
    return delegate.isDone();
  }

  @Override
  public V get() throws InterruptedException, ExecutionException {
    return delegate.get();
  }

  @Override
  public V get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    return delegate.get(timeout, unit);
  }
}
