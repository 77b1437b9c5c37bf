package com.quarano.vega.webclient.rpc;

import java.io.Serializable;

/**
 * Extension element of a web api packet, named by element and namespace (an error reply carries
 * one with element "error").
 */
public class WebAPIExtension implements Serializable {
    private String element;
    private String namespace;

    public String getElement() {
        return element;
    }

    public void setElement(String element) {
        this.element = element;
    }

    public String getNamespace() {
        return namespace;
    }
}
