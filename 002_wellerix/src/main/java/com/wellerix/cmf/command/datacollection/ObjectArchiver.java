/*
 * Writes one given object into the archive under a caller-chosen entry name: the constructor only
 * stores both, and archive passes them unchanged to the inherited addToArchive, which handles its
 * encoding.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;

import java.io.File;

/**
 * Put a Java object (presumably a POJO) in the archive.
 */
public class ObjectArchiver extends DataArchiver {
    private String filename;
    private Object obj;

    public ObjectArchiver (File archiveDir,
                           ServiceDataProvider sdp,
                           String filename,
                           Object obj) {
        super(archiveDir, sdp);
        this.filename = filename;
        this.obj = obj;
    }

    @Override
    protected void archive() throws Exception {
        addToArchive(filename, obj);
    }
}
