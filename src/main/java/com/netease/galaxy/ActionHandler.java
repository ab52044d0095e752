/*
 * Owns one lazily created background Handler to which Actions are posted, posted with a delay or
 * removed through static helpers, so posted actions run one after another on its looper thread.
 */
package com.netease.galaxy;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

class ActionHandler {

    private static final String LOG_TAG = "Netease Galaxy";
    private static ActionHandler sActionHandler = new ActionHandler();
    private static HandlerThread sLocalHandlerThread;
    private Handler mHandler;

    /**
     * Quits any earlier thread before starting a new one named "Netease Galaxy" and binding a
     * Handler to its looper.
     */
    private synchronized void initHandler(){

        if(sLocalHandlerThread != null){
            try {
                sLocalHandlerThread.quit();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        sLocalHandlerThread = new HandlerThread(LOG_TAG);
        sLocalHandlerThread.start();

        mHandler = new Handler(sLocalHandlerThread.getLooper());
    }

    /**
     * An external handler is taken only if it is off the main looper and no handler exists yet;
     * otherwise the call is ignored.
     */
    synchronized void setHandler(Handler handler){
        if(handler.getLooper() == Looper.getMainLooper()){
            return;
        }
        if(mHandler != null){
            return;
        }
        mHandler = handler;
    }

    synchronized Handler getHandler(){
        Handler handler = sActionHandler.mHandler;
        if(handler == null){
            sActionHandler.initHandler();
            handler = sActionHandler.mHandler;
        }
        return handler;
    }

    static ActionHandler getActionHandler(){
        return sActionHandler;
    }

    static void removeAction(Action action){
        if(action == null) return;
        ActionHandler.getActionHandler().getHandler().removeCallbacks(action);
    }

    static void postAction(Action action){
        postAction(action, 0);
    }

    static void postAction(Action action, int delayMillis){
        if(action == null) return;
        Handler handler = ActionHandler.getActionHandler().getHandler();
        // A zero or negative delay posts at once.
        if(delayMillis > 0){
            handler.postDelayed(action, delayMillis);
        }else {
            handler.post(action);
        }

    }
}
