/*
 * Reads a sequence of descriptors from a BitStream and returns them as a list; each descriptor is
 * an 8-bit tag and an 8-bit length followed by length payload bytes. The three list readers loop
 * until their byte count is used up. Each step reads the tag and length and switches on the tag to
 * the matching subclass constructor, which reads the payload from the same stream. The Ait and Eit
 * paths check their own tags first and fall back to the common table, so one tag can give
 * different classes. Unrecognised tags have their payload skipped and come back as plain
 * Descriptor objects.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class Descriptor {

    /**
     * Package-visible and not final; set once by the constructor and read by print and the getter.
     */
    int mDescriptorTag;
    int mDescriptorLength;

    /**
     * Consumes both header bytes before dispatching, so every subclass constructor starts at its
     * first payload byte.
     */
    private static Descriptor getDescriptor(final BitStream bs) throws BitStreamException {
        final int _tag = bs.getBits(8);
        final int _length = bs.getBits(8);
        return getGenericDescriptor(_tag, _length, bs);
    }

    private static Descriptor getGenericDescriptor(final int _tag, final int _length, final BitStream bs) throws BitStreamException {
        // Each case returns straight from the switch, so the final return is reached only for
        // unknown tags.
        switch (_tag) {
            case 207:
                return new LogoTransmissionDescriptor(_tag, _length, bs);
            case 80:
                return new ComponentDescriptor(_tag, _length, bs);
            case ContentDescriptor.TAG_VALUE :
                return new ContentDescriptor(_tag, _length, bs);
            case 85 :
                return new ParentalRatingDescriptor(_tag, _length, bs);
            case 6:
                return new LocationDescriptor(_tag, _length, bs);
            case 205:
                return new TSInformationDescriptor(_tag, _length, bs);
            case 78 :
                return new ExtendedEventDescriptor(_tag, _length, bs);
            case 250 :
                return new TerrestrialDeliverySystemDescriptor(_tag, _length, bs);
            case 77 :
                return new ShortEventDescriptor(_tag, _length, bs);
            case DigitalCopyControlDescriptor.TAG_VALUE :
                return new DigitalCopyControlDescriptor(_tag, _length, bs);
            case 64 :
                return new NetworkNameDescriptor(_tag, _length, bs);
            case 65 :
                return new ServiceListDescriptor(_tag, _length, bs);
            case 72 :
                return new ServiceDescriptor(_tag, _length, bs);
            case 82 :
                return new StreamIdentifierDescriptor(_tag, _length, bs);
            case CountryAvailabilityDescriptor.TAG_VALUE:
                return new CountryAvailabilityDescriptor(_tag, _length, bs);
            case 88:
                return new LocalTimeOffsetDescriptor(_tag, _length, bs);
            case 251:
                return new PartialReceptionDescriptor(_tag, _length, bs);
            case 254:
                return new SystemManagementDescriptor(_tag, _length, bs);
            case 124:
                return new AACDescriptor(_tag, _length, bs);
            case 19:
                return new CarouselIDDescriptor(_tag, _length, bs);
            case 20:
                return new AssociationTagDescriptor(_tag, _length, bs);
            case 222:
                return new ContentAvailabilityDescriptor(_tag, _length, bs);
            case DataComponentDescriptor.TAG_VALUE:
                return new DataComponentDescriptor(_tag, _length, bs);
            default:
                // unknown descriptor: skip its payload
                for (int i = 0; i < _length; i++) {
                    // Reading and discarding length bytes keeps the stream aligned on the next
                    // descriptor's tag; without it the payload would be parsed as a header. A
                    // length of zero skips nothing.
                    bs.getBits(8);
                }
        }
        // The bare base object keeps the tag and length, so print still reports the unknown tag.
        return new Descriptor(_tag, _length);
    }

    private static Descriptor getAitDescriptor(final BitStream bs) throws BitStreamException {
        final int _tag = bs.getBits(8);
        final int _length = bs.getBits(8);
        // Tags 0 to 4, 6, 7 and 12 are caught here before the common table; tag 6 therefore gives
        // a GingaApplicationDescriptor on this path but a LocationDescriptor through
        // getDescriptors.
        switch (_tag) {
            case 0 :
                return new ApplicationDescriptor(_tag, _length, bs);
            case 1 :
                return new ApplicationNameDescriptor(_tag, _length, bs);
            case 2 :
                return new TransportProtocolDescriptor(_tag, _length, bs);
            case 3 :
            case 6 :
                return new GingaApplicationDescriptor(_tag, _length, bs);
            case 7 :
            case 4 :
                return new GingaApplicationLocationDescriptor(_tag, _length, bs);
            case 12:
                return new PrefetchDescriptor(_tag, _length, bs);
            default :
                return getGenericDescriptor(_tag, _length, bs);
        }
    }

    private static Descriptor getEitDescriptor(final BitStream bs) throws BitStreamException {
        final int _tag = bs.getBits(8);
        final int _length = bs.getBits(8);
        // Only tag 196 is mapped differently on this path; every other tag goes through the common
        // table.
        switch (_tag) {
            case 196:
                return new AudioComponentDescriptor(_tag, _length, bs);
            default:
                return getGenericDescriptor(_tag, _length, bs);
        }
    }

    public Descriptor(final int descriptor_tag, final int descriptor_length) {
        mDescriptorTag = descriptor_tag;
        mDescriptorLength = descriptor_length;
    }

    public void print(final String prefix, final int level) {
        // Subclasses print their simple class name above the tag, while plain objects from unknown
        // tags print the tag under a different label.
        if (getClass() != Descriptor.class) {
            Logger.p(prefix, level, getClass().getSimpleName());
            Logger.phex(prefix, level, "Descriptor Tag", mDescriptorTag, 8);
        } else {
            Logger.phex(prefix, level, "TODO Descriptor Tag", mDescriptorTag, 8);
        }
        Logger.p(prefix, level, "Descriptor Length", mDescriptorLength);
    }

    public static List<Descriptor> getDescriptors(final BitStream bs, final int length) throws BitStreamException {
        final List<Descriptor> result = new ArrayList<>();
        final int start = bs.getCurrentByte();
        // The byte position is compared with start plus length before each descriptor, so a length
        // of 0 gives an empty list, and a descriptor is always read whole.
        while (bs.getCurrentByte() < start + length) {
            result.add(getDescriptor(bs));
        }
        return result;
    }

    /**
     * Same loop as getDescriptors, except that length is a short, widened to int for the
     * comparison.
     */
    public static List<Descriptor> getAitDescriptors(final BitStream bs, final short length) throws BitStreamException {
        final List<Descriptor> result = new ArrayList<>();
        final int start = bs.getCurrentByte();
        while (bs.getCurrentByte() < start + length) {
            result.add(getAitDescriptor(bs));
        }
        return result;
    }

    public static List<Descriptor> getEitDescriptors(final BitStream bs, final int length) throws BitStreamException {
        final List<Descriptor> result = new ArrayList<>();
        final int start = bs.getCurrentByte();
        while (bs.getCurrentByte() < start + length) {
            result.add(getEitDescriptor(bs));
        }
        return result;
    }

    public int getDescriptorTag() {
        return mDescriptorTag;
    }
}
