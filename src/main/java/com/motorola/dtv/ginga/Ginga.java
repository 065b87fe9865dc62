/*
 * Drives one interactive application's lifecycle by forwarding load, start, pause, resume and stop
 * to the Formatter singleton and reporting each outcome to the registered ApplicationListener.
 * loadApplication creates the frame that startApplication draws into, so it must run first. The
 * listener must be set before any lifecycle call, because every outcome, failures included, is
 * reported through it. SMS requests are queued under a lock until the host answers with
 * smsRequestResult. Once laid out, the frame is scaled to fit the host view.
 */
package com.motorola.dtv.ginga;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.formatter.Formatter;
import com.motorola.dtv.ginga.lua.handler.EventHandler;
import com.motorola.dtv.ginga.lua.util.SMSMessage;
import com.motorola.dtv.ginga.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.List;

public class Ginga {

    /**
     * Created eagerly, so every caller shares this one instance and its listener, frame and queue.
     */
    private static Ginga instance = new Ginga();

    private ApplicationListener listener;
    private FrameLayout mainLayout;
    private float smallerScale;

    private Ginga(){}

    public static Ginga getInstance(){
        return instance;
    }

    /**
     * Formatter state is reset before each load. The new frame is added as a child of view, which
     * must be a FrameLayout; any exception, including a failed cast, is reported as COMPILE_ERROR.
     */
    public void loadApplication(View view, GingaAppInfo appInfo, int width, int height) {
        try {
            Formatter.reset();
            mainLayout = new FrameLayout(view.getContext());
            ((FrameLayout) view).addView(mainLayout);
            Scheduler.getInstance().setDefaultView(mainLayout, width, height);
            Formatter.getInstance().createGingaControl(view, appInfo);
        } catch (Exception e) {
            listener.applicationLoadFail(appInfo.getId(), ErrorCode.COMPILE_ERROR);
        }
    }

    public void setApplicationListener(ApplicationListener listener){
        this.listener = listener;
    }

    /**
     * The document starts inside the frame made by loadApplication, success is reported, and only
     * then is scaling set up.
     */
    public void startApplication(String appId, View carouselAppDialog, int carouselAppWidthPx,
            int carouselAppHeightPx) {
        try {
            Formatter.getInstance().startDocument(appId, mainLayout, carouselAppWidthPx,
                    carouselAppHeightPx);
            listener.applicationStarted(appId);
            scaleApplication(carouselAppDialog, mainLayout, carouselAppWidthPx, carouselAppHeightPx);
        } catch (Exception e) {
            listener.applicationStartFail(appId, ErrorCode.START_ERROR);
        }
    }

    public void pauseApplication(String appId) {
        try {
            Formatter.getInstance().pauseDocument();
            listener.applicationPaused(appId);
        } catch (Exception e) {
            listener.applicationPauseFail(appId, ErrorCode.PAUSE_ERROR);
        }
    }

    public void resumeApplication(String appId) {
        try {
            Formatter.getInstance().resumeDocument();
            listener.applicationResumed(appId);
        } catch (Exception e) {
            listener.applicationResumeFail(appId, ErrorCode.RESUME_ERROR);
        }
    }

    /**
     * The document is stopped before its control is closed; if either throws, the listener gets
     * STOP_ERROR instead of applicationStopped.
     */
    public void stopApplication(String appId) {
        try {
            Formatter.getInstance().stopDocument();
            Formatter.getInstance().closeControl();
            listener.applicationStopped(appId);
        } catch (Exception e) {
            listener.applicationStopFail(appId, ErrorCode.STOP_ERROR);
        }
    }

    /**
     * Formatter is not touched here; the listener is only notified.
     */
    public void abortApplication(String appId) {
        try {
            listener.applicationAborted(appId);
        } catch (Exception e) {
            listener.applicationAbortFail(appId, ErrorCode.ABORT_ERROR);
        }
    }

    public ApplicationListener getListener() {
        return listener;
    }

    /**
     * Every access to this queue is synchronized on the list itself.
     */
    private List<SMSMessage> mSmsMessages = new ArrayList<SMSMessage>();
    /**
     * The message is queued before the listener is asked, so a result that arrives at once still
     * finds it.
     */
    public void sendSMSRequest(SMSMessage message) {
        synchronized (mSmsMessages) {
            mSmsMessages.add(message);
        }
        getListener().sendSMSRequest();
    }

    /**
     * Every queued message is sent with the same result and the queue is emptied; with nothing
     * queued this does nothing.
     */
    public void smsRequestResult(Context context, boolean result) {
        synchronized (mSmsMessages) {
            for (SMSMessage messages : mSmsMessages) {
                EventHandler.sendSMS(context, messages, result);
            }
            mSmsMessages.clear();
        }
    }

    public void closeApplication(String ginga){
        listener.applicationClosed(ginga);
    }

    /**
     * The frame is fixed at the app's pixel size, then scaled on each layout change by the smaller
     * of the two ratios, so it fits inside mainView with its aspect kept.
     */
    private void scaleApplication(View mainView, final View gingaLayout,
            final int carouselAppWidthPx,
            final int carouselAppHeightPx) {
        gingaLayout.setLayoutParams(new FrameLayout.LayoutParams(carouselAppWidthPx, carouselAppHeightPx));
        gingaLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int mainLayoutWidth = mainView.getMeasuredWidth();
                final int mainLayoutHeight = mainView.getMeasuredHeight();

                final float widthScale = (float) mainLayoutWidth / carouselAppWidthPx;
                final float heightScale = (float) mainLayoutHeight / carouselAppHeightPx;
                // For example, host 1000x900 and app 2000x1000 give widthScale 0.5 and heightScale
                // 0.9, so 0.5 is used.
                smallerScale = (widthScale < heightScale) ? widthScale : heightScale;

                gingaLayout.setScaleX(smallerScale);
                gingaLayout.setScaleY(smallerScale);
                // Scaling happens around the view center, so shift it to keep the
                // scaled content anchored at the top-left corner
                gingaLayout.setTranslationX(
                        ((carouselAppWidthPx * smallerScale) - carouselAppWidthPx) / 2f);

                // With a 2000x1000 app at scale 0.5, X shifts by (1000 - 2000) / 2 = -500 and Y by
                // (500 - 1000) / 2 = -250.
                gingaLayout.setTranslationY(
                        ((carouselAppHeightPx * smallerScale) - carouselAppHeightPx) / 2f);
            }
        });
    }

    /**
     * Returns the last computed scale, which stays 0 until the first layout change after
     * startApplication.
     */
    public float getSmallerScale(){
        return smallerScale;
    }
}
