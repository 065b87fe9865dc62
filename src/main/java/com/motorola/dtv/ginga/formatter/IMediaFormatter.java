package com.motorola.dtv.ginga.formatter;

import android.net.Uri;
import android.view.View;

import com.motorola.dtv.ginga.parser.exceptions.GingaException;

/**
 * Interface that should be used in order to change ginga's formatting.
 * 
 * 
 */
public interface IMediaFormatter {

    /**
     * Formats media in a certain layout.
     * 
     * @param _layout
     *            The layout to move the media in
     * @param _src
     *            The URI of the media
     * @throws GingaException
     */
    void formatMedia(final View _layout, final Uri _src) throws GingaException;

}
