/*
 * Fetches an XML document over HTTP with AutoUpdate's connect and read timeouts. Each direct child
 * element of the root becomes a property, with its trimmed text as the value. Call parse before
 * getProps: getProps returns the same Properties object that parse fills. When a key repeats, the
 * later element's text wins.
 */
package com.alterio.autoupdate;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the version file: each child element of the root is a key, its text the value.
 */
public class ParseXML {

	private Properties props = new Properties();

	public void parse(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);
		conn.setReadTimeout(AutoUpdate.OVARTIME_READ);
		InputStream is = conn.getInputStream();
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
					.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					props.setProperty(node.getNodeName(), node.getTextContent().trim());
				}
			}
		} finally {
			is.close();
		}
	}

	public Properties getProps() {
		return props;
	}
}
