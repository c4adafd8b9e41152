package app.process;

import com.lanvavo.util.PlatformLight;
import com.lanvavo.util.SupportUtils;
import com.lanvavo.util.TextFileWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Drives the service as a launchd job. Its plist lies in /Library/LaunchDaemons on macOS and in
 * the working folder elsewhere.
 */
public class UnixServiceManager extends ServiceManager {
    private static Path getPlistPath() {
        Path dir = PlatformLight.isMacOSX() ? Paths.get("/Library/LaunchDaemons") : SupportUtils.getWorkingDir();
        return dir.resolve("com.lanvavo.LanvavoBackgroundService.plist");
    }

    @Override
    public boolean isRunning(String serviceName) throws IOException, InterruptedException {
        return execute("ps -A -o command").contains(toExecutableName(serviceName));
    }

    @Override
    public void preStartCleanUp() throws IOException {
        // Unloads a crashed job that launchd still holds, so that load starts it again. The exit
        // code is not read: a job that is not loaded makes unload fail.
        try {
            startProcess("launchctl unload " + getPlistPath()).waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void doStart() throws IOException, InterruptedException {
        finishProcess(startProcess("launchctl load -w " + getPlistPath()));
    }

    /**
     * Sets RunAtLoad to true, adding it when missing, and writes the plist back only then. A
     * missing plist is left alone.
     */
    @Override
    public void enableAutoStart() throws IOException, ParserConfigurationException, TransformerException, SAXException {
        Path plist = getPlistPath();
        if (!Files.exists(plist)) {
            return;
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The plist's DTD is not fetched from the network.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = factory.newDocumentBuilder().parse(plist.toFile());
        Element dict = (Element) doc.getElementsByTagName("dict").item(0);

        Node key = dict.getFirstChild();
        while (key != null && !("key".equals(key.getNodeName()) && "RunAtLoad".equals(key.getTextContent().trim()))) {
            key = key.getNextSibling();
        }
        if (key == null) {
            dict.appendChild(doc.createElement("key")).setTextContent("RunAtLoad");
            dict.appendChild(doc.createElement("true"));
        } else {
            Node value = key.getNextSibling();
            while (value.getNodeType() != Node.ELEMENT_NODE) {
                value = value.getNextSibling();
            }
            if ("true".equals(value.getNodeName())) {
                return;
            }
            dict.replaceChild(doc.createElement("true"), value);
        }

        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        TextFileWriter.write(plist, xml.toString());
    }
}
