package com.seldenix.mediaplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MainLocationListener implements LocationListener {

    private MainActivity mainActivity;
    private Timer timer;
    private boolean started;
    private Location location;

    MainLocationListener(MainActivity activity){
        mainActivity = activity;
    }

    @SuppressLint("MissingPermission")
    void start(){
        final TimerTask locationTimeTask = new TimerTask(){

            public void run() {
                if(! started){
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                LocationManager locationManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
                                locationManager.requestLocationUpdates("gps", 10000 , 10, MainLocationListener.this);
                                started = true;
                            }catch(SecurityException e){
                                started = false;
                            }catch(IllegalArgumentException e){
                                Log.i("MainLocationListener", "MainLocationListener: GPS doesn't exist");
                                started = false;
                                stop();
                            }
                        }
                    });
                }

                if(started && location != null){
                    mainActivity.sendLocation(location.getLongitude(), location.getLatitude());
                }
            }
        };

        timer = new Timer();
        timer.scheduleAtFixedRate(locationTimeTask, 0, 10_000);
    }

    void stop(){
        if(timer != null){
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {
        this.location = null;
    }
}
