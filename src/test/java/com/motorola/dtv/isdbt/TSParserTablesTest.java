/*
 * Builds SI tables (PAT, PMT, SDT, NIT, EIT and TOT) as sections, packs them into TS packets and
 * feeds them to a TSParser from ParserTaps, then reads back the decoded data that the listener
 * queues. Every listener callback puts its data on one shared queue, and await takes items off it
 * in arrival order while dropping items of other types. For that reason tests must await tables in
 * the order they are fed. The static stream helper also builds the PMT entries used by
 * TSParserPesTest.
 */
package com.motorola.dtv.isdbt;

import static com.motorola.dtv.isdbt.TsPackets.bytes;
import static com.motorola.dtv.isdbt.TsPackets.concat;
import static com.motorola.dtv.isdbt.TsPackets.descriptor;
import static com.motorola.dtv.isdbt.TsPackets.section;
import static com.motorola.dtv.isdbt.TsPackets.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.motorola.dtv.isdbt.si.data.AITData;
import com.motorola.dtv.isdbt.si.data.EITData;
import com.motorola.dtv.isdbt.si.data.NITData;
import com.motorola.dtv.isdbt.si.data.PMTData;
import com.motorola.dtv.isdbt.si.data.SDTData;
import com.motorola.dtv.isdbt.si.data.StreamData;
import com.motorola.dtv.isdbt.si.data.TOTData;
import com.motorola.dtv.isdbt.si.subparser.EITEvent;
import com.motorola.dtv.player.ParserTaps;
import com.motorola.dtv.player.service.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SI tables built as TS packets go through the TSParser that ChannelController hands out, and
 * come back on its ParserListener with the values they carried.
 */
@RunWith(RobolectricTestRunner.class)
public class TSParserTablesTest {
    /**
     * Transport stream and network ids repeated inside the SDT, NIT and EIT bodies built below.
     */
    static final int TS_ID = 0x0421;
    static final int NETWORK_ID = 2050;

    /**
     * Every table the parser reports, of any type, in arrival order; await discards items of the
     * wrong type.
     */
    private final LinkedBlockingQueue<Object> mReceived = new LinkedBlockingQueue<>();
    private TSParser mParser;

    @Before
    public void setUp() {
        mParser = ParserTaps.newParser(new ParserListener() {
            @Override public void notify(PMTData data) { mReceived.add(data); }
            @Override public void notify(SDTData data) { mReceived.add(data); }
            @Override public void notify(NITData data) { mReceived.add(data); }
            @Override public void notify(EITData data) { mReceived.add(data); }
            @Override public void notify(TOTData data) { mReceived.add(data); }
            @Override public void notify(int pid, AITData data) { mReceived.add(data); }
        });
    }

    @After
    public void tearDown() {
        mParser.destroy();
    }

    @Test
    public void patAddsPmtWhoseStreamsComeOut() throws Exception {
        // The PID is the low 13 bits of the last two bytes of each entry, so 0xE1, 0x00 gives
        // 0x100.
        byte[] pat = section(0x00, TS_ID, 0, 0, 0, bytes(
                0x00, 0x00, 0xE0, 0x10,       // program 0 -> NIT PID
                0x01, 0x01, 0xE1, 0x00));     // program 0x0101 -> PMT PID 0x100
        byte[] pmt = section(0x02, 0x0101, 0, 0, 0, concat(
                bytes(0xE1, 0x11, 0xF0, 0x00),             // PCR PID, no program descriptors
                stream(0x1B, 0x111, 0x00),                 // H.264, primary video
                stream(0x11, 0x112, 0x10),                 // AAC LATM, primary audio
                stream(0x0F, 0x113, 0x11),                 // AAC ADTS, second audio
                stream(0x06, 0x114, 0x30)));               // captions
        // The PAT goes first so that PID 0x100 is already known from it when the PMT section on
        // that PID is read.
        feed(new TsPackets().addSection(0x00, pat).addSection(0x100, pmt));

        PMTData data = await(PMTData.class);
        assertEquals(0x100, data.getPMTPID());
        assertEquals(0x0101, data.getProgramNumber());
        assertFalse(data.isOneSegPMT());
        List<StreamData> streams = data.getStreams();
        assertEquals(4, streams.size());
        assertEquals(0x111, streams.get(0).getPID());
        assertTrue(streams.get(0).isPrimaryVideoStream());
        assertEquals(0x112, streams.get(1).getPID());
        assertTrue(streams.get(1).isPrimaryAudioStream());
        // Stream type 0x11 is LATM, so it has no ADTS header; type 0x0F below is ADTS.
        assertFalse(streams.get(1).hasADTSHeader());
        assertEquals(0x11, streams.get(2).getComponentTag());
        assertTrue(streams.get(2).hasADTSHeader());
        assertTrue(streams.get(3).isPrimaryCaptionStream());
    }

