/*
 * Runs one force-stop session as a started service, or shows a short hint window. A KILL_APP
 * command with a "pkgs" string list first tells AccessibilityCommandService to start acting. It
 * then builds a StopAppViewDelegate over those packages and adds the delegate's view as a
 * full-screen system overlay. A TIPS_SHOW command instead shows a translucent hint window that
 * removes itself after five seconds. When the delegate finishes or is cancelled it calls the
 * onDestroy body supplied here, which closes the session and removes the overlay.
 */
package com.fast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.fast.accessibility.AccessibilityCommandService;
import com.fast.battery.BatteryScanAppActivity;
import com.fast.clean.boost.battery.R;

import java.util.List;

/**
 * Force Stop apps in Accessibility Server background.
 */
public class ForceStopAppService extends Service {

    /**
     * Set only by initContentView and read later by the delegate's onDestroy to take the overlay
     * down; the tips window uses its own local manager instead.
     */
    private WindowManager windowManager;
    StopAppViewDelegate stopAppViewDelegate;
    /**
     * These values travel under the "COMMAND" extra to this service and BatteryScanAppActivity,
     * and under the lower-case "command" extra to AccessibilityCommandService.
     */
    public static final String COMMAND_ACCESSIBILITY_KILL_APP = "COMMAND_ACCESSIBILITY_KILL_APP";
    public static final String COMMAND_ACCESSIBILITY_TIPS_SHOW = "COMMAND_ACCESSIBILITY_TIPS_SHOW";
    public static final String COMMAND_ACCESSIBILITY_KILL_APP_CANCEL = "COMMAND_ACCESSIBILITY_KILL_APP_CANCEL";
    public static final String COMMAND_ACCESSIBILITY_KILL_APP_COMPLETE = "COMMAND_ACCESSIBILITY_KILL_APP_COMPLETE";


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only the two commands above are acted on; any other COMMAND value leaves the service running
     * with nothing shown.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //收到结束应用的命令
        if (intent != null) {
            if (intent.getStringExtra("COMMAND").equals(COMMAND_ACCESSIBILITY_KILL_APP)) {
                List<String> killAppPkgList = intent.getStringArrayListExtra("pkgs");
                // A kill request without a package list returns here, before the accessibility
                // service is told to start and before any overlay is added.
                if (killAppPkgList == null) {
                    return super.onStartCommand(intent, flags, startId);
                }
                // AccessibilityCommandService acts on Settings pages from now until the overlay ends.
                startService(new Intent(this, AccessibilityCommandService.class).putExtra("command", COMMAND_ACCESSIBILITY_KILL_APP));
                // The delegate has to exist before initContentView, which adds the delegate's
                // view; the delegate's constructor already starts its animations and the first
                // kill broadcast.
                initStopAppViewDelegate(killAppPkgList);
                initContentView();
            } else if (intent.getStringExtra("COMMAND").equals(COMMAND_ACCESSIBILITY_TIPS_SHOW)) {
                displayAccessibility();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
    * 控制结束应用进度，结束动画的控件
    * */
    private void initStopAppViewDelegate(List<String> killAppPkgList) {
        // The anonymous subclass supplies onDestroy, which the delegate calls on cancel or after
        // the last package; it reopens BatteryScanAppActivity with the COMPLETE command, ends the
        // kill request to AccessibilityCommandService and stops this service.
        stopAppViewDelegate = new StopAppViewDelegate(this,
                LayoutInflater.from(this).inflate(R.layout.force_stop_pkg_activity, null), killAppPkgList) {

            @Override
            public void onDestroy() {
                //完成，返回BatteryScanAppActivity
                Intent intent = new Intent(getBaseContext(), BatteryScanAppActivity.class);
                // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP
                // brings an existing BatteryScanAppActivity forward by dropping activities above
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("COMMAND", COMMAND_ACCESSIBILITY_KILL_APP_COMPLETE);
                startActivity(intent);
                startService(new Intent(getBaseContext(), AccessibilityCommandService.class).putExtra("command", COMMAND_ACCESSIBILITY_KILL_APP_COMPLETE));
                ForceStopAppService.this.stopSelf();

                // The overlay comes off 300 ms after the activity launch, and contentView is
                // nulled so a second onDestroy call finds nothing left to remove.
                contentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (contentView != null) {
                            windowManager.removeView(contentView);
                            contentView = null;
                        }
                    }
                }, 300);

            }
        };
    }

    private void initContentView() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // A TYPE_SYSTEM_ERROR window matching the screen in both directions sits above app
        // windows, so it covers the Settings pages being driven underneath; FLAG_NOT_FOCUSABLE
        // keeps key input away from it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBX_8888);
        params.gravity = Gravity.TOP;
        windowManager.addView(stopAppViewDelegate.getContentView(), params);
    }

    /*
    * 显示开启辅助功能的提示
    * */
    private void displayAccessibility() {
        // A local manager and view, separate from the fields, so a hint window and a kill overlay
        // can exist at the same time without touching each other.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final View contentView = LayoutInflater.from(this).inflate(R.layout.accesbility_tips_window, null);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBX_8888);
        params.gravity = Gravity.TOP;
        // Alpha 0.8 makes the hint window slightly see-through over whatever screen is below it.
        params.alpha = 0.8f;
        windowManager.addView(contentView, params);

        // The hint window is removed by this single delayed post after 5000 ms; nothing else
        // removes it.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                windowManager.removeView(contentView);
            }
        }, 5000);
    }

}
