/*
 * Loads a text description of transport stream packets and replays them through a single table or
 * elementary-stream parser. The constructor reads a header line naming the parser type, PID and
 * packet count, builds the matching parser, then turns the next count lines into TSPackage
 * objects. parse() must be called afterwards to feed those packets in order. At most one of
 * mParser and mESParser is set.
 */
package com.motorola.dtv.util;

import com.motorola.dtv.isdbt.TSPackage;
import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.pes.AudioES;
import com.motorola.dtv.isdbt.pes.CaptionES;
import com.motorola.dtv.isdbt.pes.PES;
import com.motorola.dtv.isdbt.pes.VideoES;
import com.motorola.dtv.isdbt.si.AIT;
import com.motorola.dtv.isdbt.si.EIT;
import com.motorola.dtv.isdbt.si.NIT;
import com.motorola.dtv.isdbt.si.PAT;
import com.motorola.dtv.isdbt.si.PMT;
import com.motorola.dtv.isdbt.si.SDT;
import com.motorola.dtv.isdbt.si.SITable;
import com.motorola.dtv.isdbt.si.TOT;
import com.motorola.dtv.parsers.bitstream.BitStreamException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PacketFile {

    private SITable mParser;
    private PES mESParser;
    private List<TSPackage> mPackets = new ArrayList<TSPackage>();

    /**
     * An empty stream leaves both parsers null and the list empty, so parse() does nothing. A
     * header that does not have exactly three whitespace-separated words, or that names an unknown
     * type, throws IOException.
     */
    public PacketFile(InputStream inputStream)
            throws IOException, ParserException, NonLoggableException {
        if (inputStream == null) {
            throw new IOException();
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = in.readLine();
        String words[] = null;
        if (line != null) {
            words = line.split("\\s+");
        }

        if (words != null && words.length != 3) {
            throw new IOException();
        }

        int numPackets = 0;
        if (words != null) {
            // Integer.decode accepts decimal, 0x-prefixed hex or leading-zero octal, so "0x100"
            // gives 256; a malformed number throws NumberFormatException.
            int pid = Integer.decode(words[1]);
            numPackets = Integer.decode(words[2]);

            if (words[0].equals("AIT")) {
                mParser = new AIT(pid, -1);
            } else if (words[0].equals("EIT")) {
                mParser = new EIT(pid);
            } else if (words[0].equals("NIT")) {
                mParser = new NIT(pid);
            } else if (words[0].equals("PAT")) {
                mParser = new PAT(pid);
            } else if (words[0].equals("PMT")) {
                mParser = new PMT(pid);
            } else if (words[0].equals("SDT")) {
                mParser = new SDT(pid);
            } else if (words[0].equals("TOT")) {
                mParser = new TOT(pid);
            } else if (words[0].equals("CaptionES")) {
                mESParser = new CaptionES(pid);
            } else if (words[0].equals("VideoES")) {
                mESParser = new VideoES(pid);
            } else if (words[0].equals("AudioES")) {
                mESParser = new AudioES(pid);
            } else {
                throw new IOException();
            }

            // Each following line holds one packet, and lines after the counted ones are not read.
            for (int i = 0; i < numPackets; i++) {
                TSPackage p = new TSPackage(in.readLine());
                mPackets.add(p);
            }
        }
    }

    public int getNumPackets() {
        return mPackets.size();
    }

    /**
     * Returns the internal list itself, so changes the caller makes affect what parse() feeds.
     */
    public List<TSPackage> getPackets() {
        return mPackets;
    }

    /**
     * Each packet is added and the parser is drained before the next packet is added, so parse
     * results follow file order.
     */
    public void parse() throws BitStreamException, ParserException, NonLoggableException {
        for (TSPackage tsp : mPackets) {
            if (mParser != null) {
                mParser.addTSPacket(tsp);
                while (mParser.hasPacketsToParse()) {
                    mParser.parseNextPacket();
                }
            } else if (mESParser != null) {
                mESParser.addTSPacket(tsp);
                while (mESParser.hasPacketsToParse()) {
                    mESParser.parseNextPacket();
                }
            }
        }
    }
}
