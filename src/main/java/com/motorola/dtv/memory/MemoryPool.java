/*
 * Hands out reusable byte arrays from four fixed-size tiers of 1024, 5120, 86016 and 1048576
 * bytes, held by one process-wide instance. checkOut picks the smallest tier whose buffer is at
 * least the requested size, so a request for 2000 bytes gets a 5120-byte array. checkIn routes an
 * array back by its exact length. Callers must therefore return arrays without changing their
 * length, because any length that is not a tier size is rejected.
 */
package com.motorola.dtv.memory;

import java.util.ArrayList;
import java.util.List;

public class MemoryPool {
    private static final int POOL1_SIZE = 1024;
    private static final int POOL2_SIZE = 5*1024;
    private static final int POOL3_SIZE = 84*1024;
    private static final int POOL4_SIZE = 1024*1024;
    
    /**
     * Buffers preallocated per tier: 102400 + 102400 + 516096 + 1048576 = 1769472 bytes, all
     * allocated when the class loads, because INSTANCE is created eagerly.
     */
    private static final int POOL1_QUANTITY = 100;
    private static final int POOL2_QUANTITY = 20;
    private static final int POOL3_QUANTITY = 6;
    private static final int POOL4_QUANTITY = 1;

    private static final MemoryPool INSTANCE = new MemoryPool();
    
    private List<SinglePool> mPool = new ArrayList<SinglePool>();
    
    private MemoryPool() {
        mPool.add(new SinglePool(POOL1_SIZE, POOL1_QUANTITY));
        mPool.add(new SinglePool(POOL2_SIZE, POOL2_QUANTITY));
        mPool.add(new SinglePool(POOL3_SIZE, POOL3_QUANTITY));
        mPool.add(new SinglePool(POOL4_SIZE, POOL4_QUANTITY));
    }

    public static final MemoryPool getInstance() {
        return INSTANCE;
    }
    
    /**
     * The array can be larger than requested, so callers must track the used length themselves. A
     * size above 1048576 throws, and a zero or negative size is served from the first tier.
     */
    public byte[] checkOut(int size) throws InvalidMemoryException {
        SinglePool pool = getBestPool(size);
        if(pool == null) throw new InvalidMemoryException();
        return pool.checkOut();
    }

    public void checkIn(byte[] memory) throws InvalidMemoryException {
        if(memory == null) throw new InvalidMemoryException();
        SinglePool pool = getExactPool(memory.length);
        if(pool == null) throw new InvalidMemoryException();
        
        pool.checkIn(memory);
    }

    
    /**
     * Relies on mPool being in ascending size order, as the constructor builds it, so the first
     * fit is also the tightest one.
     */
    private SinglePool getBestPool(int size) {
        for(SinglePool pool : mPool) {
            if(pool.getPoolSize()>= size) return pool;
        }
        return null;
    }
        
    private SinglePool getExactPool(int size) {
        for(SinglePool pool : mPool) {
            if(pool.getPoolSize() == size) return pool;
        }
        return null;
    }
}
