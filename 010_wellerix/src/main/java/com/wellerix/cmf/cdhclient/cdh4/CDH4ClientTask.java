package com.wellerix.cmf.cdhclient.cdh4;

/**
 * A task that talks to a CDH4-generation service. It is handed to a CdhExecutor, which runs it
 * on a thread of the client class loader, so the classes the task uses resolve against the client
 * libraries of that loader.
 */
public abstract class CDH4ClientTask implements Runnable {
}
