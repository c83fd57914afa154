/*
 * Parses the manifest once in the constructor with a DOM parser and keeps the package, the version
 * code and name, the first application element's label and icon, and the ApiKey meta-data value.
 * The getters only return these fields.
 */
package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the tools need of a project's AndroidManifest.xml. A manifest that does not exist gives
 * null for every value.
 */
public class ManifestData {
    public static final String API_KEY_META_DATA = "com.crashlytics.ApiKey";

    private String _packageName;
    private Integer _versionCode;
    private String _versionName;
    private String _applicationLabel;
    private String _applicationIcon;
    private String _apiKey;

    public ManifestData(File manifestFile) throws ManifestIOException {
        // isFile is false both for a missing path and for a directory, and either one leaves every
        // field null.
        if (!manifestFile.isFile()) {
            return;
        }
        Document doc;
        try {
            // The default factory is not namespace aware, so attributes are looked up by literal
            // names such as android:versionCode and match only with the android prefix. Any parse
            // failure becomes a ManifestIOException that carries the cause's text.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifestFile);
        } catch (Exception e) {
            throw new ManifestIOException("Crashlytics could not read the manifest " + manifestFile + ": " + e);
        }
        Element manifest = doc.getDocumentElement();
        _packageName = valueOrNull(manifest, "package");
        String versionCode = valueOrNull(manifest, "android:versionCode");
        // Surrounding whitespace is dropped before parsing, so " 12 " gives 12; a value that is
        // not a number throws NumberFormatException.
        _versionCode = versionCode == null ? null : Integer.valueOf(versionCode.trim());
        _versionName = valueOrNull(manifest, "android:versionName");

        NodeList applications = manifest.getElementsByTagName("application");
        if (applications.getLength() > 0) {
            Element application = (Element) applications.item(0);
            _applicationLabel = valueOrNull(application, "android:label");
            _applicationIcon = valueOrNull(application, "android:icon");
            // getElementsByTagName also finds meta-data nested deeper, such as inside an activity.
            // The loop does not stop at a match, so when several name the ApiKey, the last one in
            // document order wins.
            NodeList metaData = application.getElementsByTagName("meta-data");
            for (int i = 0; i < metaData.getLength(); i++) {
                Element element = (Element) metaData.item(i);
                if (API_KEY_META_DATA.equals(element.getAttribute("android:name"))) {
                    _apiKey = valueOrNull(element, "android:value");
                }
            }
        }
    }

    /**
     * getAttribute returns an empty string for a missing attribute, so hasAttribute is checked
     * first to tell an absent value (null) from an empty one.
     */
    private static String valueOrNull(Element element, String attribute) {
        return element.hasAttribute(attribute) ? element.getAttribute(attribute) : null;
    }

    public String getPackageName() {
        return _packageName;
    }

    public Integer getVersionCodeOrNull() {
        return _versionCode;
    }

    public String getVersionName() {
        return _versionName;
    }

    /**
     * @return the application's android:label as written, e.g. "@string/app_name"
     */
    public String getApplicationLabel() {
        return _applicationLabel;
    }

    /**
     * @return the application's android:icon as written, e.g. "@drawable/ic_launcher"
     */
    public String getApplicationIcon() {
        return _applicationIcon;
    }

    /**
     * @return the value of the com.crashlytics.ApiKey meta-data, or null
     */
    public String getApiKey() {
        return _apiKey;
    }

    /**
     * Thrown when the manifest cannot be read.
     */
    public static class ManifestIOException extends IOException {
        public ManifestIOException(String message) {
            super(message);
        }
    }
}