    @Test
    public void sdtAndSpanningNitGiveServicesAndChannelInfo() throws Exception {
        // Service types 0x01 and 0xC0 are expected back as full-seg and one-seg.
        byte[] sdt = section(0x42, TS_ID, 0, 0, 0, concat(
                bytes(NETWORK_ID >> 8, NETWORK_ID, 0xFF),
                service(0x0101, 0x01, "TV Teste"),
                service(0x0119, 0xC0, "Teste 1seg")));

        // A long network name makes the NIT span two packets.
        byte[] networkName = descriptor(0x40, text(repeat('N', 200)));
        // The name length 7 packed into the second byte must equal the length of "TV TEST".
        byte[] tsInformation = descriptor(0xCD, concat(
                bytes(5, (7 << 2) | 1), text("TV TEST"),      // remote key 5, name length 7, 1 type
                bytes(0x0F, 1, 0x01, 0x01)));                 // one type listing service 0x0101
        // The area code is split over 12 bits: 1234 >> 4 = 77 goes in the first byte, and 1234 &
        // 0xF = 2 goes in the top nibble of the second byte, which becomes 0x2A.
        byte[] delivery = descriptor(0xFA, bytes(1234 >> 4, ((1234 & 0xF) << 4) | 0x0A, 0x0B, 0xF2));
        // Each loop length is 12 bits with reserved bits above it, and its high part is ORed into
        // the first byte.
        byte[] transportStream = concat(
                bytes(TS_ID >> 8, TS_ID, NETWORK_ID >> 8, NETWORK_ID,
                        0xF0 | ((tsInformation.length + delivery.length) >> 8),
                        tsInformation.length + delivery.length),
                tsInformation, delivery);
        byte[] nit = section(0x40, NETWORK_ID, 0, 0, 0, concat(
                bytes(0xF0 | (networkName.length >> 8), networkName.length), networkName,
                bytes(0xF0 | (transportStream.length >> 8), transportStream.length), transportStream));
        // 184 is the payload of a 188-byte TS packet after its 4-byte header.
        assertTrue(nit.length > 184);
        // A spanning section is complete once the next section starts on its PID.
        feed(new TsPackets().addSection(0x11, sdt).addSection(0x10, nit).addSection(0x10, nit));

        // The SDT is awaited before the NIT because await would drop a NIT that came out first.
        SDTData sdtData = await(SDTData.class);
        List<Service> services = sdtData.getServices();
        assertEquals(2, services.size());
        assertEquals(0x0101, services.get(0).getServiceID());
        assertEquals("TV Teste", services.get(0).getServiceName());
        assertEquals(Service.SERVICE_TYPE_FULL_SEG, services.get(0).getServiceType());
        assertEquals("Teste 1seg", services.get(1).getServiceName());
        assertEquals(Service.SERVICE_TYPE_ONE_SEG, services.get(1).getServiceType());

        NITData nitData = await(NITData.class);
        assertEquals("TV TEST", nitData.getChannelName());
        assertEquals(5, nitData.getChannelVirtualNumber());
        assertEquals(1234, nitData.getAreaCode());
        assertEquals("P050", nitData.getPrefix());
    }

