// Stand-in for the availability framework's HTTP header pair.
package com.syrerio.xtela.availability.module;

public class HttpHeader implements Cloneable {

    private String name;
    private String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Object clone() {
        return new HttpHeader(name, value);
    }

    public String toString() {
        return name + ": " + value;
    }
}
