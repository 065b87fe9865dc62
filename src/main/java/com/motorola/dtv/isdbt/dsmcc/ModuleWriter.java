/*
 * Assembles carousel modules on disk from their download blocks on a background thread.
 * writeModule copies each block into a pooled buffer and queues it; the thread writes the block at
 * its offset within a file named from the module key. A block flagged as last causes a compressed
 * module to be inflated into a file with the plain name, and the listener then receives the
 * finished file's path. The listener is also told when the thread ends. Callers share the queue
 * and state with the thread through mLock; stopWhenDone lets the queue drain first, while abort
 * drops queued blocks.
 */
package com.motorola.dtv.isdbt.dsmcc;

import com.motorola.dtv.memory.InvalidMemoryException;
import com.motorola.dtv.memory.MemoryPool;
import com.motorola.dtv.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.InflaterInputStream;

public class ModuleWriter
{
    private static final String TAG = ModuleWriter.class.getSimpleName();

    private enum ThreadState
    {
        STOPPED,
        RUNNING,
        STOPPING
    }

    /**
     * moduleBlockSize holds the moduleSize argument and is the stride for block offsets.
     * currentBlockSize is the number of bytes this block writes, and data is a pooled buffer
     * returned after writing.
     */
    private static class ModuleData
    {
        protected long  key;
        protected int   blockNumber;
        protected int   moduleBlockSize;
        public int      currentBlockSize;
        protected byte  data[];
        protected boolean isLastBlock;
        protected boolean compressed;
    }

    public interface ModuleWriterListener
    {
        public void onModuleWritten(String path, long moduleKey);
        public void onWriterStopped();
    }

    private Queue<ModuleData>   mModuleQueue    = new LinkedList<ModuleData>();
    private Object              mLock           = new Object();

    /**
     * Changed by callers under mLock and read by the worker loop.
     */
    private ThreadState         mState          = ThreadState.STOPPED;

    private File                mPath;
    private ModuleWriterListener mListener;
    private ModuleWriterThread  mThread         = new ModuleWriterThread();

    public ModuleWriter(File path, ModuleWriterListener listener)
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
     * moduleData must hold at least moduleSize bytes, since that many are copied so the caller may
     * reuse its array after the call. Blocks are written in the order they are queued.
     */
    public void writeModule(long moduleKey, boolean compressed, int blockNumber, int blockSize, int moduleSize, byte moduleData[], boolean isLastBlock) throws InvalidMemoryException
    {
        ModuleData module = new ModuleData();
        module.key = moduleKey;
        module.compressed = compressed;
        module.blockNumber = blockNumber;
        module.moduleBlockSize = moduleSize;
        module.currentBlockSize = blockSize;
        // The worker returns this buffer to the pool after writing the block, even if the write
        // failed.
        module.data = MemoryPool.getInstance().checkOut(moduleSize);
        System.arraycopy(moduleData, 0, module.data, 0, moduleSize);
        module.isLastBlock = isLastBlock;

        synchronized(mLock)
        {
            mModuleQueue.add(module);
            mLock.notifyAll();
        }
    }

