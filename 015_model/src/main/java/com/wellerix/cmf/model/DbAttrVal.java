/*
 * Exposes an attribute name and its string value, read-only.
 */
package com.wellerix.cmf.model;

public interface DbAttrVal {
    String getAttr();

    String getValue();
}
