/*
 * Rewrites each given widget's comma-separated value, stored under its "appwidget_<id>" key, into
 * the dash-joined primary-key form in place, using GsonJson2Java's loaders and savers. A "Non"
 * mark is kept. Values that cannot be converted become "Error" and are reported to Crashlytics,
 * and widgets with no value are skipped.
 */
package io.github.lorsator.p02multicounter;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

// 旧形式のウィジェット設定データを移行するためのクラス
public class DataMigrator {

    void giToPrimaryKeySchema(int[] intArray, Context context){
        for (int appWidgetId :intArray){
            String gi_string = GsonJson2Java.loadGINumberPref(context, appWidgetId);
            if (gi_string != null){
                boolean nonDelete = false;
                // Every "Non" is stripped before splitting, and the flag adds a single "Non" back
                // at the end of the result.
                if (gi_string.contains("Non")) {
                    gi_string = gi_string.replace("Non", "");
                    nonDelete = true;
                }
                // split with limit 0 drops trailing empty fields, so "4," yields one element and
                // lands in the short branch. Only the first two fields are used.
                String [] tempArray = gi_string.split(",",0);
                if (tempArray.length < 2){
                    if (nonDelete){
                        GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(context,appWidgetId,"Non");
                    } else {
                        GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(context,appWidgetId,"Error");
                        FirebaseCrashlytics.getInstance().recordException(new Exception("DataMigrator: Invalid gi_String = \"" + gi_string + "\" (no comma or too short)"));
                    }
                } else {
                    try{
                        int curGi = Integer.parseInt(tempArray[0]);
                        int curTu = Integer.parseInt(tempArray[1]);
                        String resultStr;
                        // The first number is incremented by one, and a zero second number is
                        // dropped: "2,0" becomes "0-3", while "2,5" becomes "0-3-5", or "0-3-5Non"
                        // if marked.
                        if (curTu == 0){
                            resultStr = curTu + "-" + ++curGi;
                        } else {
                            resultStr = "0-" +  ++curGi + "-" + curTu;
                        }
                        if (nonDelete){
                            resultStr = resultStr + "Non";
                        }
                        GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(context,appWidgetId,resultStr);
                    } catch (NumberFormatException e) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("DataMigrator: Invalid numbers in gi_String = \"" + gi_string + "\"", e));
                        GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(context,appWidgetId,"Error");
                    }
                }
            }
        }
    }
}
