/*
 * Decodes a descriptor whose payload is a run of two-byte genre entries and prints them as labels.
 * Each entry holds two 4-bit category levels and an 8-bit user byte. The constructor keeps
 * building Content entries from the shared BitStream until the stream's byte position has moved
 * length bytes past where the payload began. Each Content reads its own three fields, and at print
 * time the first level picks a category label and, together with the second, a subcategory label.
 * The outer print writes the common header through the base class and then each entry one level
 * deeper.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the entries in stream order; the tag and length fields live in the base class, which
 * prints them before the entries.
 */
public class ContentDescriptor extends Descriptor {

    /**
     * The base class's tag switch also uses 0x54 as a case label, so changing it changes which tag
     * reaches this constructor.
     */
    public static final int TAG_VALUE = 0x54;
    /**
     * Filled only by the constructor; stays empty when the payload length is zero because the loop
     * condition fails at once.
     */
    private final List<Content> mContents = new ArrayList<>();

    /**
     * Expects the stream to sit just after the tag and length bytes, which the caller has already
     * read; length counts only payload bytes.
     */
    public ContentDescriptor(final int tag, final int length, final BitStream bs) throws BitStreamException {
        super(tag, length);
        // The start offset is taken before any entry is read so the loop bound covers exactly the
        // payload. Example: start 40 and length 4 give a bound of 44, so two 16-bit entries are
        // read.
        final int _start = bs.getCurrentByte();
        // The check runs before each entry, so the loop stops once the position reaches the bound,
        // and an entry is always read whole.
        while (bs.getCurrentByte() < _start + length){
            mContents.add(new Content(bs));
        }
    }

    /**
     * One decoded entry; it keeps the raw numbers and turns them into labels only when printed.
     */
    private static class Content{
        /**
         * Labels for the first level, indexed directly by its value; the sixteen entries cover
         * every value from 0 to 15 that a 4-bit read can give.
         */
        private static final String[] CATEGORY = new String[]{
                "Jornalismo", // 00
                "Esportes", // 01
                "Educativo", // 02
                "Novela", // 03
                "Minissérie", // 04
                "Série/Seriado", // 05
                "Variedade", // 06
                "Reality show", // 07
                "Informação", // 08
                "Humorístico", // 09
                "Infantil", // 10
                "Erótico", // 11
                "Filme", // 12
                "Sorteio/Televendas/Premiação", // 13
                "Debate/Entrevista", // 14
                "Outros" // 15
        };

