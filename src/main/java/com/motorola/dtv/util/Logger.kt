package com.motorola.dtv.util

import android.util.Log
import com.motorola.dtv.isdbt.TSPackage
import com.motorola.dtv.player.ChannelController
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.max

/**
 * A Logger in the DTV context is actually a development aid that knows what kind of useful
 * information is wanted and enables it only when need.
 *
 *
 *
 * Different types of logs:
 *
 *  * 'useless' logs: normal logs (d, e, i) that are good for loading code when development but
 * are kept in the  code when finished. Those logs are created for knowing how the code is flowing
 * and are only enabled if [.DEBUG_ENABLED] is set to `true`.
 *  * 'packet' logs: those logs are packets that have been refused or could not be parsed by the
 * parser to determine what TSPacket are really not parsable and could be checked against the
 * ISDB standard. They are kept at all time in the code, but the same way as 'useless' logs,
 * it is disabled by default.
 *
 */
object Logger {
    private const val APP_TAG = "DTV"
    private const val APP_TAG_PARSER = "DTV - PARSER"
    private const val APP_TAG_STACK = "DTV - STACK"


    /**
     * This sizes both padding tables and sets the column where aligned values start.
     */
    private const val DOTS_MAX = 60
    private const val INDENT_LEVELS = 50
    private const val CLASS_STACK_INDEX = 3

    /**
     * Enable or disable DEBUG, actually if the log will be considered.
     */
    @JvmField
    val DEBUG_ENABLED = false

    private const val CAPTION_LOG_ENABLED = false

    /**
     * Save packets that could not be parsed into files in the log directory.
     */
    @JvmField
    val SAVE_ERROR_PACKETS = DEBUG_ENABLED and true

    /**
     * Enable or disable DEBUG for the carousel package.
     */
    @JvmField
    val CAROUSEL_LOG_ENABLED = DEBUG_ENABLED and true

    /**
     * log the ES parser
     */
    const val SHOW_ES_LOG = false

    /**
     * This equals DEBUG_ENABLED while the literal is true. Setting the literal to false silences
     * only the indented p(tag, indent, msg) messages.
     */
    private val SHOW_PARSER_LOG = DEBUG_ENABLED and true

    /**
     * Indentation and alignment padding for the parser logs
     */
    private val mTabs = tabs
    /**
     * tabs and dots are getters that rebuild their arrays on every read. mTabs and mDots keep one
     * copy that every log call reuses.
     */
    private val mDots = dots

    private val ANONYMOUS_CLASS_PATTERN = Pattern.compile("(\\$\\d+)+$")

    private const val PACKETS_EXTENSION = ".packet"

    private val tabs: Array<String?>
        get() {
            // Only the first INDENT_LEVELS slots are filled. Entry i holds 2 * (i + 1) spaces, so
            // indent 0 already prints two spaces and indent 2 prints six. An indent below 0, or
            // DOTS_MAX and above, throws ArrayIndexOutOfBoundsException.
            val tabsArray = arrayOfNulls<String>(DOTS_MAX)
            val buffer = StringBuffer()
            for (i in 0 until INDENT_LEVELS) {
                buffer.append("  ")
                tabsArray[i] = buffer.toString()
            }
            return tabsArray
        }

    private val dots: Array<String?>
        get() {
            val dotsArray = arrayOfNulls<String>(DOTS_MAX)
            var buffer = ""
            for (i in 0 until DOTS_MAX) {
                buffer += "."
                // Entry i holds i + 1 dots followed by ": ", so index 2 is "...: ".
                dotsArray[i] = "$buffer: "
            }
            return dotsArray
        }

    /**
     * The block runs only when DEBUG_ENABLED is true, so any work inside it is skipped when it is
     * false.
     */
    private fun inDebug(function: () -> Unit) {
        if (DEBUG_ENABLED) function()
    }

    /**
     * Logs debug.
     *
     * @param msg debug message
     */
    @JvmStatic
    fun d(msg: String) {
        // The check skips the Log call, but the caller has already built msg. The lambda overload
        // of d avoids that work.
        if (DEBUG_ENABLED) {
            Log.d(APP_TAG, msg)
        }
    }

