/*
 * Holds one extension-to-package-type pairing bound from the XML attributes fileExtension and
 * salesforcePackageType, with the extension stored dot-prefixed.
 */
package com.zalbeno.ciutils;

import javax.xml.bind.annotation.XmlAttribute;

public class ExtensionTypeMap {
    private String fileExtension;
    private String salesforcePackageType;

    public String getExtension() {
        return fileExtension;
    }

    @XmlAttribute(name = "fileExtension")
    public void setExtension(String extension) {
        // Prefixes a missing dot, so "cls" and ".cls" both store ".cls"; a null argument throws
        // NullPointerException here.
        if (!extension.startsWith(".")) {
            extension = "." + extension;
        }
        this.fileExtension = extension;
    }

    public String getSalesforcePackageType() {
        return salesforcePackageType;
    }

    @XmlAttribute(name = "salesforcePackageType")
    public void setSalesforcePackageType(String packageType) {
        this.salesforcePackageType = packageType;
    }

}
