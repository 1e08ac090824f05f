package com.wellerix.cmf.command.datacollection;

/**
 * This is a checked exception for failures while building or running metrics requests, and it can
 * carry an underlying cause.
 */
public class MetricsRequestException extends Exception {

/**
 * Construct a MetricsRequestException with the message msg.
 *
 * @param msg - String.
 */
public MetricsRequestException(String msg) {
  super(msg);
}

/**
 * Construct a MetricsRequestException with the message msg and a specific
 * Exception e.
 *
 * @param msg - String.
 * @param e - Exception.
 */
public MetricsRequestException(String msg, Exception e) {
  super(msg, e);
}

}
