package com.motorola.dtv.ginga.handler;

import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide pool that maps document URIs to application ids and application ids to parsed
 * documents, and records the currently active location and id.
 */
public class PrivateBaseHandler {

	private static PrivateBaseHandler handler = new PrivateBaseHandler();

	private Map<String, String> uriToAppId = new HashMap<String, String>();

	private Map<String, NCLDocument> appIdToDocument = new HashMap<String, NCLDocument>();

	private String currentAppId;

	private String currentLocation;

	private PrivateBaseHandler() {
	}

	public static PrivateBaseHandler getInstance() {
		return handler;
	}

	/**
	 * new URL throws for strings without a recognised protocol, such as a bare relative path.
	 * Those are appended to the current document's location. Anything that parses gets a "file:"
	 * prefix unless it already has one.
	 */
	public String solveURL(NCLDocument currentDoc, String uri) {
		try {
			new URL(uri);
			// checks file protocol
			if (!uri.startsWith("file:")) {
				uri = "file:" + uri;
			}
		} catch (Exception e) {
			// not a valid URL: resolve it relative to the current document
			uri = currentDoc.getLocation() + System.getProperty("file.separator")
					+ uri;
		}
		return uri;
	}

	/**
	 * adds nclDoc into the ncl pool, unless its uri is already present.
	 * 
	 * @param uri
	 *            the uri where the document is located
	 * @param appId
	 *            the application id of the document
	 * @param nclDoc
	 *            the document
	 * @throws NCLParseException
	 */
	public void addNclDocument(String uri, String appId, NCLDocument nclDoc) throws NCLParseException {
		try {
			// The first registration of a URI wins, and a repeated URI leaves both maps unchanged.
			// A new URI with an existing appId replaces that id's document, so older URIs with
			// that id resolve to the new one.
			if (!containsDocument(uri)) {
				uriToAppId.put(uri, appId);
				appIdToDocument.put(appId, nclDoc);
			}
		} catch (Exception e) {
			// Runtime failures are rethrown as a parse exception, keeping the cause.
			throw new NCLParseException(e.getMessage(), e);
		}
	}

	/**
	 * check if an uri is already added
	 * 
	 * @param uri
	 * @return true if exists, false if not
	 */
	public boolean containsDocument(String uri) {
		// A URI counts as present only while its application id still maps to a document.
		String appId = uriToAppId.get(uri);
		if (appId != null)
			return appIdToDocument.containsKey(appId);
		return false;
	}

	/**
	 * 
	 * @param appId
	 *            the application id of the document
	 * @return the doc described by the appId
	 */
	public NCLDocument getNclDocumentById(String appId) {
		return appIdToDocument.get(appId);
	}

	/**
	 * 
	 * @param uri
	 *            - the uri where the document is located.
	 * @return the doc described by the uri
	 */
	public NCLDocument getNclDocumentByURI(String uri) {
		String appId = uriToAppId.get(uri);
		if (appId != null)
			return appIdToDocument.get(appId);
		return null;
	}

	public void setCurrentAppId(String aId) {
		currentAppId = aId;
	}

	public void setCurrentLocation(String uri) {
		// The id is looked up from the URI, so an unregistered URI sets the current app id to
		// null.
		setCurrentAppId(uriToAppId.get(uri));
		currentLocation = uri;

	}

	public String getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * Replaces the singleton. Instances obtained earlier from getInstance keep the old pool.
	 */
	public static void reset() {
		handler = new PrivateBaseHandler();
	}

	public String getCurrentAppId() {
		return currentAppId;
	}

}
