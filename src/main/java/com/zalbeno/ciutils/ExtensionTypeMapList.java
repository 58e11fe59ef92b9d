/*
 * Root XML element whose repeated map children bind into a list of extension pairings.
 */
package com.zalbeno.ciutils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "extensionTypeMapList")
public class ExtensionTypeMapList {
    public List<ExtensionTypeMap> getValues() {
        return values;
    }

    @XmlElement(name = "map")
    public void setValues(List<ExtensionTypeMap> list) {
        this.values = list;
    }

    /**
     * Starts empty, so getValues returns an empty list rather than null until setValues replaces
     * it.
     */
    private List<ExtensionTypeMap> values = new ArrayList<ExtensionTypeMap>();

}
