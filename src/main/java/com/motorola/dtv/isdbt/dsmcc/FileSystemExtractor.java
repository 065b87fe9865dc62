/*
 * Rebuilds a directory tree on disk from object carousel modules. A background thread parses each
 * queued module file into BIOP messages. File bodies are written under temporary hex names, and
 * directory messages are kept in memory under the same kind of names. Modules are queued with
 * extractModule, and start supplies the srg location and transaction id the tree is built from.
 * The tree is built only after stopWhenDone, once the queue has drained: folders are created,
 * temporary files are renamed to their entry names, and the listener is called. Callers and the
 * thread share the queue, state and directory map through mLock; abort drops queued work and
 * stored directories.
 */
package com.motorola.dtv.isdbt.dsmcc;

import com.motorola.dtv.isdbt.dsmcc.model.BIOPDirectoryEntry;
import com.motorola.dtv.isdbt.dsmcc.model.BIOPDirectoryMessage;
import com.motorola.dtv.isdbt.dsmcc.model.BIOPFileMessage;
import com.motorola.dtv.isdbt.dsmcc.model.BIOPMessageHeader;
import com.motorola.dtv.isdbt.dsmcc.model.BIOPObjectLocation;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.memory.InvalidMemoryException;
import com.motorola.dtv.memory.MemoryPool;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.parsers.bitstream.FileBitStream;
import com.motorola.dtv.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class FileSystemExtractor
{
    private static final String TAG = FileSystemExtractor.class.getSimpleName();

    /**
     * RUNNING waits for modules, STOPPING drains the queue and then builds the tree, and STOPPED
     * ends the worker loop.
     */
    private enum ThreadState
    {
        STOPPED,
        RUNNING,
        STOPPING
    }

    /**
     * One queued module: the path of its file on disk and its key, which forms the first half of
     * every temporary object name taken from it.
     */
    private static class ModuleData
    {
        String  path;
        long    key;
    }

    public interface FileSystemExtractorListener
    {
        public void onFileSystemExtracted(String path);
    }

    private Queue<ModuleData>               mModuleQueue        = new LinkedList<ModuleData>();
    /**
     * Parsed directory and srg messages keyed by temporary name, kept until processDirectory uses
     * and removes them.
     */
    private Map<String, BIOPDirectoryMessage>  mDirectories   = new HashMap<String, BIOPDirectoryMessage>();
    private Object                          mLock               = new Object();

    /**
     * Volatile because the worker loop reads it outside mLock.
     */
    private volatile ThreadState            mState              = ThreadState.STOPPED;

    private File                            mPath;
    private FileSystemExtractorListener     mListener;
    /**
     * Header and file parsers are reused for every message; only the worker thread touches them.
     */
    private BIOPMessageHeader                  mHeader             = new BIOPMessageHeader();
    private BIOPFileMessage                    mFile               = new BIOPFileMessage();
    private ExtractorThread                 mThread             = new ExtractorThread();
    /**
     * Root of the tree that processDirectory walks; only entries whose transaction id equals
     * mSrgTransactionId are followed.
     */
    private BIOPObjectLocation              mSrgObjectLocation;
    private int                             mSrgTransactionId;

    public FileSystemExtractor(File path, FileSystemExtractorListener listener)
    {
        mPath = path;
        mListener = listener;
    }

    @Override
    protected void finalize() throws Throwable
    {
        synchronized(mLock)
        {
            if (mState != ThreadState.STOPPED)
            {
                mState = ThreadState.STOPPED;
                mLock.notifyAll();
            }
        }
        super.finalize();
    }

    /**
     * Queues a module file and wakes the worker. The worker deletes the file after parsing it,
     * whether parsing succeeded or failed.
     */
    public void extractModule(String path, long moduleKey)
    {
        ModuleData moduleData = new ModuleData();
        moduleData.path = path;
        moduleData.key = moduleKey;

        synchronized(mLock)
        {
            mModuleQueue.add(moduleData);
            mLock.notifyAll();
        }
    }

    /**
     * The srg values must be in place before stopWhenDone lets the worker build the tree.
     */
    public void start(int srgTransactionId, BIOPObjectLocation srgObjectLocation)
    {
        mSrgTransactionId = srgTransactionId;
        mSrgObjectLocation = srgObjectLocation;
        if (!mThread.isAlive())
        {
            // Set before the thread runs, so a stopWhenDone that comes first is not overwritten.
            mState = ThreadState.RUNNING;
            mThread.start();
        }
    }

    public void stopWhenDone()
    {
        synchronized(mLock)
        {
            mState = ThreadState.STOPPING;
            mLock.notifyAll();
        }
    }

    /**
     * Empties the queue and the stored directories at once. A module already being parsed is
     * finished before the loop sees STOPPED, and no listener call follows.
     */
    public void abort()
    {
        synchronized(mLock)
        {
            mState = ThreadState.STOPPED;
            mModuleQueue.clear();
            mLock.notifyAll();
            mDirectories.clear();
        }
    }

    /**
     * Deletes the whole output path; the worker calls this first, so each run starts from an empty
     * folder.
     */
    public void cleanupFileSystem()
    {
        CarouselUtils.deleteRecursive(mPath);
    }

    private class ExtractorThread extends Thread
    {
        private ExtractorThread()
        {
            setName("ExtractorThread");
        }

        @Override
        public void run()
        {
            super.run();


            // Leftover temporary or extracted files from an earlier run would otherwise mix into
            // the new tree.
            cleanupFileSystem();
            CarouselUtils.createPathIfNeeded(mPath);

            Logger.d(TAG, "File system extractor thread started");

            while (mState != ThreadState.STOPPED)
            {
                ModuleData moduleData = null;

                synchronized(mLock)
                {
                    moduleData = mModuleQueue.poll();
                }

                if (moduleData == null)
                {
                    if (mState == ThreadState.RUNNING)
                    {
                        synchronized(mLock)
                        {
                            try
                            {
                                // Rechecking under the lock keeps a module or stopWhenDone that
                                // arrived after the poll from being missed by the wait. An
                                // interrupt is ignored, and the loop simply polls again.
                                if (mModuleQueue.isEmpty() && mState == ThreadState.RUNNING)
                                    mLock.wait();
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    }
                    else if (mState == ThreadState.STOPPING)
                    {
                        synchronized(mLock)
                        {
                            // Holding mLock keeps abort from clearing mDirectories during the
                            // walk. The state then becomes STOPPED, so the loop ends after this
                            // pass.
                            processDirectory(mPath, mSrgObjectLocation);
                            mState = ThreadState.STOPPED;
                        }
                        if (mListener != null)
                        {
                            // Called outside the lock, once per run, only when the queue drained
                            // normally.
                            mListener.onFileSystemExtracted(mPath.getAbsolutePath());
                        }
                    }
                }
                else
                {
                    File file = new File(moduleData.path);
                    FileBitStream bitStream = null;

                    try
                    {
                        bitStream = new FileBitStream(file);

                        // A module holds several BIOP messages back to back, so parsing repeats
                        // until the stream is used up. Only "fil", "dir" and "srg" kinds are
                        // handled; the bodies of other kinds are skipped.
                        while (bitStream.getRemainingBufferLength() > 0)
                        {
                            mHeader.parse(bitStream);
                            mHeader.print(TAG, 0);
                            if (mHeader.getObjectKind().equals("fil"))
                            {
                                mFile.parse(bitStream);
                                mFile.print(TAG, 0);
                                // The body is streamed straight from the module into a temporary
                                // file named from this module's key and the object's key.
                                createFile(getObjectTempName(moduleData.key, mHeader.getObjectKey()), bitStream, mFile.getContentLength());
                            }
                            else if (mHeader.getObjectKind().equals("dir") ||
                                     mHeader.getObjectKind().equals("srg"))
                            {
                                // A new object for each message, unlike mHeader and mFile, because
                                // it is kept in the map after this loop moves on.
                                BIOPDirectoryMessage directory = new BIOPDirectoryMessage();

                                directory.parse(bitStream);
                                directory.print(TAG, 0);

                                synchronized(mLock)
                                {
                                    mDirectories.put(getObjectTempName(moduleData.key, mHeader.getObjectKey()), directory);
                                }
                            }
                            else
                            {
                                // The message size counts from the key length on; the key length,
                                // key, kind length and kind (9 bytes plus the key) are already read.
                                for (int i = 9 + mHeader.getObjectKeyLength(); i < mHeader.getMessageSize(); i++)
                                {
                                    // Example: with a key length of 4 and a message size of 20, i
                                    // runs from 13 to 19, so 7 bytes are skipped.
                                    bitStream.getBits(8);
                                }
                            }
                        }
                    }
                    catch (BitStreamException e)
                    {
                        // Any of these errors abandons the rest of the module. Messages parsed
                        // before the error stay in mDirectories or on disk.
                        Logger.e(TAG, e);
                    }
                    catch (FileNotFoundException e)
                    {
                        Logger.e(TAG, e);
                    }
                    catch (ParserException e)
                    {
                        Logger.e(TAG, e);
                    }
                    catch (InvalidMemoryException e)
                    {
                        Logger.e(TAG, e);
                    }
                    catch (IOException e)
                    {
                        Logger.e(TAG, e);
                    }
                    finally
                    {
                        if (bitStream != null)
                            bitStream.recycle();
                        // The module file is deleted even after a failure, so a bad module is not
                        // kept around.
                        if (!file.delete())
                        {
                            Logger.e(TAG, "File not deleted");
                        }
                    }
                }
            }

            Logger.d(TAG, "File system extractor thread stopped");
        }

        /**
         * Copies contentLength bytes in chunks of up to 4096 through a pooled buffer. Example:
         * 10000 bytes are read as 4096, 4096 and 1808. A length of 0 leaves an empty file.
         */
        private void createFile(String fileName, FileBitStream bitStream, int contentLength) throws InvalidMemoryException, BitStreamException, IOException
        {
            File file = new File(mPath, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] data = null;

            try
            {
                int readLength = 0;
                data = MemoryPool.getInstance().checkOut(4 * 1024);
                while (contentLength > 0)
                {
                    readLength = bitStream.getBytes(data, 0, contentLength > data.length ? data.length : contentLength);
                    fos.write(data, 0, readLength);
                    contentLength -= readLength;
                }
            }
            finally
            {
                if (data != null)
                    MemoryPool.getInstance().checkIn(data);
                fos.close();
            }
        }

        // Temporary name: 16 hex digits of the module key followed by 8 hex digits of the object key
        private String getObjectTempName(long moduleKey, int objectKey)
        {
            // Example: module key 0x1A and object key 2 give "000000000000001a00000002".
            return String.format("%016x%08x", moduleKey, objectKey);
        }

        /**
         * Recursive walk. It looks up the directory stored for this location, creates its folder,
         * moves each matching file entry from its temporary name to its entry name, and recurses
         * into sub-directories with the entry's path.
         */
        private void processDirectory(File path, BIOPObjectLocation location)
        {
            long moduleKey = CarouselUtils.getModuleKey(location.getCarouselId(), location.getModuleId());
            int objectKey = location.getObjectKey();
            String fileName = getObjectTempName(moduleKey, objectKey);
            BIOPDirectoryMessage directory = mDirectories.get(fileName);

            if (directory != null)
            {
                if (!path.mkdirs())
                    Logger.e(TAG, "Directory not created");
                for (BIOPDirectoryEntry entry : directory.getDirectoryEntries())
                {
                    // Entries with a transaction id other than the srg one are skipped entirely.
                    if (entry.getTransactionId() == mSrgTransactionId)
                    {
                        BIOPObjectLocation entryLocation = entry.getObjectLocation();
                        File entryFile = new File(path.getAbsolutePath(), entry.getId());

                        // An entry id such as "../x" resolves outside mPath and is skipped rather
                        // than written there.
                        if (!isWithinBase(entryFile))
                        {
                            Logger.e(TAG, "Directory entry outside of file system path: " + entry.getId());
                            continue;
                        }

                        if (entry.getKind().equals("fil"))
                        {
                            String tempFileName = getObjectTempName(CarouselUtils.getModuleKey(entryLocation.getCarouselId(),  entryLocation.getModuleId()), entryLocation.getObjectKey());
                            File tempFile = new File(mPath.getAbsolutePath(), tempFileName);
                            // Fails and logs if no temporary file was created for that object, for
                            // example when its module was never parsed.
                            if (!tempFile.renameTo(entryFile))
                            {
                                Logger.c(TAG, "Error moving file from " + tempFile.getAbsolutePath() + " to " + entryFile.getAbsolutePath());
                            }
                        }
                        else if (entry.getKind().equals("dir") ||
                                 entry.getKind().equals("srg"))
                        {
                            processDirectory(entryFile, entryLocation);
                        }
                    }
                }
            }
            // Removing each directory after its walk means stored directories that no entry
            // reaches stay in the map.
            mDirectories.remove(fileName);
        }

        private boolean isWithinBase(File file)
        {
            try
            {
                String base = mPath.getCanonicalPath();
                String target = file.getCanonicalPath();
                // The separator is appended so that a base of "out" does not accept "out2/file"
                // through a plain prefix match. A canonicalisation error counts as outside.
                return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            }
            catch (IOException e)
            {
                return false;
            }
        }
    }
}
