/*
 * Splits raw transport-stream buffers into 188-byte packets and hands them to a background thread,
 * which routes each packet by PID to a registered parser. parse() runs on the caller's thread: it
 * finds an alignment where sync bytes repeat, builds a TSPackage for each complete packet and puts
 * it on an unbounded queue. The parser thread, started by the constructor, takes packets in order
 * and gives each one to the SITable registered for its PID, or else to the PES registered for it,
 * then drains every packet that parser has ready. Both PID registries are shared between the two
 * threads, so every access to them holds the TSParser monitor. destroy() interrupts the thread and
 * empties the queue and both registries.
 */
package com.motorola.dtv.isdbt;

import android.util.SparseArray;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.pes.PES;
import com.motorola.dtv.isdbt.si.EIT;
import com.motorola.dtv.isdbt.si.NIT;
import com.motorola.dtv.isdbt.si.PAT;
import com.motorola.dtv.isdbt.si.PMT;
import com.motorola.dtv.isdbt.si.SDT;
import com.motorola.dtv.isdbt.si.SITable;
import com.motorola.dtv.isdbt.si.TOT;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public class TSParser {

    private static final String TAG = TSParser.class.getSimpleName();

    public static final int PAT_PID = 0;
    public static final int NIT_PID = 16;
    public static final int SDT_PID = 17;
    public static final int EIT_L_PID = 18;
	public static final int TOT_PID = 20;
    public static final int EIT_M_PID = 38;
    public static final int EIT_H_PID = 39;
    /**
     * Eight consecutive PIDs, 8136 to 8143, and insertBaseParsers gives each of them its own PMT
     * parser.
     */
    public static final Integer[] PMT_ONE_SEG_PID = new Integer[] {
        8136, 8137, 8138, 8139, 8140, 8141, 8142, 8143
    };
    public static final int PACKAGE_LENGTH = 188;
    /**
     * Number of sync bytes, one packet apart, that parse needs before it accepts an alignment;
     * with 3 the buffer must hold at least 564 bytes.
     */
    private static final int MIN_PACKETS = 3;

	/**
	 * Keyed by PID. The parser thread reads these maps while addParser, removeParser and destroy
	 * change them, so every access is synchronized on this instance.
	 */
	private final SparseArray<SITable> mTables = new SparseArray<>();
    private final SparseArray<PES> mPESs = new SparseArray<>();
    private LinkedBlockingQueue<TSPackage> mPackageQueue;
    private Thread mParserThread;

    public TSParser(boolean basicTablesOnly) {
    	insertBaseParsers(basicTablesOnly);
        mPackageQueue = new LinkedBlockingQueue<>();
        // The loop ends only when take() is interrupted. An interrupt that arrives while a packet
        // is being parsed leaves the flag set, so the next take() throws and the thread returns.
        mParserThread = new Thread("ParserThread") {
            @Override
            public void run() {
                super.run();
                while (true) {
                    TSPackage tsPackage;
                    try {
                        tsPackage = mPackageQueue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    SITable table;
                    // Only the lookup holds the lock. Parsing runs outside it, so addParser and
                    // removeParser are not blocked while a packet is being parsed.
                    synchronized (TSParser.this) {
                        table = mTables.get(tsPackage.getPID());
                    }
                    // An SITable takes precedence; the PES map is checked only when no table is
                    // registered for the PID.
                    if (table != null) {
                        try {
                            table.addTSPacket(tsPackage);
                            // One added packet can finish several sections, so the loop parses
                            // until the table reports that nothing more is ready.
                            while (table.hasPacketsToParse()) {
                                table.parseNextPacket();
                            }
                        } catch (NonLoggableException e) {
                            String wtf = e.getMessage();
                            if(wtf != null){
                                Logger.e(TAG, wtf);
                            }
                        } catch (Exception e) {
                            table.savePackets(e);
                            ChannelController.getInstance().notifyParserError();
                            Logger.e(TAG, e);
                        }
                    } else {
                        PES pes;
                        synchronized (TSParser.this) {
                            pes = mPESs.get(tsPackage.getPID());
                        }
                        if (pes != null) {
                            try {
                                pes.addTSPacket(tsPackage);
                                while (pes.hasPacketsToParse()) {
                                    pes.parseNextPacket();
                                }
                            } catch (NonLoggableException e) {
                                String wtf = e.getMessage();
                                if(wtf != null){
                                    Logger.e(TAG, wtf);
                                }
                            } catch (Exception e) {
                                pes.savePackets(e);
                                ChannelController.getInstance().notifyParserError();
                                Logger.e(TAG, e);
                            }
                        }
                    }
                }
            }
        };
        mParserThread.start();
	}

    /**
     * NIT, SDT and the eight one-seg PMTs are registered in every case; PAT, three EIT parsers and
     * TOT are added only when basicTablesOnly is false. addParser keeps the first parser for a
     * PID, so these can be replaced only after removeParser.
     */
    private void insertBaseParsers(boolean basicTablesOnly) {
    	addParser(NIT_PID, new NIT(NIT_PID));
    	addParser(SDT_PID, new SDT(SDT_PID));
        for (int pid : PMT_ONE_SEG_PID) {
            PMT pmt = new PMT(pid);
            addParser(pid, pmt);
        }
        if (!basicTablesOnly) {
            addParser(PAT_PID, new PAT(PAT_PID));
            addParser(EIT_L_PID, new EIT(EIT_L_PID));
            addParser(EIT_M_PID, new EIT(EIT_M_PID));
            addParser(EIT_H_PID, new EIT(EIT_H_PID));
            addParser(TOT_PID, new TOT(TOT_PID));
        }
	}

	public void parse(byte[] data, int length) {
        boolean lockOnData = false;
        int offset = 0;
        int packetNumber;
        // Sync on the first position followed by MIN_PACKETS sync bytes spaced one packet apart
        for(int point = 0; point <= length - MIN_PACKETS * PACKAGE_LENGTH; point++){
            packetNumber = 0;
            while (packetNumber < MIN_PACKETS) {
                if (data[point + packetNumber * PACKAGE_LENGTH] == TSPackage.SYNC_BYTE) {
                    packetNumber++;
                } else {
                    packetNumber = 0;
                    break;
                }
            }
            if(packetNumber != 0){
                lockOnData = true;
                offset = point;
                break;
            }
        }
        if (!lockOnData) {
            return;
        }
        // Steps one packet at a time from the locked offset and drops any trailing partial packet.
        // For example, with length 1000 and offset 0, packets start at 0, 188, 376, 564 and 752,
        // and the last 60 bytes are ignored. The loop does not sync again after a bad packet.
        for (; offset <= length - PACKAGE_LENGTH; offset += PACKAGE_LENGTH) {
            try {
                TSPackage pack = new TSPackage(data, offset);
                mPackageQueue.put(pack);
            } catch (ParserException e) {
                // A packet whose header is rejected is logged as a hex dump with the exception
                // class and skipped; the packets after it are still queued.
                Logger.e(TAG, Logger.bytesToHex(data, offset, PACKAGE_LENGTH) + "   " + e.getClass());
            } catch (InterruptedException | NonLoggableException e) {
                // NonLoggableException is ignored
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag for the caller and stops queueing the rest of
                    // this buffer.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
	}

    /**
     * When a PID already has a table parser the new one is ignored without notice; call
     * removeParser first to replace it.
     */
    public synchronized void addParser(int pid, SITable parser) {
        if (mTables.get(pid) == null) {
            mTables.put(pid, parser);
        }
    }

    public synchronized void addParser(final int pid, PES parser) {
        if (mPESs.get(pid) == null) {
            mPESs.put(pid, parser);
        }
    }

    /**
     * Clears the PID from both registries. A PID can hold both kinds of parser, but the parser
     * thread uses only the table while one is present.
     */
    public synchronized void removeParser(final int pid) {
        if (mTables.get(pid) != null) {
            mTables.remove(pid);
        }
        if (mPESs.get(pid) != null) {
            mPESs.remove(pid);
        }
    }

    public synchronized boolean hasParser(final int pid) {
        return mPESs.get(pid) != null || mTables.get(pid) != null;
    }

    /**
     * The parser thread may still be working on a parser it looked up before these maps were
     * cleared. Packets queued after the clear are never consumed, because the thread has stopped.
     */
    public synchronized void destroy() {
        mParserThread.interrupt();
        mPackageQueue.clear();
        mTables.clear();
        mPESs.clear();
    }

}
