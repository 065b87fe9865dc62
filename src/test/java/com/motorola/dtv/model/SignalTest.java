package com.motorola.dtv.model;

import static org.junit.Assert.assertEquals;

import com.motorola.dtv.dtvexternal.model.SignalLevel;

import org.junit.Test;

/**
 * The tuner service's signal text (lock;cn;berA;perA;berB;perB;berC;perC;rssi) read back, and the
 * bars the player shows for it.
 */
public class SignalTest {

    private static Signal signal(int lock, int cn, int perA, int perB, double rssi) {
        return new Signal(new com.motorola.dtv.mod.tuner.service.Signal(lock, cn, 11, perA, 22,
                perB, 33, 44, rssi).toString());
    }

    @Test
    public void readsTheFieldsTheTunerServiceWrites() {
        Signal signal = new Signal(new com.motorola.dtv.mod.tuner.service.Signal(1, 21, 1200,
                3400, 5600, 7800, 9, 10, -61).toString());

        assertEquals(-61.0, signal.getRssi(), 0);
        assertEquals(21, signal.getCn());
        assertEquals(1200, signal.getBerA());
        assertEquals(3400, signal.getPerA());
        assertEquals(5600, signal.getBerB());
        assertEquals(7800, signal.getPerB());

        SignalLevel level = new SignalLevel(signal.toExternalSignalLevel().toJSon().toString());
        assertEquals(-61.0, level.getRssi(), 0);
        assertEquals(1200, level.getBerA());
        assertEquals(5600, level.getBerB());
        assertEquals(3400, level.getPerA());
        assertEquals(7800, level.getPerB());
    }

    @Test(expected = NumberFormatException.class)
    public void refusesATextThatIsNotASignal() {
        new Signal("locked;20;0;0;0;0;0;0;-60");
    }

    @Test
    public void barsFollowTheWeakerOfRssiAndCnAndDropWithErrors() {
        // no lock: no signal whatever the levels
        assertEquals(0, signal(0, 30, 0, 0, -50).getSignalQuality(false));
        // strong and clean
        assertEquals(4, signal(1, 25, 0, 0, -60).getSignalQuality(false));
        // the weaker grade wins: RSSI -80 dBm gives 2 bars, C/N 25 dB 4
        assertEquals(2, signal(1, 25, 0, 0, -80).getSignalQuality(false));
        // C/N 10 dB is fair for oneSeg (layer A) but poor for fullSeg (layer B)
        assertEquals(3, signal(1, 10, 0, 0, -60).getSignalQuality(true));
        assertEquals(2, signal(1, 10, 0, 0, -60).getSignalQuality(false));
        // errors of the watched layer only: above 1 % at most 2 bars, above 50 % 1 bar
        assertEquals(4, signal(1, 25, 0, 200000, -60).getSignalQuality(true));
        assertEquals(2, signal(1, 25, 0, 200000, -60).getSignalQuality(false));
        assertEquals(1, signal(1, 25, 0, 6000000, -60).getSignalQuality(false));
        // every packet lost
        assertEquals(0, signal(1, 25, 10000000, 0, -60).getSignalQuality(true));
    }
}