    @Test
    public void eitPresentFollowingAndTotGiveEventsAndClock() throws Exception {
        // Present and following events go out as sections 0 and 1 on PID 0x12; the duration byte
        // 0x30 is BCD minutes, read back as 30.
        byte[] present = eit(0, 0x0001, 20, 0x30, "Jornal", "Noticias do dia");
        byte[] following = eit(1, 0x0002, 21, 0x00, "Novela", "Capitulo 12");
        // Short section holding the UTC time as MJD and BCD, a descriptor loop length, then one
        // descriptor for country "BRA".
        byte[] tot = TsPackets.shortSection(0x73, concat(
                mjdTime(LocalDate.of(2026, 12, 16), 0x11, 0x30, 0x00),
                bytes(0xF0, 15),
                descriptor(0x58, concat(text("BRA"), bytes((1 << 2) | 0x02 | 1, 0x03, 0x00),
                        mjdTime(LocalDate.of(2027, 2, 21), 0x00, 0x00, 0x00), bytes(0x02, 0x00)))));
        feed(new TsPackets().addSection(0x12, present).addSection(0x12, following).addSection(0x14, tot));

        EITData first = await(EITData.class);
        assertEquals(0x0101, first.getServiceID());
        assertEquals(0, first.getSectionNumber());
        assertEquals(EITData.Type.LOW, first.getType());
        EITEvent event = first.getEventList().get(0);
        assertEquals("Jornal", event.getEventName());
        assertEquals("Noticias do dia", event.getEventText());
        assertEquals(2026, event.getStartTime().get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, event.getStartTime().get(Calendar.MONTH));
        assertEquals(16, event.getStartTime().get(Calendar.DAY_OF_MONTH));
        // The BCD start hour 0x20 is read back as 20.
        assertEquals(20, event.getStartTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, event.getDuration().get(Calendar.MINUTE));

        EITData second = await(EITData.class);
        assertEquals(1, second.getSectionNumber());
        assertEquals("Novela", second.getEventList().get(0).getEventName());

        TOTData tot1 = await(TOTData.class);
        // UTC3 keeps the 11:30 that was sent, and the adjusted time is 11 minus the 3-hour offset,
        // 8, with polarity 1.
        assertEquals(11, tot1.getUTC3().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, tot1.getUTC3().get(Calendar.MINUTE));
        assertEquals(1, tot1.getPolarity());
        assertEquals(3, tot1.getOffset().get(Calendar.HOUR_OF_DAY));
        assertEquals(8, tot1.getAdjustedTime().get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void eitOfTwoServicesWithTheSameVersionBothComeOut() throws Exception {
        // The two sections differ only in service id and content, and both must come out.
        feed(new TsPackets()
                .addSection(0x12, eit(0x0101, 0, 0x0001, 20, 0x30, "Jornal", "Noticias do dia"))
                .addSection(0x12, eit(0x0102, 0, 0x0011, 20, 0x30, "Esporte", "Futebol")));

        assertEquals(0x0101, await(EITData.class).getServiceID());
        EITData second = await(EITData.class);
        assertEquals(0x0102, second.getServiceID());
        assertEquals("Esporte", second.getEventList().get(0).getEventName());
    }

    /**
     * PMT stream entry: the PID goes in 13 bits after reserved bits, so 0x111 gives 0xE1, 0x11;
     * the hard-coded ES info length of 3 holds only while the component tag descriptor stays three
     * bytes long.
     */
    static byte[] stream(int streamType, int pid, int componentTag) {
        return concat(bytes(streamType, 0xE0 | (pid >> 8), pid, 0xF0, 3), descriptor(0x52, bytes(componentTag)));
    }

    private static byte[] service(int serviceId, int serviceType, String name) {
        // Service descriptor body: service type, a zero-length provider name, then the service
        // name with its length.
        byte[] serviceDescriptor = descriptor(0x48, concat(bytes(serviceType, 0), bytes(name.length()), text(name)));
        return concat(bytes(serviceId >> 8, serviceId, 0xFD, 0x80 | (serviceDescriptor.length >> 8),
                serviceDescriptor.length), serviceDescriptor);
    }

    private static byte[] eit(int sectionNumber, int eventId, int hour, int durationBcdMinutes, String name,
                              String description) {
        // Uses service 0x0101, the service the PAT and SDT tests also use.
        return eit(0x0101, sectionNumber, eventId, hour, durationBcdMinutes, name, description);
    }

    private static byte[] eit(int serviceId, int sectionNumber, int eventId, int hour, int durationBcdMinutes,
                              String name, String description) {
        byte[] shortEvent = descriptor(0x4D, concat(text("por"), bytes(name.length()), text(name),
                bytes(description.length()), text(description)));
        // The start hour is written in BCD, so 20 becomes 0x20 and 21 becomes 0x21.
        byte[] event = concat(bytes(eventId >> 8, eventId),
                mjdTime(LocalDate.of(2026, 12, 16), ((hour / 10) << 4) | (hour % 10), 0, 0),
                bytes(0x00, durationBcdMinutes, 0x00, 0x80 | (shortEvent.length >> 8), shortEvent.length),
                shortEvent);
        return section(0x4E, serviceId, 0, sectionNumber, 1,
                concat(bytes(TS_ID >> 8, TS_ID, NETWORK_ID >> 8, NETWORK_ID, 1, 0x4E), event));
    }

    /** 16-bit Modified Julian Date followed by hh mm ss in BCD. */
    private static byte[] mjdTime(LocalDate date, int hhBcd, int mmBcd, int ssBcd) {
        // toEpochDay counts days from the Java epoch, whose Modified Julian Date is 40587, so
        // epoch day 0 gives 40587.
        int mjd = (int) (date.toEpochDay() + 40587);
        return bytes(mjd >> 8, mjd, hhBcd, mmBcd, ssBcd);
    }

    private static String repeat(char c, int count) {
        // A char array starts filled with '\0', so replacing that character yields count copies of
        // c.
        return new String(new char[count]).replace('\0', c);
    }

    private void feed(TsPackets packets) {
        // Three trailing null packets make even a single section arrive in a buffer the parser
        // locks on.
        byte[] data = packets.addNull(3).toByteArray();
        mParser.parse(data, data.length);
    }

    /**
     * Waits up to 30 seconds, polling every 100 ms; any item of another type is taken off the
     * queue and lost.
     */
    private <T> T await(Class<T> type) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            Object item = mReceived.poll(100, TimeUnit.MILLISECONDS);
            if (type.isInstance(item)) {
                return type.cast(item);
            }
        }
        // assertNotNull on null always fails here, so the return below is never reached.
        assertNotNull(type.getSimpleName() + " not received", null);
        return null;
    }
}
