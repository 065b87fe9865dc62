/*
 * Callbacks through which Ginga reports the outcome of each lifecycle step for an application,
 * identified by its id; each step has a success method and a Fail method that carries an
 * ErrorCode.
 */
package com.motorola.dtv.ginga;

public interface ApplicationListener {

    public abstract void applicationLoadFail(String appId, ErrorCode errorCode);
    public abstract void applicationLoaded(String appId);
    /**
     * Signals that SMS messages are queued; the receiver answers later through
     * Ginga.smsRequestResult.
     */
    public abstract void sendSMSRequest();

    public abstract void applicationStartFail(String appId, ErrorCode errorCode);
    public abstract void applicationStarted(String appId);

    public abstract void applicationPauseFail(String appId, ErrorCode errorCode);
    public abstract void applicationPaused(String appId);

    public abstract void applicationResumeFail(String appId, ErrorCode errorCode);
    public abstract void applicationResumed(String appId);

    public abstract void applicationStopFail(String appId, ErrorCode errorCode);
    public abstract void applicationStopped(String appId);
    public abstract void applicationClosed(String appId);

    public abstract void applicationAbortFail(String appId, ErrorCode errorCode);
    public abstract void applicationAborted(String appId);
}
