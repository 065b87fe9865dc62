/*
 * Converts a run of caption bytes read from a BitStream into a display string. Printable bytes are
 * mapped through a static character table. Control codes are consumed together with their
 * parameter bytes and mostly only logged. Only CS, APR, APS and SS3 change the text: CS restarts
 * it, APR and APS insert line breaks, and SS3 adds a symbol from a second table. The text always
 * starts with a space, runs of spaces are collapsed at the end, and a result holding only that
 * leading space becomes an empty string.
 */
package com.motorola.dtv.isdbt.pes.caption;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.HashSet;

public class CaptionText
{

	private static final String TAG = "CaptionText";

	private final static int C0_NULL = 0x00;
	private final static int C0_APR = 0x0D;
	private final static int C0_CS = 0x0C;
	private final static int C0_APS = 0x1C;
	private final static int C0_SS3 = 0x1D;
	private final static int C1_WHF = 0x87;
	private final static int C1_SSZ = 0x88;
	private final static int C1_MSZ = 0x89;
	private final static int C1_SZX = 0x8B;
	private final static int C1_COL = 0x90;
	private final static int C1_FLC = 0x91;
	private final static int C1_CDC = 0x92;
	private final static int C1_POL = 0x93;
	private final static int C1_WMM = 0x94;
	private final static int C1_MACRO = 0x95;
	private final static int C1_CSI = 0x9B;
	private final static int C1_TIME = 0x9D;

	/**
	 * Indexed by the raw byte. Only 0x20..0x7E and 0xA1..0xFE are filled, and getCaption reads
	 * this table only inside those ranges, so the unset entries (char 0) are never emitted. Most
	 * upper entries map to the same code point, with a few replaced by other code points.
	 */
	private static char[] latin = new char[256];
	/**
	 * Filled only at 0x21, 0x30..0x37 and 0x40..0x4B, exactly the indexes that getCaption's SS3
	 * check allows.
	 */
	private static char[] SS3_char = new char[256];

