/*
 * Builds the contents of a Google Maps marker info window from a JSON object held in the marker's
 * snippet. getInfoWindow returns null, so the map keeps its default frame and asks getInfoContents
 * for the inner view. That method inflates one layout on first use and refills it for every
 * marker: name, status, time, a motion line combining a confident activity with speed, and
 * accuracy. Battery, network, GPS and ring details are filled only for the "osmand" protocol and
 * cleared for others. Because the view is reused, a field not set for the current marker keeps
 * what an earlier marker left there.
 */
package com.selvalix.family;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter{

    private final LayoutInflater inflater;
    /**
     * Null until the first getInfoContents call, then the same inflated view is returned for every
     * marker.
     */
    private View infoView=null;
    private final Context context;

    DeviceInfoWindowAdapter(LayoutInflater inflater, Context context){
        this.inflater =inflater;
        this.context =context;
    }

    @Override
    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
        // Returning null keeps the default window frame and makes the map call getInfoContents for
        // the contents.
        return null;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {

        if(infoView == null)
        {
            // Inflated without a parent because the map hosts the view; the lint warning for this
            // is suppressed above.
            infoView=inflater.inflate(R.layout.custom_info_window,null);
        }

        TextView name = (TextView) infoView.findViewById(R.id.text_device_name);
        ImageView pic = (ImageView) infoView.findViewById(R.id.pic);
        ImageView statusIcon=(ImageView)infoView.findViewById(R.id.ic_status);
        TextView status = (TextView) infoView.findViewById(R.id.text_status);
        TextView time = (TextView) infoView.findViewById(R.id.text_time);
        ImageView wifiIcon = (ImageView) infoView.findViewById(R.id.ic_wifi);
        TextView wifi = (TextView) infoView.findViewById(R.id.text_wifi);
        ImageView accuracyIcon = (ImageView) infoView.findViewById(R.id.ic_accuracy);
        TextView accuracy = (TextView) infoView.findViewById(R.id.text_accuracy);
        ImageView motionIcon = (ImageView) infoView.findViewById(R.id.ic_motion);
        TextView motion = (TextView) infoView.findViewById(R.id.text_motion);
        ImageView batteryIcon = (ImageView) infoView.findViewById(R.id.ic_battery);
        TextView battery = (TextView) infoView.findViewById(R.id.text_battery);
        ImageView ringIcon =(ImageView)infoView.findViewById(R.id.ic_ring);
        JSONObject json = null;
        // The snippet must hold a JSON object string; if parsing fails the error is printed and
        // json stays null.
        String data= marker.getSnippet();
        try {
            json = new JSONObject(data);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        name.setText(marker.getTitle());
        try {
            assert json != null;
            // Status values other than these three leave the icon from the previous marker in
            // place.
            switch (json.get("status").toString()){
                case "online":statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_online_green_24dp));break;
                case "offline":statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_offline_red_24dp));break;
                case "unknown":statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_help_black_24dp));break;
            }
            statusIcon.setMaxHeight(20);
            statusIcon.setMaxWidth(20);
            // Capitalises the first letter, e.g. "offline" becomes "Offline".
            status.setText(json.get("status").toString().substring(0,1).toUpperCase()+json.get("status").toString().substring(1));
            time.setText(json.get("time").toString());

            // "NA" marks that no confident activity was found; every speed branch below tests for
            // it.
            String activityString="NA";
            try {
                if (json.has("Activity") && json.has("Confidence")){
                    // Activity is used only at 70 or more; for example, Confidence "65" leaves
                    // "NA" and lets speed alone decide the motion line.
                    if(Double.valueOf(json.get("Confidence").toString())>=70) {
                        switch (json.get("Activity").toString()){
                            case "On Foot":motionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_directions_walk_black_24dp));
                                activityString="On Foot";break;
                            // "Tilting" is shown to the user as "In-hand".
                            case "Tilting":motionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_pool_black_24dp));
                                activityString="In-hand";break;
                            case "Bike":motionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_directions_run_black_24dp));
                                activityString="Biking";break;
                            case "Driving":motionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_steering_wheel));
                                activityString="Driving";break;
                            case "Still":motionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_standing_up_man_));
                                activityString="Still";break;
                            case "Walking":motionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_directions_run_black_24dp));
                                activityString="Walking";break;
                            case "Running":motionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_directions_run_black_24dp));
                                activityString="Running";break;
                                // Any activity name not listed above gets a help icon and the text
                                // "Unknown Activity".
                                default:motionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_help));
                                activityString="Unknown Activity";break;
                    }}}
            }catch (NullPointerException e){
                e.printStackTrace();
            }

            // Speed is read as a whole number; a negative value means no speed and goes to the
            // idle branch.
            if(Long.parseLong(json.get("speed").toString())>=0){

                // Speeds above 5 are highlighted in red, 17 and bold; e.g. activity "Driving" with
                // speed 12 gives "Driving, 12 " followed by the speedUnit value, and with no
                // activity it gives just the speed and unit with a steering-wheel icon.
                if(Long.parseLong(json.get("speed").toString())>5) {
                    if(activityString.equals("NA")) {
                        motionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_steering_wheel));
                        activityString=json.get("speed").toString() + " " + json.get("speedUnit");
                    }else{
                            activityString=activityString+", "+json.get("speed").toString()+" "+json.get("speedUnit");
                    }
                    motion.setTextColor(context.getResources().getColor(R.color.speed_red));
                    motion.setTextSize(17);
                    motion.setTypeface(null, Typeface.BOLD);
                }
                else {
                   // Speeds 0 to 5 use the normal small style; e.g. speed 3 with no activity shows
                   // the speed and unit with the running icon.
                   if(activityString.equals("NA")) {
                       motionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_directions_run_black_24dp));
                       activityString=json.get("speed").toString() + " " + json.get("speedUnit");
                   }else{
                       activityString=activityString+", "+json.get("speed").toString()+" "+json.get("speedUnit");
                   }
                    motion.setTextColor(context.getResources().getColor(R.color.about_github_color));
                    motion.setTextSize(12);
                    motion.setTypeface(null, Typeface.NORMAL);
                }
            }else{
                // With negative speed the text becomes "Idle" only when no confident activity was
                // found; otherwise the activity name stands alone.
                motion.setTextColor(context.getResources().getColor(R.color.about_github_color));
                motion.setTextSize(12);
                motion.setTypeface(null, Typeface.NORMAL);
                if(activityString.equals("NA")){
                    activityString="Idle";
                    motionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_standing_up_man_));
                }
                }
            motion.setText(activityString);
            accuracy.setText(json.get("accuracy").toString());
            // Only "osmand" reports battery, network, GPS and ring data; any other protocol takes
            // the else branch that blanks them.
            if(json.get("protocol").toString().equals("osmand")){
                // While charging, the charging icon replaces the level icon, full when online and
                // half otherwise; the percentage text is still shown below.
                boolean showBatteryPercentage=true;
                if(json.has("isCharging")){
                    if(json.get("isCharging").toString().equals("true")){
                        showBatteryPercentage=false;
                   if(json.get("status").toString().equals("online")) {
                       batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_charging_full_black_24dp));
                   }else{batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_charging_50_black_24dp));}
                    }
                }
                if(showBatteryPercentage) {
                    // Levels map to icons by lower bound: 90+ full, 80–89 the 90 icon, 70–79 the
                    // 80 icon, 50–69 the 60 icon, 40–49 the 50 icon, 30–39 and 20–29 their own
                    // icons, below 20 the alert icon; e.g. 75 shows the 80 icon.
                    if (Long.parseLong(json.get("batteryLevel").toString()) >= 90) {
                        batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_full_black_24dp));
                    } else if (Long.parseLong(json.get("batteryLevel").toString()) >= 80) {
                        batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_90_black_24dp));
                    } else if (Long.parseLong(json.get("batteryLevel").toString()) >= 70) {
                        batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_80_black_24dp));
                    } else if (Long.parseLong(json.get("batteryLevel").toString()) >= 50) {
                        batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_60_black_24dp));
                    } else if (Long.parseLong(json.get("batteryLevel").toString()) >= 40) {
                        batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_50_black_24dp));
                    } else if (Long.parseLong(json.get("batteryLevel").toString()) >= 30) {
                        batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_30_black_24dp));
                    } else if (Long.parseLong(json.get("batteryLevel").toString()) >= 20) {
                        batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_20_black_24dp));
                    } else {
                        batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_alert_black_24dp));
                    }
                }
                battery.setText(json.get("batteryLevel").toString() + "%");
                // Only the exact value "Yes" means WiFi; anything else shows the cell icon and the
                // NetworkType text, blank when it is "Unknown".
                if(json.has("WifiConnected")) {
                    if (json.get("WifiConnected").toString().equals("Yes")) {
                        wifiIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wifi_black_24dp));
                        wifi.setText("WiFi");
                    } else {
                        wifiIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_network_cell_black_24dp));
                        if(json.get("NetworkType").toString().equals("Unknown")){
                            wifi.setText("");
                        }else{wifi.setText(json.get("NetworkType").toString());}
                    }
                }else{
                    // A transparent drawable hides the icon while keeping its place in the layout.
                    wifiIcon.setImageDrawable(context.getResources().getDrawable(R.color.transparent));
                    wifi.setText("");
                }
                if(json.has("GPS")) {
                    if (json.get("GPS").toString().equals("On")) {
                        accuracyIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_gps_fixed_black_24dp));
                    } else {
                        accuracyIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_gps_off_black_24dp));
                    }
                }else{
                    // Without a GPS key the accuracy text set earlier is blanked as well.
                    accuracyIcon.setImageDrawable(context.getResources().getDrawable(R.color.transparent));
                    accuracy.setText("");
                }
                if(json.has("RingStatus")) {
                    // Matched case-insensitively; a value other than these three keeps the
                    // previous marker's ring icon.
                    switch (json.get("RingStatus").toString().toLowerCase()){
                        case "normal":ringIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_volume_up_black_24dp));break;
                        case "vibrate":ringIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_vibration_black_24dp));break;
                        case "silent":ringIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ring_off_black_24dp));break;
                    }
                }else{ringIcon.setImageDrawable(context.getResources().getDrawable(R.color.transparent));}
            }else{

                // other protocols carry no extra device details, so clear those fields
                batteryIcon.setImageDrawable(context.getResources().getDrawable(R.color.transparent));
                battery.setText("");
                wifiIcon.setImageDrawable(context.getResources().getDrawable(R.color.transparent));
                wifi.setText("");
                accuracyIcon.setImageDrawable(context.getResources().getDrawable(R.color.transparent));
                // This overrides the accuracy text set before the protocol check.
                accuracy.setText("");
                ringIcon.setImageDrawable(context.getResources().getDrawable(R.color.transparent));
            }
        } catch (JSONException e) {
            // A missing key or wrong type stops filling at that point; fields set so far remain,
            // and later ones keep earlier values.
            e.printStackTrace();
        }
        // Returned even after a caught error, so the window always shows whatever was filled.
        return infoView;
    }

}
