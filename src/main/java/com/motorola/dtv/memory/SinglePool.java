/*
 * Keeps a stack of byte arrays of equal length, preallocated in the constructor and grown one
 * array at a time when a checkout finds the stack empty. checkOut and checkIn both lock on one
 * static object, so all pools share a single lock rather than each having its own.
 */
package com.motorola.dtv.memory;

import java.util.Stack;

public class SinglePool {
    /** Increase the pool if needed */
    private static final boolean MEMORY_AUTO_INCREASE = true;

    /**
     * Static, so it serialises access across every SinglePool instance, not only within this one.
     */
    private static final Object mLock = new Object();

    private Stack<byte[]> mMemory;
    private int mSize;

    private SinglePool() {
    }

    public SinglePool(int size, int quantity) {
        mMemory = new Stack<byte[]>();
        mSize = size;

        for(int i=0; i<quantity; i++) {
            addMemoryChunk();
        }
    }

    public byte[] checkOut() throws InvalidMemoryException {
        byte[] result;
        synchronized(mLock) {
            if(mMemory == null) throw new InvalidMemoryException();
            // An empty stack never fails a checkout: a fresh array is allocated instead, so the
            // pool can grow past its initial quantity.
            if(mMemory.isEmpty())addMemoryChunk();

            result = mMemory.pop();
        }
        
        return result;
    }

    public void checkIn(byte[] memory) throws InvalidMemoryException {
        synchronized (mLock) {
            // Rejecting other lengths keeps every array on the stack exactly mSize bytes long.
            if(mMemory == null || memory == null || memory.length!=mSize) 
                                throw new InvalidMemoryException();
            
            mMemory.add(memory);
        }
    }

    public int getPoolSize() {
        return mSize;
    }
    
    private void addMemoryChunk() {
        byte[] mem = new byte[mSize];
        mMemory.add(mem);
    }
}
