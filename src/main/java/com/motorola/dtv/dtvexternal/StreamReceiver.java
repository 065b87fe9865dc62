package com.motorola.dtv.dtvexternal;

import android.os.ParcelFileDescriptor;

import com.motorola.dtv.dtvexternal.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * StreamReceiver: Handles the receiving, parsing and processing of the audio
 * and video data read from a file descriptor
 */
class StreamReceiver {
  private static final String TAG = "StreamReceiver";
  /**
   * Largest payload accepted from a frame header: 2 * 1024 * 1024 = 2097152 bytes.
   */
  private static final int STREAM_MAX_BUFFER_SIZE = 2 * 1024 * 1024;
  // Size of each chunk read from the input stream
  private static final int STREAM_BUFFER_SIZE = 40 * 1024;
  private boolean mIsRunning = false;
  // Stream decoding thread
  private StreamThread mStreamThread;
  private InputStream mInputStream;
  private MediaDecodingCallback mCallback;

  StreamReceiver(ParcelFileDescriptor inputParcelFileDescriptor, MediaDecodingCallback callback) {
    // Closing this stream also closes the file descriptor.
    mInputStream = new ParcelFileDescriptor.AutoCloseInputStream(inputParcelFileDescriptor);
    mCallback = callback;
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    stopReceiver();
  }

  void startReceiver() {
    // The thread is created only once; calling this again after stopReceiver() only sets the flag.
    mIsRunning = true;
    // Starts a Thread which will receive stream data in background
    if (mStreamThread == null) {
      mStreamThread = new StreamThread();
      mStreamThread.start();
    }
  }

  void stopReceiver() {
    mIsRunning = false;
    if (mStreamThread != null) {
      mStreamThread.interrupt();
    }
    try {
      mInputStream.close();
    } catch (IOException e) {
      Logger.e(TAG, "Error closing input stream");
    }
  }

  private class StreamThread extends Thread {
    private ByteBuffer mBuffer;
    private ByteBuffer mHeaderBuffer;
    private int mRemainingHeaderBytes = 0;
    private int mRemainingBytes = 0;
    private byte mStreamType;
    private boolean mKeyFrame;
    private long mPts;
    private int mSize;

    @Override
    public void run() {
      super.run();
      Logger.d(TAG, "Started stream thread");
      byte[] buffer = new byte[STREAM_BUFFER_SIZE];
      int bytesRead;
      // The loop ends at end of stream, when a read fails or when a frame header is invalid.
      while (mIsRunning && !isInterrupted() && mRemainingHeaderBytes >= 0) {
        try {
          if ((bytesRead = mInputStream.read(buffer)) > 0) {
            processBuffer(buffer, 0, bytesRead);
          } else if (bytesRead < 0) {
            break;
          }
        } catch (IOException e) {
          Logger.e(TAG, "Error receiving data from input stream");
          break;
        }
      }
      Logger.d(TAG, "Stopped stream thread");
    }

    /**
     * Copies valid data from inputBuffer to dataBuffer
     *
     * @param buffer byte buffer with data read from the input stream
     * @param offset position in buffer to start processing from
     * @param inputBufferSize number of valid bytes in buffer
     */
    private void processBuffer(byte[] buffer, int offset, int inputBufferSize) {
      // Each frame is a 13-byte header (type, pts, payload size) followed by the payload. The
      // fields carry partial headers and payloads across chunks, and one chunk can hold several
      // frames. Example: a 40960-byte chunk that starts with a header for a 1000-byte payload
      // sends that packet at offset 1013 and recurses on the rest.
      int bytesRead = 0;

      // Processes header
      if (mRemainingBytes == 0) {
        offset += processHeaderBuffer(buffer, offset, inputBufferSize);
      }

      // Processes payload data
      if (mRemainingBytes > 0) {
        if (mRemainingBytes > inputBufferSize - offset) {
          bytesRead = inputBufferSize - offset;
        } else {
          bytesRead = mRemainingBytes;
        }
        mBuffer.put(buffer, offset, bytesRead);
        mRemainingBytes -= bytesRead;
        offset += bytesRead;
      }

      // If whole data was read, sends it to its destiny
      if (mRemainingBytes == 0 && mRemainingHeaderBytes == 0) {
        switch (mStreamType) {
          case 0x12:
            // Video KeyFrame
          case 0x11:
            // Video
            sendVideoData();
            break;
          case 0x22:
            // Audio
            sendAudioData();
            break;
          default:
            // Other stream types are skipped
            break;
        }
        // If there´s more data to process, calls recursively
        if (offset < inputBufferSize) {
          processBuffer(buffer, offset, inputBufferSize);
        }
      }
    }

    /**
     * Processes header information from the stream
     *
     * @param buffer byte buffer with data read from the input stream
     * @param offset position in buffer to start reading the header from
     * @param inputBufferSize number of valid bytes in buffer
     * @return how many bytes were read
     */
    private int processHeaderBuffer(byte[] buffer, int offset, int inputBufferSize) {
      int bytesRead = 0;

      // Initializes needed variables
      if (mRemainingHeaderBytes == 0) {
        // 1 + 8 + 4 = 13 bytes: type, pts, payload size.
        mHeaderBuffer = ByteBuffer.allocate(Byte.BYTES + Long.BYTES + Integer.BYTES);
        mRemainingHeaderBytes = Byte.BYTES + Long.BYTES + Integer.BYTES;
      }

      if (mRemainingHeaderBytes > 0) {
        if (mRemainingHeaderBytes > inputBufferSize - offset) {
          bytesRead = inputBufferSize - offset;
        } else {
          bytesRead = mRemainingHeaderBytes;
        }
        mHeaderBuffer.put(buffer, offset, bytesRead);
        mRemainingHeaderBytes -= bytesRead;
      }

      if (mRemainingHeaderBytes == 0) {
        ((Buffer) mHeaderBuffer).rewind();
        mStreamType = mHeaderBuffer.get();
        mKeyFrame = mStreamType == 0x12;
        // ByteBuffer's default big-endian order applies to pts and size.
        mPts = mHeaderBuffer.getLong();
        mSize = mHeaderBuffer.getInt();
        // Size 0 is accepted and yields an empty packet.
        if (mSize >= 0 && mSize <= STREAM_MAX_BUFFER_SIZE) {
          mBuffer = ByteBuffer.allocateDirect(mSize);
          mRemainingBytes = mSize;
        } else {
          Logger.e(TAG, "Buffer Size is too large to be allocated.");
          // The stream cannot be resynchronized; no further data is processed.
          mRemainingHeaderBytes = -1;
        }
      }

      return bytesRead;
    }

    /**
     * Sends video data to its destiny
     */
    private void sendVideoData() {
      // Callbacks run on this stream thread. position() is the number of payload bytes put, equal
      // to mSize once the payload is complete.
      if (mCallback != null) {
        byte[] data = new byte[mBuffer.position()];
        ((Buffer) mBuffer).rewind();
        mBuffer.get(data, 0, data.length);
        mCallback.onVideoPacketReceived(data, mPts, mKeyFrame);
      }
    }

    /**
     * Sends audio data to its destiny
     */
    private void sendAudioData() {
      if (mCallback != null) {
        byte[] data = new byte[mBuffer.position()];
        ((Buffer) mBuffer).rewind();
        mBuffer.get(data, 0, data.length);
        mCallback.onAudioPacketReceived(data, mPts);
      }
    }
  }

}