	// init the charset while loading the class
	static
	{
		latin[0x20] = ' ';
		latin[0x21] = '!';
		latin[0x22] = '"';
		latin[0x23] = '#';
		latin[0x24] = '$';
		latin[0x25] = '%';
		latin[0x26] = '&';
		latin[0x27] = '\'';
		latin[0x28] = '(';
		latin[0x29] = ')';
		latin[0x2a] = '*';
		latin[0x2b] = '+';
		latin[0x2c] = ',';
		latin[0x2d] = '-';
		latin[0x2e] = '.';
		latin[0x2f] = '/';
		latin[0x30] = '0';
		latin[0x31] = '1';
		latin[0x32] = '2';
		latin[0x33] = '3';
		latin[0x34] = '4';
		latin[0x35] = '5';
		latin[0x36] = '6';
		latin[0x37] = '7';
		latin[0x38] = '8';
		latin[0x39] = '9';
		latin[0x3a] = ':';
		latin[0x3b] = ';';
		latin[0x3c] = '<';
		latin[0x3d] = '=';
		latin[0x3e] = '>';
		latin[0x3f] = '?';
		latin[0x40] = '@';
		latin[0x41] = 'A';
		latin[0x42] = 'B';
		latin[0x43] = 'C';
		latin[0x44] = 'D';
		latin[0x45] = 'E';
		latin[0x46] = 'F';
		latin[0x47] = 'G';
		latin[0x48] = 'H';
		latin[0x49] = 'I';
		latin[0x4a] = 'J';
		latin[0x4b] = 'K';
		latin[0x4c] = 'L';
		latin[0x4d] = 'M';
		latin[0x4e] = 'N';
		latin[0x4f] = 'O';
		latin[0x50] = 'P';
		latin[0x51] = 'Q';
		latin[0x52] = 'R';
		latin[0x53] = 'S';
		latin[0x54] = 'T';
		latin[0x55] = 'U';
		latin[0x56] = 'V';
		latin[0x57] = 'W';
		latin[0x58] = 'X';
		latin[0x59] = 'Y';
		latin[0x5a] = 'Z';
		latin[0x5b] = '[';
		latin[0x5c] = '\\';
		latin[0x5d] = ']';
		latin[0x5e] = '^';
		latin[0x5f] = '_';
		latin[0x60] = '`';
		latin[0x61] = 'a';
		latin[0x62] = 'b';
		latin[0x63] = 'c';
		latin[0x64] = 'd';
		latin[0x65] = 'e';
		latin[0x66] = 'f';
		latin[0x67] = 'g';
		latin[0x68] = 'h';
		latin[0x69] = 'i';
		latin[0x6a] = 'j';
		latin[0x6b] = 'k';
		latin[0x6c] = 'l';
		latin[0x6d] = 'm';
		latin[0x6e] = 'n';
		latin[0x6f] = 'o';
		latin[0x70] = 'p';
		latin[0x71] = 'q';
		latin[0x72] = 'r';
		latin[0x73] = 's';
		latin[0x74] = 't';
		latin[0x75] = 'u';
		latin[0x76] = 'v';
		latin[0x77] = 'w';
		latin[0x78] = 'x';
		latin[0x79] = 'y';
		latin[0x7a] = 'z';
		latin[0x7b] = '{';
		latin[0x7c] = '|';
		latin[0x7d] = '}';
		latin[0x7e] = '~';

		latin[0xa1] = 0xa1;
		latin[0xa2] = 0xa2;
		latin[0xa3] = 0xa3;
		latin[0xa4] = 0x20ac;
		latin[0xa5] = 0xa5;
		latin[0xa6] = 0x160;
		latin[0xa7] = 0xa7;
		latin[0xa8] = 0x161;
		latin[0xa9] = 0xa9;
		latin[0xaa] = 0xaa;
		latin[0xab] = 0xab;
		latin[0xac] = 0xac;
		latin[0xad] = 0xff;
		latin[0xae] = 0xae;
		latin[0xaf] = 0xaf;
		latin[0xb0] = 0xb0;
		latin[0xb1] = 0xb1;
		latin[0xb2] = 0xb2;
		latin[0xb3] = 0xb3;
		latin[0xb4] = 0x17d;
		latin[0xb5] = 0x3bc;
		latin[0xb6] = 0xb6;
		latin[0xb7] = 0xb7;
		latin[0xb8] = 0x17e;
		latin[0xb9] = 0xb9;
		latin[0xba] = 0xba;
		latin[0xbb] = 0xbb;
		latin[0xbc] = 0x152;
		latin[0xbd] = 0x153;
		latin[0xbe] = 0x178;
		latin[0xbf] = 0xbf;
		latin[0xc0] = 0xc0;
		latin[0xc1] = 0xc1;
		latin[0xc2] = 0xc2;
		latin[0xc3] = 0xc3;
		latin[0xc4] = 0xc4;
		latin[0xc5] = 0xc5;
		latin[0xc6] = 0xc6;
		latin[0xc7] = 0xc7;
		latin[0xc8] = 0xc8;
		latin[0xc9] = 0xc9;
		latin[0xca] = 0xca;
		latin[0xcb] = 0xcb;
		latin[0xcc] = 0xcc;
		latin[0xcd] = 0xcd;
		latin[0xce] = 0xce;
		latin[0xcf] = 0xcf;
		latin[0xd0] = 0xd0;
		latin[0xd1] = 0xd1;
		latin[0xd2] = 0xd2;
		latin[0xd3] = 0xd3;
		latin[0xd4] = 0xd4;
		latin[0xd5] = 0xd5;
		latin[0xd6] = 0xd6;
		latin[0xd7] = 0xd7;
		latin[0xd8] = 0xd8;
		latin[0xd9] = 0xd9;
		latin[0xda] = 0xda;
		latin[0xdb] = 0xdb;
		latin[0xdc] = 0xdc;
		latin[0xdd] = 0xdd;
		latin[0xde] = 0xde;
		latin[0xdf] = 0xdf;
		latin[0xe0] = 0xe0;
		latin[0xe1] = 0xe1;
		latin[0xe2] = 0xe2;
		latin[0xe3] = 0xe3;
		latin[0xe4] = 0xe4;
		latin[0xe5] = 0xe5;
		latin[0xe6] = 0xe6;
		latin[0xe7] = 0xe7;
		latin[0xe8] = 0xe8;
		latin[0xe9] = 0xe9;
		latin[0xea] = 0xea;
		latin[0xeb] = 0xeb;
		latin[0xec] = 0xec;
		latin[0xed] = 0xed;
		latin[0xee] = 0xee;
		latin[0xef] = 0xef;
		latin[0xf0] = 0xf0;
		latin[0xf1] = 0xf1;
		latin[0xf2] = 0xf2;
		latin[0xf3] = 0xf3;
		latin[0xf4] = 0xf4;
		latin[0xf5] = 0xf5;
		latin[0xf6] = 0xf6;
		latin[0xf7] = 0xf7;
		latin[0xf8] = 0xf8;
		latin[0xf9] = 0xf9;
		latin[0xfa] = 0xfa;
		latin[0xfb] = 0xfb;
		latin[0xfc] = 0xfc;
		latin[0xfd] = 0xfd;
		latin[0xfe] = 0xfe;

		SS3_char[0x21] = 0x266a;
		SS3_char[0x30] = 0xa4;
		SS3_char[0x31] = 0xa6;
		SS3_char[0x32] = 0xa8;
		SS3_char[0x33] = 0xb4;
		SS3_char[0x34] = 0xb8;
		SS3_char[0x35] = 0xbc;
		SS3_char[0x36] = 0xbd;
		SS3_char[0x37] = 0xbe;
		SS3_char[0x40] = 0x2026;
		SS3_char[0x41] = 0x2588;
		SS3_char[0x42] = 0x2018;
		SS3_char[0x43] = 0x2019;
		SS3_char[0x44] = 0x201c;
		SS3_char[0x45] = 0x201d;
		SS3_char[0x46] = 0x2022;
		SS3_char[0x47] = 0x2122;
		SS3_char[0x48] = 0x215b;
		SS3_char[0x49] = 0x215c;
		SS3_char[0x4a] = 0x215d;
		SS3_char[0x4b] = 0x215e;
	}

