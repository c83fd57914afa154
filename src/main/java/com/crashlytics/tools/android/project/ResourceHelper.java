package com.crashlytics.tools.android.project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the Android string resource file that holds the build ID.
 */
public class ResourceHelper {

    /**
     * The resources element is the document's first node, as XmlBuildIdManager expects.
     */
    private static final String EMPTY_RESOURCE_FILE =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><resources></resources>\n";

    public static InputStream createEmptyResourceFileStream() {
        return new ByteArrayInputStream(EMPTY_RESOURCE_FILE.getBytes());
    }

    /**
     * Writes the whole stream to the file, replacing its content, and closes the stream.
     */
    public static void writeInputStreamToFile(InputStream in, File file) throws IOException {
        FileUtils.copyInputStreamToFile(in, file);
    }

    /**
     * @return the string element named BuildIdManager.BUILD_ID_NAME, or null
     */
    public static Element getBuildIdElement(Document doc) {
        return getStringElement(doc, BuildIdManager.BUILD_ID_NAME);
    }

    /**
     * @return the first string element of that name, or null
     */
    static Element getStringElement(Document doc, String name) {
        NodeList strings = doc.getElementsByTagName(BuildIdManager.XML_STRING_TAG);
        for (int i = 0; i < strings.getLength(); i++) {
            Element element = (Element) strings.item(i);
            if (name.equals(element.getAttribute(BuildIdManager.XML_NAME_ATTRIBUTE))) {
                return element;
            }
        }
        return null;
    }
}