    /**
     * Logs tagged debug.
     *
     * @param tag tag
     * @param msg debug message
     */
    @JvmStatic
    fun d(tag: String, msg: String) {
        if (DEBUG_ENABLED) {
            Log.d(APP_TAG, "[$tag] $msg")
        }
    }

    /**
     * Logs info.
     *
     * @param msg info message
     */
    @JvmStatic
    fun i(msg: String) {
        Log.i(APP_TAG, msg)
    }

    /**
     * Logs tagged info.
     *
     * @param tag tag
     * @param msg info message
     */
    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(APP_TAG, "[$tag] $msg")
    }

    /**
     * Logs error.
     *
     * @param msg info message
     */
    @JvmStatic
    fun e(msg: String) {
        Log.e(APP_TAG, msg)
    }

    /**
     * Logs tagged error.
     *
     * @param tag logging tag
     * @param msg error message
     */
    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(APP_TAG, "[$tag] $msg")
    }

    /**
     * Logs tagged error stack.
     *
     * @param tag tag
     * @param e   error stack to be logged
     */
    @JvmStatic
    fun e(tag: String, e: Throwable) {
        // A separate tag lets stack traces be filtered apart from ordinary messages.
        Log.e(APP_TAG_STACK, "[$tag] ", e)
    }

    /**
     * Logs tagged carousel info.
     *
     * @param tag tag
     * @param msg info message
     */
    @JvmStatic
    fun c(tag: String, msg: String) {
        if (CAROUSEL_LOG_ENABLED) {
            Log.d(APP_TAG_PARSER, "[$tag] $msg")
        }
    }

    /**
     * A useful function to transforms a byte array in hexadecimal string. A spaces will be used to
     * separate the values.
     *
     *
     * The final format is like that:
     *
     * <pre>
     * 0x38 0x3b 0x0c 0x42 0x32 0x34 0x00 0x00
     */
    @JvmStatic
    @JvmOverloads
    fun bytesToHex(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): String {
        val stringBuilder = StringBuilder(length * 2)
        // offset + length must stay within bytes or this throws. A length of 0 yields an empty
        // string.
        for (i in offset until offset + length) {
            // Every value after the first is preceded by one space, for example "0x0c 0xff".
            if (i != offset) stringBuilder.append(" 0x") else stringBuilder.append("0x")
            // Masking with 0xFF stops sign extension, so byte -1 prints as "ff", not "ffffffff".
            stringBuilder.append(String.format("%02x", bytes[i].toInt() and 0xFF))
        }
        return stringBuilder.toString()
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED]
     *
     * @param msg debug message
     */
    @JvmStatic
    fun p(msg: String) {
        if (DEBUG_ENABLED) {
            Log.d(APP_TAG_PARSER, msg)
        }
    }

    /**
     * This kind of debug will only been printed when [Logger.CAROUSEL_LOG_ENABLED] NOTE: does
     * not require [Logger.DEBUG_ENABLED]
     *
     * @param msg debug message
     */
    @JvmStatic
    fun c(msg: String) {
        // CAROUSEL_LOG_ENABLED is DEBUG_ENABLED and true, so carousel output stays silent whenever
        // DEBUG_ENABLED is false.
        if (CAROUSEL_LOG_ENABLED) {
            Log.d(APP_TAG_PARSER, msg)
        }
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED].
     *
     * @param tag      string with the current method, to simplify the use of this function
     * @param variable string with the variable name
     * @param value    string with the variable value
     */
    @JvmStatic
    fun p(tag: String, variable: String, value: String) {
        p(tag, 0, variable, value)
    }

    /**
     * Indented parser message, printed only when [Logger.DEBUG_ENABLED] and the parser log are on.
     *
     * @param tag    string with the current method
     * @param indent the indent level to show code nesting
     * @param msg    debug message
     */
    @JvmStatic
    fun p(tag: String, indent: Int, msg: String) {
        if (DEBUG_ENABLED && SHOW_PARSER_LOG) {
            Log.d(APP_TAG_PARSER, "$tag ${mTabs[indent]}$msg")
        }
    }

    /**
     * Indented carousel message, printed only when [Logger.CAROUSEL_LOG_ENABLED].
     *
     * @param tag    string with the current method
     * @param indent the indent level to show code nesting
     * @param msg    debug message
     */
    @JvmStatic
    fun c(tag: String, indent: Int, msg: String) {
        if (CAROUSEL_LOG_ENABLED) {
            Log.d(APP_TAG_PARSER, "$tag ${mTabs[indent]}$msg")
        }
    }

    /**
     * This kind of debug will only been printed when [Logger.CAROUSEL_LOG_ENABLED]
     *
     * @param tag      string with the current method, to simplify the use of this function
     * @param indent   the indent level to show code nesting
     * @param variable string with the variable name
     * @param value    string with the variable value
     */
    @JvmStatic
    fun c(tag: String, indent: Int, variable: String, value: String) {
        if (CAROUSEL_LOG_ENABLED) {
            pAligned("$tag ${mTabs[indent]}$variable", value)
        }
    }

    @JvmStatic
    fun c(tag: String, indent: Int, variable: String, value: Int) {
        if (CAROUSEL_LOG_ENABLED) {
            pAligned("$tag ${mTabs[indent]}$variable", value.toString())
        }
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED]
     *
     * @param tag      string with the function TAG that is being analyzed (it is easily obtained from
     * the parameter)
     * @param variable string with the variable name
     * @param value    int with the variable value
     */
    @JvmStatic
    fun p(tag: String, variable: String, value: Int) {
        p(tag, 0, variable, value)
    }

    @JvmStatic
    fun p(tag: String, variable: String, value: Boolean) {
        p(tag, 0, variable, value)
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED]
     *
     * @param tag      string with the function TAG that is being analyzed (it is easily obtained from
     * the parameter)
     * @param variable string with the variable name
     * @param value    int with the variable value
     */
    @JvmStatic
    fun phex(tag: String, variable: String, value: Int) {
        phex(tag, 0, variable, value)
    }

    @JvmStatic
    fun chex(tag: String, indent: Int, variable: String, value: Int) {
        if (CAROUSEL_LOG_ENABLED) {
            pAligned("$tag ${mTabs[indent]}$variable", "0x" + String.format("%02x", value))
        }
    }

    @JvmStatic
    fun chex(tag: String, indent: Int, variable: String, value: Int, len: Int) {
        if (CAROUSEL_LOG_ENABLED) {
            // The digit count works as in phex, so len 5 gives 2 digits.
            val nibbles = (len + 3) / 4
            pAligned("$tag ${mTabs[indent]}$variable", "0x" + String.format("%0" + nibbles + "x", value))
        }
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED]
     *
     * @param tag      string with the function TAG that is being analyzed (it is easily obtained from
     * the parameter)
     * @param variable string with the variable name
     * @param value    int with the variable value
     * @param len      int with the number of bits of this value
     */
    @JvmStatic
    fun phex(tag: String, variable: String, value: Int, len: Int) {
        phex(tag, 0, variable, value, len)
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED]
     *
     * @param tag      string with the function TAG that is being analyzed (it is easily obtained from
     * the parameter)
     * @param indent   the indent level to show code nesting
     * @param variable string with the variable name
     * @param value    string with the variable value
     */
    @JvmStatic
    fun p(tag: String, indent: Int, variable: String, value: String) {
        if (DEBUG_ENABLED) {
            pAligned("$tag ${mTabs[indent]}$variable", value)
        }
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED]
     *
     * @param tag      string with the function TAG that is being analyzed (it is easily obtained from
     * the parameter)
     * @param indent   the indent level to show code nesting
     * @param variable string with the variable name
     * @param value    int with the variable value
     */
    @JvmStatic
    fun p(tag: String, indent: Int, variable: String, value: Int) {
        if (DEBUG_ENABLED) {
            pAligned("$tag ${mTabs[indent]}$variable", "" + value)
        }
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED]
     *
     * @param tag      string with the function TAG that is being analyzed (it is easily obtained from
     * the parameter)
     * @param indent   the indent level to show code nesting
     * @param variable string with the variable name
     * @param value    long with the variable value
     */
    @JvmStatic
    fun p(tag: String, indent: Int, variable: String, value: Long) {
        if (DEBUG_ENABLED) {
            pAligned("$tag ${mTabs[indent]}$variable", "" + value)
        }
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED]
     *
     * @param tag      string with the function TAG that is being analyzed (it is easily obtained from
     * the parameter)
     * @param indent   the indent level to show code nesting
     * @param variable string with the variable name
     * @param value    boolean with the variable value
     */
    @JvmStatic
    fun p(tag: String, indent: Int, variable: String, value: Boolean) {
        if (DEBUG_ENABLED) {
            pAligned("$tag ${mTabs[indent]}$variable", "" + value)
        }
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED]
     *
     * @param tag      string with the function TAG that is being analyzed (it is easily obtained from
     * the parameter)
     * @param indent   the indent level to show code nesting
     * @param variable string with the variable name
     * @param value    int with the variable value
     */
    @JvmStatic
    fun phex(tag: String, indent: Int, variable: String, value: Int) {
        if (DEBUG_ENABLED) {
            // %02x only sets a minimum width: 5 prints as "0x05", while 0x1234 prints as "0x1234".
            pAligned("$tag ${mTabs[indent]}$variable", "0x" + String.format("%02x", value))
        }
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED]
     *
     * @param tag      string with the function TAG that is being analyzed (it is easily obtained from
     * the parameter)
     * @param indent   the indent level to show code nesting
     * @param variable string with the variable name
     * @param value    byte with the variable value
     */
    @JvmStatic
    fun phex(tag: String, indent: Int, variable: String, value: Byte) {
        if (DEBUG_ENABLED) {
            // Unlike the Int overload this does not pad, so byte 10 prints as "0xa".
            pAligned("$tag ${mTabs[indent]}$variable", "0x" + Integer.toHexString(value.toInt() and 0xFF))
        }
    }

    /**
     * This kind of debug will only been printed when [Logger.DEBUG_ENABLED]
     *
     * @param tag      string with the function TAG that is being analyzed (it is easily obtained from
     * the parameter)
     * @param indent   the indent level to show code nesting
     * @param variable string with the variable name
     * @param value    int with the variable value
     * @param len      int with the number of bits of this value
     */
    @JvmStatic
    fun phex(tag: String, indent: Int, variable: String, value: Int, len: Int) {
        if (DEBUG_ENABLED) {
            // There is one hex digit per four bits, rounded up. len 13 gives 4 digits, so 0xabc
            // prints as "0x0abc". A negative value still prints as eight digits.
            val nibbles = (len + 3) / 4
            pAligned("$tag ${mTabs[indent]}$variable", "0x" + String.format("%0" + nibbles + "x", value))
        }
    }

    /**
     * NOTE: callers must check the log flag first
     */
    private fun pAligned(varName: String, varValue: String) {
        // The name plus its dots spans 61 characters whenever the name is at most 60 long, so
        // values line up. A 20-character name picks index 40, which gives 41 dots and then ": ".
        // Callers always prefix the tag, a space and at least two indent spaces, so the index
        // never reaches DOTS_MAX. A name longer than 60 falls back to index 0, a single dot.
        Log.d(APP_TAG_PARSER, "$varName${mDots[max(DOTS_MAX - varName.length, 0)]}$varValue")
    }

    /**
     * Save erroneous packets into a new file in the logDir.
     *
     * @param tableName  String type of tables we are trying to create
     * @param tableId    Integer that defines this table
     * @param packets    List of TSPackage that points to the packets that generated
     * the error.
     * @param stackTrace The stackTrace of the error that prevented this table from
     * being built.
     */
    @JvmStatic
    fun savePackets(tableName: String, tableId: Int, packets: List<TSPackage>, stackTrace: Exception?) {
        // This is off whenever DEBUG_ENABLED is false, since SAVE_ERROR_PACKETS is derived from
        // it.
        if (!SAVE_ERROR_PACKETS) return
        var outputStreamWriter: OutputStreamWriter? = null
        try {
            // A missing file is turned into an IOException so that it shares the single error log
            // below.
            val errorPackets = getFirstAvailableFile(tableName) ?: throw IOException()
            outputStreamWriter = OutputStreamWriter(FileOutputStream(errorPackets), StandardCharsets.UTF_8)
            // The header line holds the table name, the id as at least four hex digits, and the
            // packet count. For example, tableId 66 with 3 packets gives "0x0042 3" after the
            // name.
            outputStreamWriter.append("$tableName 0x${String.format("%04x", tableId)} ${packets.size}")
            for (tsPackage in packets) {
                outputStreamWriter.append('\n')
                val rawPacket = tsPackage.rawPacket
                // Each line is one 188-byte transport stream packet. rawPacket must hold at least
                // 188 bytes, because exactly that many are read.
                outputStreamWriter.append(bytesToHex(rawPacket, 0, 188))
            }
            if (stackTrace != null) {
                // Append the stackTrace
                outputStreamWriter.append('\n')
                outputStreamWriter.append(Log.getStackTraceString(stackTrace))
            }
            outputStreamWriter.flush()
        } catch (ex: IOException) {
            e("DTV", "[savePackets$tableName(" + packets.size + "] error while trying to create and write in a new file.")
        } finally {
            try {
                // Closing the writer also closes the FileOutputStream. A failure here is ignored
                // so that it cannot hide the error already logged.
                outputStreamWriter?.close()
            } catch (ex: IOException) {
                // Do nothing
            }
        }
    }

    private fun getFirstAvailableFile(tableName: String): File? {
        val controller = ChannelController.getInstance()
        // Without a log directory no file is made, and savePackets logs a write error.
        val logDir = controller.logDir ?: return null
        var newFile: File? = null
        for (i in 1..99999) {
            // Locale.US keeps the five-digit counter in ASCII digits whatever the device locale
            // is. Names look like "<tableName>00001.packet".
            newFile = File(logDir.path + "/" + tableName + String.format(Locale.US, "%05d", i) + PACKETS_EXTENSION)
            try {
                // createNewFile returns false when the file already exists. A name taken between
                // the check and the call is therefore skipped, not shared.
                if (!newFile.exists() && newFile.createNewFile()) {
                    return newFile
                }
            } catch (e: IOException) {
                // Any IOException while creating a file stops the search, and savePackets then
                // logs a write error.
                return null
            }
        }
        return newFile
    }

    fun d(tag: String, stringFun: () -> String) = inDebug { d(tag, stringFun()) }
    fun e(tag: String, stringFun: () -> String) = e(tag, stringFun())
    fun i(tag: String, stringFun: () -> String) = i(tag, stringFun())

    /**
     * Returns name of the class from which this method was called.
     * This is useful because you don't need to pass the class name to the Logger.
     *
     * @return name of the class from which this method was called.
     */
    @JvmStatic
    fun getTag(): String {
        val stackTrace = Thread.currentThread().stackTrace
        // Index 3 is taken as the frame of the method that called getTag. Calling it through
        // another helper shifts the frames and returns that helper's class instead.
        var tag = stackTrace[CLASS_STACK_INDEX].className
        val m = ANONYMOUS_CLASS_PATTERN.matcher(tag)
        // Trailing numeric suffixes of anonymous or lambda classes are removed, so "a.b.Foo$1$2"
        // becomes "a.b.Foo". A named nested class such as "Foo$Bar" keeps its "$Bar".
        if (m.find()) {
            tag = m.replaceAll("")
        }
        // Only the part after the last dot is kept. A class with no package keeps its whole name,
        // because lastIndexOf returns -1.
        return tag.substring(tag.lastIndexOf('.') + 1)
    }

    /**
     * This kind of debug will only been printed when [Logger.CAPTION_LOG_ENABLED]
     * NOTE: does not require [Logger.DEBUG_ENABLED]
     *
     * @param msg debug message
     */
    @JvmStatic
    fun cc(tag: String, msg: String) {
        // CAPTION_LOG_ENABLED is a separate constant and is not derived from DEBUG_ENABLED.
        if (CAPTION_LOG_ENABLED) {
            Log.d(APP_TAG_PARSER, "[$tag] $msg")
        }
    }
}
