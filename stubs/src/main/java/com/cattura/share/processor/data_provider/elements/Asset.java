package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.io.File;

// Stand-in for the host's asset element: a file, its mime type and a name.
public final class Asset implements Element {
    private final String mimeType;
    private final String name;
    private String path;

    public Asset(String mimeType, File file) { this(mimeType, file, file.getName()); }

    public Asset(String mimeType, File file, String name) {
        this.mimeType = mimeType;
        this.name = name;
        path = file.getPath();
    }

    public File getFile() { return new File(path); }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
}
