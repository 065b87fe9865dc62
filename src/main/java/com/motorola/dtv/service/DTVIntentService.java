package com.motorola.dtv.service;

import com.motorola.dtv.mod.control.service.ModIntentService;

/**
 * The app's services use the mod library's intent service: each start intent is handled in order
 * on a worker thread with its start id, and the service does not stop itself after each intent.
 */
public abstract class DTVIntentService extends ModIntentService {

    public DTVIntentService(String name) {
        super(name);
    }
}
