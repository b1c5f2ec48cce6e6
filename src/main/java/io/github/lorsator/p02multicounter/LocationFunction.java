/*
 * Holds a LocationManager listener that the constructor registers right away. The constructor
 * first picks a provider from accuracy criteria, then checks permissions and device settings, then
 * requests GPS and network updates. Each new fix replaces m_location, which stays null until the
 * first update. locationStop unregisters the listener, and the status and provider callbacks only
 * log.
 */
package io.github.lorsator.p02multicounter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class LocationFunction  implements LocationListener {

    /**
     * Obtained once in initLocationManager and reused for permission checks, registration and
     * removal.
     */
    private LocationManager mLocationManager;
    private String bestProvider;

    Context m_context;
    /**
     * Latest fix; null until onLocationChanged first runs.
     */
    Location m_location;

    //　GPSを使う宣言
    boolean gpsEnabled;

    //　Wi-Fiを使う宣言
    boolean wifiEnabled;

    //　位置情報の設定を使う宣言
    boolean deviceEnabled;

    //　位置情報の権限
    boolean location_permission;

    public LocationFunction( Context context) {
        m_context=context;
        initLocationManager(context);
        locationStart();
    }

    //ロケーションマネージャーの設定
    private void initLocationManager(Context context) {
        // getBestProvider with true considers only enabled providers, so bestProvider may be null
        // when none match.
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 取得条件を指定
        Criteria criteria = new Criteria();
        // 測位精度
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // 消費電力（高）
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        // 速度不要
        criteria.setSpeedRequired(false);
        // 高度不要
        criteria.setAltitudeRequired(false);
        // 方角不要
        criteria.setBearingRequired(false);

        criteria.setCostAllowed(true);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
        // 全ての条件に当てはまるLocationProviderから最適なものを選択
        bestProvider = mLocationManager.getBestProvider(criteria, true );
    }

    /**
     * 位置情報の権限を確認する
     * @return 権限がある場合はtrue
     */
    private boolean checkPermission(){

        // Fails only when both fine and coarse permission are denied; either one is enough to
        // continue.
        if(ContextCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED&&
                ContextCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){


            return false;
        }

        // The provider flags are set only after the permission check passes, and otherwise keep
        // their default false.
        gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        wifiEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        int mode;
        try{
            // Any mode except off counts as enabled; a missing setting sets deviceEnabled to
            // false.
            mode = Settings.Secure.getInt(m_context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            if(mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                    || mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY
                    || mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING)
            {
                deviceEnabled = true;
            } else {
                deviceEnabled = false;
            }
        }catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
            deviceEnabled = false;
        }

        return true;
    }

    /**
     * ロケーションの監視を開始
     */
    private void locationStart(){

       // Registration happens once, from the constructor; the listener stays registered until
       // locationStop is called.
       if(checkPermission()==true) {
                location_permission = true;
                // 位置情報の更新を要求 (GPSは詳細な位置情報の権限がある場合のみ)
                if (ContextCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // GPS needs fine permission, while network updates are requested with either;
                    // both use a 300 ms minimum interval and a 1 m minimum distance.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300, 1.0f, this);
                }
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300, 1.0f, this);

           }else{
               location_permission=false;
           }
    }

    /**
     * ロケーションの監視を終了
     *
     */
    void locationStop(){
        // 位置情報の監視終了
        mLocationManager.removeUpdates(this);
    }

    /**
     * Called for both providers, so whichever reports last wins.
     */
    @Override
    public void onLocationChanged(Location location) {
        // 最新の位置を保持
        m_location = location;
    }

    /**
     * Status values are only logged and never change state.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("DEBUG", "called onStatusChanged");

        switch(status){
            case LocationProvider.AVAILABLE:
                Log.d("DEBUG", "AVAILABLE");
                break;
            case LocationProvider.OUT_OF_SERVICE:
                Log.d("DEBUG", "OUT_OF_SERVICE");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.d("DEBUG", "TEMPORARILY_UNAVAILABLE");
                break;
            default:
                Log.d("DEBUG", "DEFAULT");
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("DEBUG", "called onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("DEBUG", "called onProviderEnabled");
    }


}
