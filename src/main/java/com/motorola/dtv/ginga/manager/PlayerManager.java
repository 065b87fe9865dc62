package com.motorola.dtv.ginga.manager;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.player.IFramedPlayer;
import com.motorola.dtv.ginga.player.IPlayer;
import com.motorola.dtv.ginga.player.PlayerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class PlayerManager.
 */
public class PlayerManager {

	/** The instance. */
	private static PlayerManager instance = new PlayerManager();

	/** The players. */
	private Map<NCLNode, IPlayer> players;

	/** The nodes. */
	private Map<String, NCLNode> nodes;

	/**
	 * Maps media id to descriptor id. nodes maps descriptor id to node, so a media id resolves to
	 * a player in two steps.
	 */
	private Map<String, String> descriptorsId;

	/**
	 * Instantiates a new player manager and inits its attributes.
	 */
	private PlayerManager() {
		this.players = new HashMap<NCLNode, IPlayer>();
		this.nodes = new HashMap<String, NCLNode>();
		this.descriptorsId = new HashMap<String, String>();
	}

	/**
	 * Gets the single instance of PlayerManager.
	 * 
	 * @return single instance of PlayerManager
	 */
	static public PlayerManager getInstance() {
		return instance;
	}

	/**
	 * Checks for player component for the specified NCLNode, and returns it or
	 * creates a new Player.
	 * 
	 * @param context
	 *            The application context
	 * @param node
	 *            The NCLNode that represents the NCL
	 * @return The IPlayer
	 * @throws GingaException
	 */
	public IPlayer getPlayer(Context context, NCLNode node)
			throws GingaException {

		// One player per node, created on first request and cached after that.
		if (this.players.get(node) == null) {

			// The type comes from the explicit media type if there is one, otherwise from the file
			// extension, otherwise it is the empty string.
			String type = "";

			if (node instanceof NCLMedia) {
				NCLMedia media = (NCLMedia) node;
				if (media.getType() != null) {
					type = media.getType();
				} else if (media.getSrc() != null) {
					type = getMediaType(media.getSrc());
				}
			}

			IPlayer framedPlayer = PlayerFactory
					.getInstance()
					.getPlayer(type, node, context);
			this.players.put(node, framedPlayer);
			// A non-media node or a media without a descriptor throws here and is only logged. Its
			// player stays cached but cannot be found by descriptor id.
			try {
				String idDescriptor = ((NCLMedia) node).getDescriptor().getId();
				// If two media share a descriptor, the later one replaces the earlier one, and
				// lookups by that descriptor id give the later player.
				this.nodes.put(idDescriptor, node);

				String idMedia = ((NCLMedia) node).getId();
				this.descriptorsId.put(idMedia, idDescriptor);
			} catch (Exception e) {
				Log.v("TAG", "This Media has no Descriptor");
			}
		}
		return this.players.get(node);
	}

	/**
	 * Takes the text after the last dot of the path and matches it case-sensitively, so "PNG" is
	 * passed through as it is. "/a/b.jpeg" gives "image/jpeg", and a path without a dot gives
	 * null.
	 */
	private String getMediaType(Uri uri) {

		String uriString = uri.getPath();
		String mimeType = null;
		String ext;
		// The dot is searched in the whole path, so "/v1.0/file" yields "0/file".
		int dot = uriString.lastIndexOf('.');

		if (dot >= 0) {
			ext = uriString.substring(dot + 1);
			if (ext.equals("wav")) {
				mimeType = "audio/basic";
			} else if (ext.equals("mp3")) {
				mimeType = "audio/mp3";
			} else if (ext.equals("mp2")) {
				mimeType = "audio/mp2";
			} else if (ext.equals("mp4") || ext.equals("mpg4")) {
				mimeType = "audio/mpeg4";
			} else if (ext.equals("txt")) {
				mimeType = "text/plain";
			} else if (ext.equals("html") || ext.equals("htm")) {
				mimeType = "text/html";
			} else if (ext.equals("css")) {
				mimeType = "text/css";
			} else if (ext.equals("xml")) {
				mimeType = "text/xml";
			} else if (ext.equals("lua")) {
				mimeType = "text/lua";
			} else if (ext.equals("bmp")) {
				mimeType = "image/bmp";
			} else if (ext.equals("png")) {
				mimeType = "image/png";
			} else if (ext.equals("gif")) {
				mimeType = "image/gif";
			} else if (ext.equals("jpg") || ext.equals("jpeg")) {
				mimeType = "image/jpeg";
			} else if (ext.equals("mpg") || ext.equals("mpeg")) {
				mimeType = "video/mpeg";
			} else {
				// unknown extensions are passed on as they are
				mimeType = ext;
			}
		}
		return mimeType;
	}

	/**
	 * Gets the NCL node from the specified player.
	 * 
	 * @param player
	 *            The player
	 * @return The NCLNode
	 */
	public NCLNode getNode(IPlayer player) {
		// Linear scan comparing players by identity. Returns null when the player is not held.
		for (NCLNode node : this.players.keySet()) {
			if (this.players.get(node) == player) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Get the IPlayer from the specified descriptor id.
	 * 
	 * @param playerId
	 *            The descriptor id
	 * @return The IPlayer
	 */
	public IFramedPlayer getPlayerByNodeId(String playerId) {

		// Returns null for an unknown descriptor id. A player that is not an IFramedPlayer makes
		// the cast throw ClassCastException.
		return (IFramedPlayer) this.players.get(this.nodes.get(playerId));
	}

	/**
	 * Gets the NCL node from the specified descriptor id.
	 * 
	 * @param attr
	 *            the descriptor id
	 * @return the node
	 */
	public NCLNode getNodeId(String attr) {
		return this.nodes.get(attr);
	}

	/**
	 * Gets the descriptor id of the specified media id.
	 */
	public String mediaToDescriptor(String attr) {
		return this.descriptorsId.get(attr);
	}

	public void dispose() {
		instance = new PlayerManager();
	}
}