	/**
	 * Reads bytes until pos reaches nSize. Every parameter byte read inside a control case also
	 * advances pos, so nSize counts command bytes and text bytes alike. Example: bytes 0x41 0x20
	 * 0x42 with nSize 3 give " A", then " A " (the space is not the last byte), then " A B", and
	 * finally the trailing space makes " A B ".
	 */
	public static String getCaption(final BitStream Str, final int nSize) throws BitStreamException
	{

		StringBuilder StrBuilder = new StringBuilder();
		StrBuilder.append(" ");
		// Tracks the last character appended so that line breaks and the final trailing space
		// avoid doubling spaces.
		char nLastChar = ' ';
		for (int pos = 0; pos < nSize; pos++)
		{
			int d = Str.getBits(8);

			if ((d >= 0x20 && d <= 0x7e) || (d >= 0xa1 && d <= 0xfe))
			{
				// skip excessive spaces
				if (latin[d] != ' ')
				{
					StrBuilder.append(latin[d]);

					nLastChar = latin[d];
				}
				else
				{
					// A space in the final byte position is dropped, so text never ends with a
					// space taken from the input itself.
					if (pos + 1 < nSize)
					{
						StrBuilder.append(latin[d]);
						nLastChar = latin[d];
					}
				}

			}
			else
			{
				int p1;
				int p2;
				switch (d)
				{
				case C0_NULL:
					break;
				case C0_CS:
					// new sentence
					StrBuilder = new StringBuilder();
					if (pos + 1 < nSize)
					{
						StrBuilder.append(" ");
						nLastChar = ' ';
					}
					Logger.cc(TAG, "Command CS: " + d);
					break;
				case C0_APR:
					// new paragraph
					if (StrBuilder.length() > 1)
					{
						if (pos + 1 < nSize)
						{
							if (nLastChar == ' ')
								StrBuilder.append("\n ");
							else
								StrBuilder.append(" \n ");
							nLastChar = ' ';
						}
					}
					Logger.cc(TAG, "Command APR: " + d);
					break;
				case C0_APS:
					// new paragraph with paragraph / block coordinates
					p1 = Str.getBits(8);
					pos += 1;
					p2 = Str.getBits(8);
					pos += 1;
					Logger.cc(TAG, "Command APS: " + d + "   p1: " + p1 + "   p2: " + p2);
					if (StrBuilder.length() > 1)
					{
						if (pos + 1 < nSize)
						{
							if (nLastChar == ' ')
								StrBuilder.append("\n ");
							else
								StrBuilder.append(" \n ");
							nLastChar = ' ';
						}
					}
					break;
				case C0_SS3:
					p1 = Str.getBits(8);
					pos += 1;
					Logger.cc(TAG, "Command SS3: " + d + "      pos: " + p1);
					// Codes outside the populated SS3 indexes are consumed but add nothing.
					if ((p1 == 0x21) || ((p1 >= 0x30) && (p1 <= 0x37)) || ((p1 >= 0x40) && (p1 <= 0x4b)))
					{
						StrBuilder.append(SS3_char[p1]);
						nLastChar = SS3_char[p1];
					}
					break;
				// WHF, SSZ and MSZ take no parameter byte. SZX, FLC, POL, WMM and MACRO take
				// exactly one.
				case C1_WHF:
					Logger.cc(TAG, "Command WHF: " + d);
					break;
				case C1_SSZ:
					Logger.cc(TAG, "Command SSZ: " + d);
					break;
				case C1_MSZ:
					Logger.cc(TAG, "Command MSZ: " + d);
					break;
				case C1_SZX:
					p1 = Str.getBits(8);
					pos += 1;
					Logger.cc(TAG, "Command SZX: " + d + "   p1: " + p1);
					break;
				case C1_COL:
					p1 = Str.getBits(8);
					pos += 1;
					p2 = -1;
					// COL reads a second parameter only when the first is 0x20. Otherwise p2 stays
					// -1 for the log.
					if (p1 == 0x20)
					{
						p2 = Str.getBits(8);
						pos += 1;
					}
					Logger.cc(TAG, "Command COL: " + d + "   p1: " + p1 + "   p2: " + p2);
					break;
				case C1_FLC:
					p1 = Str.getBits(8);
					pos += 1;
					Logger.cc(TAG, "Command FLC: " + d + "   p1: " + p1);
					break;
				case C1_CDC:
					p2 = -1;
					p1 = Str.getBits(8);
					pos += 1;
					// CDC reads a second parameter unless the first is 0x40 or 0x4F.
					if (p1 != 0x40 && p1 != 0x4f)
					{
						p2 = Str.getBits(8);
						pos += 1;
					}
					Logger.cc(TAG, "Command CDC: " + d + "   p1: " + p1 + "  p2: " + p2);
					break;
				case C1_POL:
					p1 = Str.getBits(8);
					pos += 1;
					Logger.cc(TAG, "Command POL: " + d + "   p1: " + p1);
					break;
				case C1_WMM:
					p1 = Str.getBits(8);
					pos += 1;
					Logger.cc(TAG, "Command WMM: " + d + "   p1: " + p1);
					break;
				case C1_MACRO:
					p1 = Str.getBits(8);
					pos += 1;
					Logger.cc(TAG, "Command MACRO: " + d + "   p1: " + p1);
					break;
				case C1_CSI:
					// search corresponding CSI termination character
					boolean found = false;
					// Keeps consuming bytes, each counted in pos, until one is in mCSIFinalChar.
					// This loop does not test pos against nSize.
					while (!found)
					{
						p1 = Str.getBits(8);
						pos += 1;
						if (mCSIFinalChar.contains(p1))
							found = true;
					}
					Logger.cc(TAG, "Command CSI: " + d);
					break;
				case C1_TIME:
					p1 = Str.getBits(8);
					pos += 1;
					// After 0x20 or 0x28, exactly one more byte follows. For any other first
					// parameter, bytes are read until one falls in 0x40..0x43, and that byte ends
					// the command.
					if ((p1 == 0x20) || (p1 == 0x28))
					{
						p2 = Str.getBits(8);
						pos += 1;
					}
					else
					{
						p2 = Str.getBits(8);
						pos += 1;
						while ((p2 < 0x40) || (p2 > 0x43))
						{
							p2 = Str.getBits(8);
							pos += 1;
						}
					}
					Logger.cc(TAG, "Command TIME: " + d);
					break;
				default:
					// An unknown code consumes only its own byte and is logged in hex.
					Logger.cc(TAG, "TODO   pos: 0x" + String.format("%02x", d));
				}
			}
		}

		// An empty builder can occur only after a CS on the final byte. In that case no space is
		// added and the result is empty.
		if (StrBuilder.length() > 0 && nLastChar != ' ')
			StrBuilder.append(" ");
		// Input that produced no visible text yields "" instead of a lone space.
		if (StrBuilder.length() == 1 && StrBuilder.charAt(0) == ' ')
			StrBuilder.deleteCharAt(0);

		// Collapses any run of two or more spaces, for example from a space placed before a " \n "
		// break, into a single space.
		String Str_Caption = StrBuilder.toString().replaceAll(" {2,}", " ");

		return Str_Caption;
	}

	/**
	 * Declared after getCaption but filled by its own static block during class initialization, so
	 * the set is complete before any call.
	 */
	private final static HashSet<Integer> mCSIFinalChar = new HashSet<Integer>();
	static
	{
		mCSIFinalChar.add(0x42);
		mCSIFinalChar.add(0x53);
		mCSIFinalChar.add(0x54);
		mCSIFinalChar.add(0x56);
		mCSIFinalChar.add(0x57);
		mCSIFinalChar.add(0x58);
		mCSIFinalChar.add(0x59);
		mCSIFinalChar.add(0x5b);
		mCSIFinalChar.add(0x5c);
		mCSIFinalChar.add(0x5d);
		mCSIFinalChar.add(0x5e);
		mCSIFinalChar.add(0x5f);
		mCSIFinalChar.add(0x61);
		mCSIFinalChar.add(0x62);
		mCSIFinalChar.add(0x63);
		mCSIFinalChar.add(0x64);
		mCSIFinalChar.add(0x65);
		mCSIFinalChar.add(0x66);
		mCSIFinalChar.add(0x68);
		mCSIFinalChar.add(0x69);
		mCSIFinalChar.add(0x6e);
		mCSIFinalChar.add(0x6f);
	}

}
