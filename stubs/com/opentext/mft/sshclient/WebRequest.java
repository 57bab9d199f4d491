/*
 * Stand-in for a web request of the MFT client to the MFT server. send() computes the answer of
 * the operation on this machine as an XML document, which getKeyValue queries with XPath.
 */
package com.opentext.mft.sshclient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebRequest {

    private final Manager manager;

    private final String operation;

    private final Map<String, String> parameters = new HashMap<String, String>();

    private Document answer;

    WebRequest(Manager manager, String operation) {
        this.manager = manager;
        this.operation = operation;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void addLongParameter(String name, long value) {
        parameters.put(name, String.valueOf(value));
    }

    public void send() {
        try {
            answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
        switch (operation) {
            case "LoginWithAuthenticationToken":
                boolean valid = StringUtils.isNotBlank(parameters.get("UserName"))
                        && StringUtils.isNotBlank(parameters.get("AuthenticationToken"));
                manager.loggedIn |= valid;
                append(answer, operation, valid ? "1" : "0");
                break;
            case "getOtdsAuthenticationToken":
                append(answer, "OtdsAuthenticationToken", manager.loggedIn ? UUID.randomUUID().toString() : "");
                break;
            case "CreateTransactionInfo":
                // Each FILEi gets a new staged name without '/'.
                Element fileList = append(append(answer, "Transaction", null), "FileList", null);
                for (int i = 0; parameters.containsKey("FILE" + i); i++) {
                    String originalFile = parameters.get("FILE" + i);
                    Element file = append(fileList, "File", null);
                    append(file, "OriginalFile", originalFile);
                    append(file, "CurrentFile", UUID.randomUUID() + "-" + new File(originalFile).getName());
                }
                break;
            case "Logout":
                manager.loggedIn = false;
                append(answer, operation, "1");
                break;
            default:
                throw new UnsupportedOperationException("Unknown operation " + operation);
        }
    }

    /** @return the text that the XPath selects in the answer, or null when it selects nothing */
    public String getKeyValue(String xpath) {
        try {
            Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, answer, XPathConstants.NODE);
            return node == null ? null : node.getTextContent();
        } catch (XPathExpressionException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private Element append(Node parent, String name, String text) {
        Element element = answer.createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }
}
