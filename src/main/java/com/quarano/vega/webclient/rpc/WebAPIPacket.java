/*
 * Models one web api message: six string fields for addressing, a values map of Gson elements for
 * the payload, and a list of extensions. Setters return this for chaining, except setValues.
 * equals, hashCode and toString use only the six string fields. errorPacket and resultPacket build
 * replies that copy id, element and namespace; WebAPIMediaChannel sends resultPacket to
 * acknowledge a finished upload.
 */
package com.quarano.vega.webclient.rpc;

import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WebAPIPacket implements Serializable {
    public static final String TYPE_RESULT = "result";
    public static final String TYPE_SET = "set";
    public static final String TYPE_GET = "get";
    public static final String TYPE_ERROR = "error";

    protected String id;
    protected String type;
    protected String from;
    protected String to;
    protected String namespace;
    protected String element;
    /**
     * Payload keyed by name; WebAPIMediaChannel reads event and file_id from here.
     */
    protected Map<String, JsonElement> values = new HashMap<>();
    protected List<WebAPIExtension> extensions = new ArrayList<>();

    public WebAPIPacket() {
    }

    @Override
    public String toString() {
        return "WebAPIPacket{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", namespace='" + namespace + '\'' +
                ", element='" + element + '\'' +
                '}';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebAPIPacket that = (WebAPIPacket) o;
        // Values and extensions are ignored, so two packets with the same six strings but
        // different payloads are equal, consistent with hashCode.
        return Objects.equals(id, that.id) &&
                Objects.equals(type, that.type) &&
                Objects.equals(from, that.from) &&
                Objects.equals(to, that.to) &&
                Objects.equals(namespace, that.namespace) &&
                Objects.equals(element, that.element);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, from, to, namespace, element);
    }

    public String getId() {
        return id;
    }

    public WebAPIPacket setId(String id) {
        this.id = id;
        return this;
    }

    public String getType() {
        return type;
    }

    public WebAPIPacket setType(String type) {
        this.type = type;
        return this;
    }

    public String getNamespace() {
        return namespace;
    }

    public WebAPIPacket setNamespace(String namespace) {
        this.namespace = namespace;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public WebAPIPacket setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getTo() {
        return to;
    }

    public WebAPIPacket setTo(String to) {
        this.to = to;
        return this;
    }

    public String getElement() {
        return element;
    }

    public WebAPIPacket setElement(String element) {
        this.element = element;
        return this;
    }

    /**
     * Returns the map itself, so a caller's changes alter this packet.
     */
    public Map<String, JsonElement> getValues() {
        return values;
    }

    public void setValues(Map<String, JsonElement> values) {
        this.values = values;
    }

    public List<WebAPIExtension> getExtensions() {
        return extensions;
    }

    public WebAPIPacket setExtensions(List<WebAPIExtension> extensions) {
        this.extensions = extensions;
        return this;
    }

    public WebAPIExtension getExtensionByElement(String element) {
        return getExtension(element, null);
    }

    public WebAPIExtension getExtensionByNamespace(String namespace) {
        return getExtension(null, namespace);
    }

    /**
     * Returns the first extension whose element and namespace both match, with a null argument
     * matching anything; both null gives null, not the first entry. Example: with [(a, ns1), (b,
     * ns1)], getExtension(null, "ns1") gives (a, ns1) and getExtension("b", "ns2") gives null.
     */
    public WebAPIExtension getExtension(String element, String namespace) {
        if (this.extensions == null) {
            return null;
        }
        if (element == null && namespace == null) {
            return null;
        }
        for (WebAPIExtension e : extensions) {
            if (element == null || element.equals(e.getElement())) {
                if (namespace == null || namespace.equals(e.getNamespace())) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Builds an error reply with the same id, element and namespace, carrying one extension whose
     * element is error.
     */
    public WebAPIPacket errorPacket(Exception e) {
        WebAPIPacket responsePacket = new WebAPIPacket();
        responsePacket.setElement(getElement());
        responsePacket.setNamespace(getNamespace());
        responsePacket.setType(WebAPIPacket.TYPE_ERROR);
        responsePacket.setId(getId());

        WebAPIExtension ext = new WebAPIExtension();
        ext.setElement("error");
        responsePacket.getExtensions().add(ext);

        return responsePacket;
    }
    /**
     * Same copy as errorPacket but with type result and no values or extensions, so it serves as
     * an empty acknowledgement.
     */
    public WebAPIPacket resultPacket() {
        WebAPIPacket responsePacket = new WebAPIPacket();
        responsePacket.setElement(getElement());
        responsePacket.setNamespace(getNamespace());
        responsePacket.setType(WebAPIPacket.TYPE_RESULT);
        responsePacket.setId(getId());
        return responsePacket;
    }

}