    /**
     * Sets RUNNING before the thread exists, so the worker loop does not end at once.
     */
    public void start()
    {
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
     * Queued blocks are discarded, and the worker stops at its next check. onWriterStopped is
     * still called when the loop ends.
     */
    public void abort()
    {
        synchronized(mLock)
        {
            mState = ThreadState.STOPPED;
            mModuleQueue.clear();
            mLock.notifyAll();
        }
    }

    public void cleanupFileSystem()
    {
        CarouselUtils.deleteRecursive(mPath);
    }

    private class ModuleWriterThread extends Thread
    {
        ModuleWriterThread()
        {
            setName("ModuleWriterThread");
        }

        @Override
        public void run()
        {
            super.run();

            File file;
            RandomAccessFile raFile = null;
            ModuleData module;

            // Each run starts from an empty folder, so blocks from an earlier run cannot be mixed
            // into new files.
            cleanupFileSystem();
            CarouselUtils.createPathIfNeeded(mPath);

            Logger.d(TAG, "Module writer thread started");

            while (mState != ThreadState.STOPPED)
            {
                module = null;

                synchronized(mLock)
                {
                    module = mModuleQueue.poll();
                }

                if (module == null)
                {
                    if (mState == ThreadState.RUNNING)
                    {
                        synchronized(mLock)
                        {
                            try
                            {
                                // The recheck under the lock keeps a block or stop request that
                                // arrived after the poll from being missed. Interrupts are
                                // ignored.
                                if (mModuleQueue.isEmpty() && mState == ThreadState.RUNNING)
                                {
                                    mLock.wait();
                                }
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    }
                    else if (mState == ThreadState.STOPPING)
                    {
                        // Reached only once the queue is empty, so every queued block has been
                        // written before the thread stops.
                        mState = ThreadState.STOPPED;
                    }
                }
                else
                {
                    // Compressed modules collect in a ".compressed" file, leaving the plain name
                    // free for the inflated output.
                    String fileName = module.compressed ? getCompressedFileName(module.key) : getFileName(module.key);
                    file = new File(mPath, fileName);
                    try
                    {
                        // Mode "rw" creates the file if missing. A seek past the end followed by a
                        // write extends the file, so blocks may arrive in any order.
                        raFile = new RandomAccessFile(file, "rw");
                        // Example: block 3 with a moduleSize of 4066 lands at offset 12198.
                        raFile.seek(module.blockNumber * module.moduleBlockSize);
                        raFile.write(module.data, 0, module.currentBlockSize);
                        raFile.close();
                    }
                    catch (FileNotFoundException e)
                    {
                        Logger.e(TAG, "Error opening file for module writing:" + file.getAbsolutePath());
                    }
                    catch (IOException e)
                    {
                        Logger.e(TAG, "Error writing to module:" + file.getAbsolutePath());
                    }
                    finally
                    {
                        if (raFile != null)
                        {
                            try
                            {
                                raFile.close();
                            }
                            catch (IOException e)
                            {
                            }
                            // Reset so that the next block's finally block does not close this
                            // handle again.
                            raFile = null;
                        }
                        try
                        {
                            MemoryPool.getInstance().checkIn(module.data);
                        }
                        catch (InvalidMemoryException e)
                        {
                        }
                    }

                    // Inflation runs only on the block flagged as last. On failure, file becomes
                    // null and the listener is not told. If the buffer checkout throws, file still
                    // points at the compressed file.
                    if (module.isLastBlock && module.compressed)
                    {
                        try
                        {
                            file = uncompressModule(module.key);
                        }
                        catch (InvalidMemoryException e)
                        {
                            Logger.e(TAG, "Memory error while uncompressing module");
                        }
                    }

                    // An uncompressed module is reported as soon as its last block is written,
                    // with the path of the file just written.
                    if (mListener != null && module.isLastBlock && file != null)
                    {
                        mListener.onModuleWritten(file.getAbsolutePath(), module.key);
                    }
                }
            }

            if (mListener != null)
            {
                // Called once when the loop ends, after a normal drain or after abort.
                mListener.onWriterStopped();
            }

            Logger.d(TAG, "Module writer thread stopped");
        }

        private String getFileName(long moduleKey)
        {
            // Example: key 0x1A gives "000000000000001a".
            return String.format("%016x", moduleKey);
        }

        private String getCompressedFileName(long moduleKey)
        {
            return getFileName(moduleKey) + ".compressed";
        }

        /**
         * Inflates the zlib-wrapped ".compressed" file into the plain-named file. It returns that
         * file on success, or null after any open or read error, in which case the compressed file
         * is kept.
         */
        private File uncompressModule(long moduleKey) throws InvalidMemoryException
        {
            boolean success = true;
            InputStream is = null;
            OutputStream os = null;
            String compressedName = getCompressedFileName(moduleKey);
            String uncompressedName = getFileName(moduleKey);
            File compressedFile = new File(mPath, compressedName);
            File uncompressedFile = new File(mPath, uncompressedName);

            try
            {
                is = new InflaterInputStream(new FileInputStream(compressedFile));
            }
            catch (FileNotFoundException e)
            {
                success = false;
                Logger.e(TAG, "Error opening module for decompression: " + compressedName);
            }

            try
            {
                os = new FileOutputStream(uncompressedFile);
            }
            catch (FileNotFoundException e)
            {
                success = false;
                Logger.e(TAG, "Error opening uncompressed module: " + uncompressedName);
            }

            if (is != null && os != null)
            {
                int bytesRead = 0;
                byte[] data = MemoryPool.getInstance().checkOut(4 * 1024);
                try
                {
                    do
                    {
                        // read returns -1 at end of stream, which ends the loop; a 0 result also
                        // ends it.
                        bytesRead = is.read(data);
                        if (bytesRead > 0)
                            os.write(data, 0, bytesRead);
                    }
                    while (bytesRead > 0);
                }
                catch (IOException e)
                {
                    Logger.e(TAG, "Error decompressing module: " + compressedName);
                    success = false;
                }
                finally
                {
                    // The buffer goes back to the pool whether the copy finished or failed.
                    MemoryPool.getInstance().checkIn(data);
                }
            }

            try
            {

                // Both streams are closed here even if only one opened, so an open stream does not
                // leak on a partial failure.
                if (is != null)
                {
                    is.close();
                }

                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException e)
            {
            }

            if (success)
            {
                // The compressed file is deleted only after successful inflation, so a failed
                // module keeps its source data.
                if (!compressedFile.delete())
                {
                    Logger.e(TAG, "Compressed file not deleted");
                }
                return uncompressedFile;
            }
            return null;
        }
    }
}