        /**
         * Labels for the second level, with one row per first-level value and one column per
         * second-level value, so a pair of nibbles selects one label. Every row has sixteen
         * entries ending in "Outros", and many rows repeat the category label in columns that have
         * no specific label. Example: levels 6 and 2 select row 6, column 2, "Musical"; levels 6
         * and 9 land on a repeated entry and print "Variedade".
         */
        private static final String[][] SUB_CATEGORY = new String[][]{
                { // 00
                        "Telejornais",
                        "Reportagem",
                        "Documentário",
                        "Biografia",
                        "Jornalismo",
                        "Jornalismo",
                        "Jornalismo",
                        "Jornalismo",
                        "Jornalismo",
                        "Jornalismo",
                        "Jornalismo",
                        "Jornalismo",
                        "Jornalismo",
                        "Jornalismo",
                        "Jornalismo",
                        "Outros"
                },{ // 01
                        "Esporte",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Esportes",
                        "Outros"
                },{  // 02
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Educativo",
                        "Outros"
                },{ // 03
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Novela",
                        "Outros"
                }, { // 04
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Minissérie",
                        "Outros"
                }, { // 05
                        "Série",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Série/Seriado",
                        "Outros"
                },{ // 06
                        "Auditório",
                        "Show",
                        "Musical",
                        "Making of",
                        "Feminino",
                        "Game show",
                        "Variedade",
                        "Variedade",
                        "Variedade",
                        "Variedade",
                        "Variedade",
                        "Variedade",
                        "Variedade",
                        "Variedade",
                        "Variedade",
                        "Outros"
                }, { // 07
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Reality show",
                        "Outros"
                }, { // 08
                        "Culinária",
                        "Moda",
                        "Rural",
                        "Saúde",
                        "Turístico",
                        "Informação",
                        "Informação",
                        "Informação",
                        "Informação",
                        "Informação",
                        "Informação",
                        "Informação",
                        "Informação",
                        "Informação",
                        "Informação",
                        "Outros"
                }, { // 09
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Humorístico",
                        "Outros"
                }, { // 10
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Infantil",
                        "Outros"
                }, { // 11
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Erótico",
                        "Outros"
                }, { // 12
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Filme",
                        "Outros"
                }, { // 13
                        "Sorteio, Televendas, Premiação",
                        "Sorteio",
                        "Televendas",
                        "Premiação",
                        "Sorteio/Televendas/Premiação",
                        "Sorteio/Televendas/Premiação",
                        "Sorteio/Televendas/Premiação",
                        "Sorteio/Televendas/Premiação",
                        "Sorteio/Televendas/Premiação",
                        "Sorteio/Televendas/Premiação",
                        "Sorteio/Televendas/Premiação",
                        "Sorteio/Televendas/Premiação",
                        "Sorteio/Televendas/Premiação",
                        "Sorteio/Televendas/Premiação",
                        "Sorteio/Televendas/Premiação",
                        "Outros"
                }, { // 14
                        "Debate",
                        "Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Debate/Entrevista",
                        "Outros"
                }, { // 15
                        "Desenho adulto",
                        "Interativo",
                        "Político",
                        "Religioso",
                        "Outros",
                        "Outros",
                        "Outros",
                        "Outros",
                        "Outros",
                        "Outros",
                        "Outros",
                        "Outros",
                        "Outros",
                        "Outros",
                        "Outros",
                        "Outros"
                }
        };

        /** All the following are bit values */
        private final int mContentNibbleLevel1;
        /**
         * Second 4-bit field; used only as a column index into the subcategory table.
         */
        private final int mContentNibbleLevel2;
        /**
         * Read as 8 bits and kept as a number; no table gives it a label.
         */
        private final int mUserByte;

        /**
         * Reads 16 bits in a fixed order: first level, second level, then user byte; reordering
         * these reads would put the wrong bits into each field.
         */
        public Content(final BitStream bs) throws BitStreamException {
            // As a 4-bit read, this value fits the sixteen-entry tables used in print.
            mContentNibbleLevel1 = bs.getBits(4);
            mContentNibbleLevel2 = bs.getBits(4);
            mUserByte = bs.getBits(8);
        }

        /**
         * Resolves both levels through the tables only at print time, so editing a label changes
         * output but not parsing.
         */
        public void print(String prefix, int level) {
            // The first level indexes CATEGORY directly; for example, a value of 12 prints
            // "Filme".
            Logger.p(prefix, level, "Content Nibble Level 1", CATEGORY[mContentNibbleLevel1]);
            // The first level chooses the row again here, so the subcategory is always read
            // relative to the category printed just above.
            Logger.p(prefix, level, "Content Nibble Level 2", SUB_CATEGORY[mContentNibbleLevel1][mContentNibbleLevel2]);
            // The user byte has no label table and is printed as a raw 8-bit hex value.
            Logger.phex(prefix, level, "UserByte", mUserByte, 8);
        }
    }

    /**
     * Header lines come from the base class first; entries are indented one level further so they
     * read as children of this descriptor.
     */
    @Override
    public void print(String prefix, int level) {
        super.print(prefix, level);
        // Entries print in the order they appeared in the payload, since the list was filled in
        // stream order.
        for (Content c : mContents) {
            c.print(prefix, level + 1);
        }
    }
}
