package com.wellerix.server.cmf;

import com.wellerix.cmf.persist.VetoesCommit;

/**
 * This exception is thrown when an exception occurs that invalidates
 * the in-progress transaction. This is usually useful for wrapping
 * checked exceptions, i.e. to bypass a layer that can't deal with them.
 *
 */
public class TransactionInvalidException extends RuntimeException implements VetoesCommit {
   /**
    * Unchecked and a VetoesCommit, so the surrounding transaction is not committed when this
    * propagates.
    */
   public TransactionInvalidException(String message) {
     super(message);
   }

   public TransactionInvalidException(String message, Throwable t) {
     super(message, t);
   }

}
