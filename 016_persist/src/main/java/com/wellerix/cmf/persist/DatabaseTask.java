package com.wellerix.cmf.persist;

/**
 * Work done inside one database transaction. DatabaseExecutor opens the transaction, hands the
 * task its entity manager and commits or rolls back around it.
 */
public interface DatabaseTask<T> {

  T run(CmfEntityManager em) throws Exception;
}
