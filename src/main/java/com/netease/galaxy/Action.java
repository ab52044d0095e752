/*
 * Runs one session-aware unit of work per Action under the shared ACTION_LOCK, and keeps the
 * session's JSON both in a soft-reference memory cache and in one private file. run() asks the
 * overridable hooks which kind of action this is and whether a session exists. It then starts or
 * finishes the session or calls doAction(), and afterwards finallyDoAction() trims the cache to
 * the current session id. The session helpers read through the cache to the file and write back to
 * both while holding ACTION_LOCK, so they do not interleave with a running action.
 */
package com.netease.galaxy;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

class Action implements Runnable {

    /**
     * Shared by run() and the session-cache methods, so one action or cache change proceeds at a
     * time across all Action instances.
     */
    final static Object ACTION_LOCK = new Object();

    public Action(){

    }

    public final Context getContext(){
        return Galaxy.getContext();
    }

    @Override
    public final void run() {
        synchronized (ACTION_LOCK){
            boolean sendData = false;
            try {
                // A finish action ends a session only if one exists, and the return still passes
                // through finally, so finallyDoAction() runs after finishSession(). Any other
                // action first starts a session if none exists. A start action that finds a
                // session already present does nothing.
                if (isFinishSessionAction()) {
                    if (!isSessionEmpty()) {
                        finishSession();
                        sendData = true;
                    }
                    return;
                } else {
                    if (isSessionEmpty()) {
                        startSession();
                        sendData = true;
                    } else if (isStartSessionAction()) {
                        return;
                    }
                    // A session just started by this run still reaches doAction(). With the base
                    // hooks (session empty, id null), run() calls only startSession(), and
                    // finallyDoAction() passes null to trimSessionCache(), which clears the whole
                    // cache.
                    if (!TextUtils.isEmpty(getSessionId())) {
                        doAction();
                        sendData = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // sendData may already be true when a later step throws, so the cache is still
                // trimmed after a partial action.
                if(sendData){
                    finallyDoAction();
                }
            }
        }
    }

    protected boolean isStartSessionAction(){
        return false;
    }

    protected boolean isFinishSessionAction(){
        return false;
    }

    protected String getSessionId(){
        return null;
    }

    protected boolean isSessionEmpty(){
        return true;
    }

    protected void startSession(){}

    protected void finishSession(){}

    protected void doAction() {}

    protected void finallyDoAction(){
        trimSessionCache(getSessionId());
    }

    /**
     * session operate
     */
    private static Map<String, SoftReference<JSONObject>> SESSION_CACHE;

    /**
     * On a cache miss or a cleared soft reference, this parses the session file; the file name
     * does not depend on sessionId, so every id reads the same file. A parsed object is cached
     * under the id. An empty, missing or unparsable file removes the entry and returns null.
     */
    protected JSONObject getSessionJson(Context context, String sessionId){
        synchronized (ACTION_LOCK){
            if(TextUtils.isEmpty(sessionId)){
                return null;
            }

            SoftReference<JSONObject> r = getSessionCache().get(sessionId);
            JSONObject sessionJson = null;
            if(r == null || (sessionJson = r.get()) == null){
                try {
                    String str = readSessionFile(context);
                    if(!TextUtils.isEmpty(str)){
                        sessionJson = new JSONObject(str);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                if(sessionJson == null){
                    getSessionCache().remove(sessionId);
                }else{
                    getSessionCache().put(sessionId, new SoftReference<JSONObject>(sessionJson));
                }
            }
            return sessionJson;
        }
    }

    /**
     * Created lazily; the callers in this class reach it while holding ACTION_LOCK.
     */
    protected Map<String, SoftReference<JSONObject>> getSessionCache(){
        if(SESSION_CACHE == null){
            SESSION_CACHE = new HashMap<String, SoftReference<JSONObject>>();
        }
        return SESSION_CACHE;
    }

    protected void flushSessionJson(Context context, String sessionId, JSONObject sessionJson){
        synchronized (ACTION_LOCK){
            if(TextUtils.isEmpty(sessionId) || sessionJson == null) return;
            SoftReference<JSONObject> r = getSessionCache().get(sessionId);
            // Re-caches only when a different instance or no live one is stored; the whole JSON
            // text then overwrites the session file, and a file error leaves the cache update in
            // place.
            if(r == null || r.get() == null || r.get() != sessionJson){
                getSessionCache().put(sessionId, new SoftReference<JSONObject>(sessionJson));
            }
            try{
                flushSessionFile(context, sessionId, sessionJson.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops every entry except the one for sessionId; an empty or null id clears the cache.
     */
    void trimSessionCache(String sessionId){
        synchronized (ACTION_LOCK){
            if(TextUtils.isEmpty(sessionId)){
                getSessionCache().clear();
            }else {
                Iterator<Map.Entry<String, SoftReference<JSONObject>>> iterator = getSessionCache().entrySet().iterator();
                while(iterator.hasNext()){
                    if(!sessionId.equals(iterator.next().getKey())){
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * session file operate
     */
    protected String getSessionFileName(){
        // Gives "galaxy_session", a name inside the app's private files directory.
        return Constants.GALAXY_DIR_NAME + "_" + Constants.GALAXY_SESSION_FILE;
    }

    protected boolean isSessionFileExists(Context context){
        if(context == null) return false;
        String filePath = context.getFilesDir() + "/" + getSessionFileName();
        File f = new File(filePath);
        return f.exists();
    }

    protected boolean removeSessionFile(Context context){
        return context.deleteFile(getSessionFileName());
    }

    /**
     * Returns null only when context is null or the file is missing. Non-blank lines are joined
     * with no separator. On a read error, whatever text was read so far is returned, possibly
     * empty.
     */
    protected String readSessionFile(Context context){
        if(!isSessionFileExists(context)){
            return null;
        }

        StringBuilder sb = new StringBuilder();
        BufferedReader bufReader = null;
        try {
            FileInputStream ins = context.openFileInput(getSessionFileName());
            bufReader = new BufferedReader(new InputStreamReader(ins));
            String content = null;
            while((content = bufReader.readLine()) != null){
                if(TextUtils.isEmpty(content)) continue;
                sb.append(content);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                if(bufReader != null){
                    bufReader.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }

        }
        return sb.toString();
    }

    /**
     * Replaces the whole file (MODE_PRIVATE, not append). sessionId is only checked for emptiness,
     * and the bytes use the platform default charset.
     */
    protected void flushSessionFile(Context context, String sessionId, String data){
        if(context == null || TextUtils.isEmpty(data) || TextUtils.isEmpty(sessionId)){
            return;
        }
        FileOutputStream fos = null;
        try{
            fos = context.openFileOutput(getSessionFileName(), Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.flush();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
