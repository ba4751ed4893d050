/*
 * Holds the logged-in user's ID, nickname, token, image and mobile in static fields any class can
 * read, and mirrors each change into shared preferences so onCreate restores them on the next
 * launch. login and logout replace or clear all five values, while updateUser changes only the
 * profile fields; an empty userID means no one is logged in. onCreate also starts a timer that
 * posts the device location for the logged-in user to the server about once a minute. It registers
 * lifecycle callbacks that log activity events when Debug.LOG_FLAG is on.
 */
package com.elvadex.karditravel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

public class App extends Application {
    /**
     * Set in onCreate; the static login, logout and updateUser methods write preferences through
     * it, so they depend on onCreate having run.
     */
    private static Context context;
    private static String userID;
    private static String nickName;
    private static String token;
    private static String image;
    private static String mobile;

    private Timer timer;
    private TimerTask task;

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        // The Facebook SDK is initialised here, in Application.onCreate, which runs before any
        // activity is created.
        FacebookSdk.sdkInitialize(context);

        if(Debug.LOG_FLAG) Log.e("Application", "onCreate()");

        // Each value defaults to an empty string when nothing is stored, which leaves the app
        // logged out.
        userID = Tool.getSP(context, "userId", "");
        nickName = Tool.getSP(context, "nickName", "");
        token = Tool.getSP(context, "token", "");
        image = Tool.getSP(context, "image", "");
        mobile = Tool.getSP(context, "mobile", "");

        enableUpdateLocationTask();

        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            private String TAG = "LifecycleListener";
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if(Debug.LOG_FLAG) Log.d(TAG, activity.getLocalClassName() + "(" + activity.hashCode() + "):onCreated()");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if(Debug.LOG_FLAG) Log.d(TAG, activity.getLocalClassName() + "(" + activity.hashCode() + "):onStarted()");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if(Debug.LOG_FLAG) Log.d(TAG, activity.getLocalClassName() + "(" + activity.hashCode() + "):onResumed()");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if(Debug.LOG_FLAG) Log.d(TAG, activity.getLocalClassName() + "(" + activity.hashCode() + "):onPaused()");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if(Debug.LOG_FLAG) Log.d(TAG, activity.getLocalClassName() + "(" + activity.hashCode() + "):onStopped()");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                if(Debug.LOG_FLAG) Log.d(TAG, activity.getLocalClassName() + "(" + activity.hashCode() + "):onSaveInstanceState()");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if(Debug.LOG_FLAG) Log.d(TAG, activity.getLocalClassName() + "(" + activity.hashCode() + "):onDestroyed()");
            }
        });
    }

    public static String getUserID(){
        return userID;
    }

    public static String getUserNickName() {
        return nickName;
    }

    public static String getUserToken() {
        return token;
    }

    public static String getImage() {
        return image;
    }

    public static String getMobile() {
        return mobile;
    }

    public static void login(String setId, String setName, String setToken, String setImage, String setMobile) {
        // The ID is lowercased before it is kept or stored, so every later read of userID sees the
        // lowercase form.
        userID = setId.toLowerCase();
        nickName = setName;
        token = setToken;
        image = setImage;
        mobile = setMobile;
        Tool.setSP(context, "userId", userID);
        Tool.setSP(context, "nickName", nickName);
        Tool.setSP(context, "token", token);
        Tool.setSP(context, "image", image);
        Tool.setSP(context, "mobile", mobile);
    }

    public static void logout() {
        userID = "";
        nickName = "";
        token = "";
        image = "";
        mobile = "";
        Tool.setSP(context, "userId", "");
        Tool.setSP(context, "nickName", "");
        Tool.setSP(context, "token", "");
        Tool.setSP(context, "image", "");
        Tool.setSP(context, "mobile", "");
    }

    /**
     * Leaves userID and token unchanged.
     */
    public static void updateUser(String setName, String setImage, String setMobile) {
        nickName = setName;
        image = setImage;
        mobile = setMobile;
        Tool.setSP(context, "nickName", nickName);
        Tool.setSP(context, "image", image);
        Tool.setSP(context, "mobile", mobile);
    }

    /**
     * Called from onCreate; timer and task are created only while still null. Timer.schedule with
     * a period is fixed-delay, so each run is timed from when the previous one actually ran, and a
     * late run pushes later ones back.
     */
    private void enableUpdateLocationTask() {
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    // Logs on every run regardless of Debug.LOG_FLAG.
                    Log.e("60s task", "" + System.currentTimeMillis());
                    // Runs on the Timer's background thread; nothing is sent while logged out, but
                    // the task keeps firing, so updates resume after a later login.
                    if (!App.getUserID().equals("")) {
                        // The position comes from Tool.getMyLocation, given a fixed LatLng as its
                        // second argument; latitude and longitude are posted as plain decimal
                        // text.
                        LatLng newTargetLocation = Tool.getMyLocation(App.this, new LatLng(25.1, 121.2));
                        String parameter = "userId=" + App.getUserID() + "&latitude=" + newTargetLocation.latitude + "&longitude=" + newTargetLocation.longitude;
                        Response.Listener responseListener = new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e("UPDATE_PARTNER_LOCATION", "" + response);
                            }
                        };
                        Response.ErrorListener errorListener = null;

                        Tool.volleyRequest(App.this, ServerUrl.UPDATE_PARTNER_LOCATION, parameter, responseListener, errorListener);
                    }
                }
            };
        }
        // 首次於1秒後執行，之後每60秒執行一次，以毫秒為單位
        timer.schedule(task, 1000, 60000);
    }
}
