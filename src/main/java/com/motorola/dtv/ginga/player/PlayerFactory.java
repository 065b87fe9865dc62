package com.motorola.dtv.ginga.player;

import android.content.Context;
import android.net.Uri;

import com.motorola.dtv.ginga.enums.EventTypeEnum;
import com.motorola.dtv.ginga.lua.player.LuaPlayer;
import com.motorola.dtv.ginga.model.NCLDescriptor;
import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

/**
 * <p>
 * <b>Class details</b>
 * <p>
 * The PlayerFactory class creates the player that fits the mime type of a
 * media node.
 * 
 */
public class PlayerFactory {

	/**
	 * Same instance of player, because we are using the Singleton pattern.
	 */
	private static PlayerFactory instance;

	/**
	 * Player Factory constructor
	 */
	private PlayerFactory() {
	}

	static {
		// Created eagerly in the static initializer, so getInstance never returns null and needs
		// no locking.
		instance = new PlayerFactory();
	}

	/**
	 * Method for getting the single
	 * instance.
	 * 
	 * @return instance singleton.
	 */
	public static PlayerFactory getInstance() {
		return instance;
	}

	/**
	 * Method for getting the player.
	 * 
	 * @param mimeType
	 *            mimeType of media
	 * @param node
	 *            NCL node resource
	 * 
	 * @param context
	 *            Android context
	 * @return IPlayer player interface
	 * @throws GingaException
	 *             GingaException
	 */
	public IPlayer getPlayer(String mimeType, NCLNode node, Context context)
			throws GingaException {

		// create the default player
		IPlayer playerInterface = new PlayerDefault(context);

		// check the types of mimeTypes
		if (mimeType.equals("image/png")
				|| mimeType.equals("image/jpeg")
				|| mimeType.equals("image/gif")
				|| mimeType.equals("image/bmp")) {
			// Every matched branch casts node to NCLMedia, so any other node type throws
			// ClassCastException.
			NCLMedia nclImage = (NCLMedia) node;
			Uri uri = nclImage.getSrc();

			NCLDescriptor descriptor = nclImage.getDescriptor();
			// The descriptor must be non-null, since its parameters and transitions are read
			// directly.
			playerInterface = new ImagePlayer(context, uri,
					descriptor.getDescriptorParameters(),
					descriptor.getInputTransitions(),
					descriptor.getOutputTransitions());

		} else if (mimeType.equals("audio/basic")
				|| mimeType.equals("audio/mp3")
				|| mimeType.equals("audio/mpeg")
				|| mimeType.equals("audio/mpeg4")
				|| mimeType.equals("audio/mp2")) {
			NCLMedia nclAudioOrVideo = (NCLMedia) node;
			Uri uri = nclAudioOrVideo.getSrc();

			NCLDescriptor descriptor = nclAudioOrVideo.getDescriptor();
			playerInterface = new AudioPlayer(context, uri,
					descriptor.getDescriptorParameters());

		} else if (mimeType.equals("video/mpeg")
				|| mimeType.equals("video/quicktime")
				|| mimeType.equals("video")) {

			NCLMedia nclvideo = (NCLMedia) node;
			Uri uri = nclvideo.getSrc();

			// Video players get only the source. Descriptor parameters are not passed.
			playerInterface = new VideoPlayer(context, uri);

		} else if (mimeType.equals("text/html")) {
			NCLMedia nclMediaHtml = (NCLMedia) node;
			Uri htmlUri = nclMediaHtml.getSrc();

			playerInterface = new HtmlPlayer(context, htmlUri);

		} else if (mimeType.equals("text/lua")
				|| mimeType.equals("application/x-ginga-NCLua")) {
			NCLMedia nclLua = (NCLMedia) node;
			Uri uri = nclLua.getSrc();

			NCLDescriptor descriptor = nclLua.getDescriptor();
			// The Lua player receives the node itself and the presentation event type, as well as
			// the descriptor.
			playerInterface = new LuaPlayer(context, node,
					EventTypeEnum.PRESENTATION, descriptor, uri);

		} else if (mimeType.equals("text/css")
				|| mimeType.equals("text/plain")
				|| mimeType.equals("text/xml")) {
			NCLMedia nclMedia = (NCLMedia) node;
			Uri uri = nclMedia.getSrc();
			NCLDescriptor descriptor = nclMedia.getDescriptor();
			playerInterface = new TextPlayer(context, uri,
					descriptor.getDescriptorParameters(),
					descriptor.getInputTransitions(),
					descriptor.getOutputTransitions());

		}
		// Any mime type not listed falls back to the PlayerDefault created first. Matching is
		// exact and case-sensitive, and mimeType must be non-null.
		return playerInterface;
	}
}
