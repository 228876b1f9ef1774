/*
 * Reports which app the user picked: for every value in the received intent's extras, it reads a
 * ComponentName, looks up that package's label through the PackageManager, and passes the package
 * and label to StatEx.logShare. It keeps no state.
 */
package com.github.shadowsocks.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.Lg

class ApplicationSelectorReceiver: BroadcastReceiver(){
    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent != null && intent.extras != null){
            intent.extras?.let { bundle ->
                for (key in bundle.keySet()){
                    try {
                        // An extra that is not a ComponentName, or a package that cannot be found,
                        // throws. The exception is printed here, so the loop still goes on to the
                        // remaining keys.
                        val component = bundle.get(key) as ComponentName
                        context?.packageManager?.let { packageManager ->
                            val appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(component.packageName, PackageManager.GET_META_DATA)) as String
                            StatEx.logShare(component.packageName, appName)
                            Lg.d("Selected Application Name : $appName, ${component.packageName}")
                        }
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
