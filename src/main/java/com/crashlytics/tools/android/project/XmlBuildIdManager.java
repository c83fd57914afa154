/*
 * Keeps a build ID inside an Android string-resource XML file. updateBuildId creates the file from
 * an empty template when it is missing, parses it with the shared DocumentBuilder, then finds or
 * appends the build-ID string element. It writes a fresh random UUID into that element and
 * rewrites the whole file. getBuildId parses the same file and returns the stored UUID, or null
 * when the file or element is absent, and removeBuildId deletes the file. The file and the parser
 * are fixed at construction, and every parse reuses the same DocumentBuilder.
 */
package com.crashlytics.tools.android.project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Responsible for managing the build ID XML file.
 */
public class XmlBuildIdManager implements BuildIdManager {

  private final File         _resourceFile;
  private final DocumentBuilder  _docBuilder;

  /**
   * Builds a manager whose parser does not load external general entities, external parameter
   * entities or external DTDs. If the factory does not support one of these features, the
   * ParserConfigurationException is rethrown wrapped in a RuntimeException.
   */
  public static XmlBuildIdManager createManager(File resourceFile) {
    DocumentBuilder docBuilder;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs from the parsed resource files
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      docBuilder = factory.newDocumentBuilder();
    } catch(ParserConfigurationException ex) {
      throw new RuntimeException(ex);
    }
    return new XmlBuildIdManager(resourceFile, docBuilder);
  }

  /**
   * Uses the builder exactly as given, without the entity settings that createManager applies.
   */
  public XmlBuildIdManager(File resourceFile, DocumentBuilder docBuilder) {
    _resourceFile = resourceFile;
    _docBuilder   = docBuilder;
  }

  @Override
  public boolean fileExists() {
    // A directory at this path counts as missing.
    return _resourceFile.exists() && _resourceFile.isFile();
  }

  private void createEmptyResourceFile() throws IOException {
    File parentDir = _resourceFile.getParentFile();
    // Fails when the parent path exists but is not a directory. Otherwise only the immediate
    // parent is created with mkdir, so a missing grandparent makes mkdir return false and raises
    // the second IOException.
    if (parentDir.exists() && !parentDir.isDirectory()) {
      throw new IOException("Could not create resource file, path is not a directory: " + parentDir);
    } else if (!parentDir.exists() && !parentDir.mkdir()) {
      throw new IOException("Could not create resource directory: " + parentDir);
    }

    // The template stream becomes the file's whole content, and updateBuildId then parses it like
    // any existing file.
    ResourceHelper.writeInputStreamToFile(ResourceHelper.createEmptyResourceFileStream(), _resourceFile);
  }

  @Override
  public void removeBuildId() {
    // The boolean result of delete is ignored, so a missing or undeletable file reports no error.
    _resourceFile.delete();
  }

  @Override
  public UUID updateBuildId() throws IOException {
    if (!fileExists()) {
      createEmptyResourceFile();
    }

    // Each call draws a new random UUID, so an update always replaces any ID stored earlier.
    UUID   toReturn = UUID.randomUUID();

    try {
      // Reads the file and writes the serialized result back over the same file. Any failure while
      // parsing, serializing or writing, IOException included, is rethrown as a RuntimeException
      // that names the file.
      InputStream is = updateBuildId(new FileInputStream(_resourceFile), toReturn.toString());
      ResourceHelper.writeInputStreamToFile(is, _resourceFile);
    } catch(Exception e) {
      throw new RuntimeException("Crashlytics could not create: "+_resourceFile, e);
    }

    return toReturn;
  }

  private InputStream updateBuildId(InputStream source, String newId)
      throws SAXException, IOException{
    Document doc = _docBuilder.parse(source);

    // Find or create the element that stores the build ID
    Element buildIdElement = ResourceHelper.getBuildIdElement(doc);
    // A new element gets the build-ID name and translatable=false so it matches the form that
    // getBuildIdElement looks for.
    if (buildIdElement == null) {
      buildIdElement = doc.createElement("string");
      buildIdElement.setAttribute("name", "com.crashlytics.android.build_id");
      buildIdElement.setAttribute("translatable", "false");

      // The document element is the resources root, even when a comment precedes it.
      Node resources = doc.getDocumentElement();
      // The new element is appended as the last child of the root.
      resources.appendChild(buildIdElement);
    }

    // Update the value in the <string> tag in any case
    buildIdElement.setTextContent(newId);

    try{
      // An identity transform serializes the whole edited DOM, indented, into a string. Its bytes
      // are returned as a new stream for the caller to write out.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      StreamResult result = new StreamResult(new StringWriter());
      DOMSource newSource = new DOMSource(doc);
      transformer.transform(newSource, result);

      return new ByteArrayInputStream(result.getWriter().toString().getBytes());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public UUID getBuildId() throws IOException {
    UUID result = null;
    // Only existence is checked here, not isFile, and a missing file yields null rather than an
    // error.
    if (_resourceFile.exists()) {
      try {
        Document doc              = _docBuilder.parse(_resourceFile);
        Element  buildIdElement = ResourceHelper.getBuildIdElement(doc);
        if (buildIdElement != null) {
          // The element text is parsed with UUID.fromString. A SAX parse failure is rethrown as
          // IOException.
          result = UUID.fromString(buildIdElement.getTextContent());
        }
      } catch(SAXException e) {
        throw new IOException(e);
      }
    }

    return result;
  }

  @Override
  public File getResourceFile() {
    return _resourceFile;
  }
}
