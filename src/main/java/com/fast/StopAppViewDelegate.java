/*
 * Drives the force-stop overlay through three self-rescheduling loops started in the constructor.
 * playCenterAnimation swaps the centre icon every 33 ms. publishKillAppCommand takes the next
 * package every 2000 ms, shows its icon, name and count, animates the icon and broadcasts it.
 * updateProgress moves the arc every 10 ms. The loops share progress, isProgressPlay and
 * isFinishing; a back or cancel press (finish) or a finished list (complete) sets isFinishing,
 * which stops them, and then calls the onDestroy hook.
 */
package com.fast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fast.clean.boost.battery.R;
import com.fast.view.arc.ArcProgress;

import java.util.List;

/**
 * Drives the progress and animations of the force-stop overlay.
 */
public class StopAppViewDelegate {

    //结束应用进度，结束动画的控件
    View contentView;
    Context context;
    private List<String> killAppPkgList;
    /**
     * Arc value from 0 to 100; held at 100 while an app icon fades in and reset to 0 when the fade
     * ends.
     */
    private int progress;
    private boolean isProgressPlay;//播放动画
    private int taskSize = 1;//需要结束的应用数量
    /**
     * Once true, none of the three loops reschedules itself and no further package is taken from
     * the list.
     */
    private boolean isFinishing = false;
    /**
     * Keeps complete from posting onDestroy more than once.
     */
    private boolean isComplete = false;

    private Drawable[] centerIcons;

    /**
     * The caller adds this view to the window; every findViewById here reads from it.
     */
    public View getContentView() {
        return contentView;
    }

    /**
     * Packages are removed from the list passed in, so the caller's list shrinks as the session
     * runs and must allow removal.
     */
    public StopAppViewDelegate(Context context, View view, List<String> pkgs) {
        this.context = context;
        this.contentView = view;
        centerIcons = new Drawable[6];
        killAppPkgList = pkgs;
        // Read before publishKillAppCommand removes anything, so it stays the original count used
        // as the denominator of the "n/total" label.
        taskSize = pkgs.size();

        centerIcons[0] = context.getResources().getDrawable(R.mipmap.force_stop_icon_1);
        centerIcons[1] = context.getResources().getDrawable(R.mipmap.force_stop_icon_2);
        centerIcons[2] = context.getResources().getDrawable(R.mipmap.force_stop_icon_3);
        centerIcons[3] = context.getResources().getDrawable(R.mipmap.force_stop_icon_4);
        centerIcons[4] = context.getResources().getDrawable(R.mipmap.force_stop_icon_5);
        centerIcons[5] = context.getResources().getDrawable(R.mipmap.force_stop_icon_6);
        // The icons must be loaded first; publishKillAppCommand then handles the first package at
        // once, and updateProgress starts ticking after that.
        playCenterAnimation();
        publishKillAppCommand();

        updateProgress();
        initBack();
    }

    private void playKillAppAnimation(String pkgName) {

        isProgressPlay = true;

        float ds = context.getResources().getDisplayMetrics().density;

        FrameLayout frameLayout = (FrameLayout) contentView.findViewById(R.id.progress_layout);

        final ImageView appIcon = new ImageView(context);
        // Children beyond the first two are the icon added by the previous call; removing index 2
        // keeps only one app icon in the layout at a time.
        if (frameLayout.getChildCount() > 2) {
            frameLayout.removeViewAt(2);
        }
        appIcon.setAlpha(0f);
        // 48 dp converted to pixels, for example 96 x 96 px at a density of 2.0.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (48 * ds), (int) (48 * ds), Gravity.CENTER);
        frameLayout.addView(appIcon, params);
        appIcon.setImageDrawable(getAppDrawable(pkgName));

        TextView appName = (TextView) contentView.findViewById(R.id.appName);
        appName.setText(getAppName(pkgName));

        TextView progress = (TextView) contentView.findViewById(R.id.progress);
        // Runs before the package is removed, so with five packages the first call reads 5 - 5 + 1
        // = 1 and shows "1/5".
        progress.setText((taskSize - killAppPkgList.size() + 1) + "/" + taskSize);

        int duration = 1000;
        isProgressPlay = true;

        // The icon fades in over one second; when that ends the listener clears isProgressPlay and
        // zeroes progress, so updateProgress starts a fresh sweep from 0.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(appIcon, "alpha", 0F, 1F);
        alphaAnimator.setDuration(duration);
        alphaAnimator.start();
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isProgressPlay = false;
                StopAppViewDelegate.this.progress = 0;
            }
        });


        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(appIcon, "scaleY", 1F, 0F);
        scaleYAnimator.setDuration(duration);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(appIcon, "scaleX", 1F, 0F);
        scaleXAnimator.setDuration(duration);

        ObjectAnimator rotation = ObjectAnimator.ofFloat(appIcon, "rotation", 0F, 720F, 0F);
        rotation.setDuration(duration);

        // After a 1000 ms delay, which waits out the fade, the icon shrinks to nothing on both
        // axes while spinning to 720 degrees and back. The two play().with() calls start all three
        // animators together, so the whole sequence takes 2 s, matching the 2000 ms gap between
        // packages.
        AnimatorSet bouncer = new AnimatorSet();
        bouncer.play(scaleYAnimator).with(scaleXAnimator);
        bouncer.play(scaleXAnimator).with(rotation);
        bouncer.setStartDelay(1000);
        bouncer.start();
        // The broadcast goes out as the animation begins, not when it ends.
        onKillApp(pkgName);

    }

    /**
     * Any lookup failure, such as a package that is not installed, returns null and leaves the new
     * icon view empty.
     */
    private Drawable getAppDrawable(String pkgName) {

        Drawable drawable = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkgName,
                    0);
            drawable  = appInfo.loadIcon(context.getPackageManager());
        } catch (Exception e) {
        }
        return drawable;
    }

    /**
     * Returns null when the package is not found.
     */
    private String getAppName(String pkgName) {

        String name = null;
        try {

            name = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(pkgName,
                    PackageManager.GET_META_DATA)).toString();
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return name;
    }


    /**
     * Each run posts the next one 2000 ms later, so packages are handled one at a time on the
     * view's thread. The chain ends when the list is empty or isFinishing is set. A package listed
     * twice is handled twice, because remove drops only its first occurrence, which is the one
     * just taken.
     */
    private void publishKillAppCommand() {

        if (!isFinishing && killAppPkgList.size() > 0) {
            final String header = killAppPkgList.get(0);

            playKillAppAnimation(header);
            //remove from list
            killAppPkgList.remove(header);

            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    publishKillAppCommand();
                }
            }, 2000);
        }
    }

    //进度
    private void updateProgress() {

        // Completion needs an empty list, progress at 100 or more and no fade playing. For
        // example, after the last icon's fade ends progress is 0, so the arc climbs one step per
        // 10 ms for about a second before complete fires. Otherwise progress is pinned at 100
        // during a fade or counts up by one, wrapping from 101 back to 0.
        ArcProgress arcProgress = (ArcProgress) contentView.findViewById(R.id.apps_progress);
        if (!isFinishing) {
            //complete
            if (killAppPkgList.size() == 0 && progress >= 100 && !isProgressPlay) {
                complete();
            } else {
                if (isProgressPlay) {
                    progress = 100;
                } else {
                    progress = progress + 1;
                }
                if (progress == 101) {
                    progress = 0;
                }
                arcProgress.setProgress(progress);

                arcProgress.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                }, 10);
            }
        }
    }

    /**
     * The back and cancel buttons both end the session at once through finish.
     */
    private void initBack() {
        contentView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * isFinishing is set before onDestroy so that loop callbacks already posted stop at their next
     * check; unlike complete, onDestroy runs immediately.
     */
    public void finish() {
        isFinishing = true;
        onDestroy();
    }


    /**
     * Sent as an implicit broadcast to any receiver registered for the "kill_app_filter" action,
     * with the package name in "pkg".
     */
    public void onKillApp(String pkg) {
        Intent intent = new Intent("kill_app_filter");
        intent.putExtra("pkg", pkg);
        context.sendBroadcast(intent);
    }

    /**
     * Does nothing here; ForceStopAppService supplies the body that closes the session.
     */
    public void onDestroy() {
    }

    /**
     * onDestroy is posted 50 ms later rather than called directly; isComplete is set right away,
     * so repeat calls before that post runs do nothing.
     */
    public void complete() {
        if (!isComplete) {
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isFinishing = true;
                    onDestroy();
                }
            }, 50);
            isComplete = true;
        }
    }

    /**
     * The frame counter lives in the centre view's tag and grows by one each run; modulo 6 picks
     * the icon, so the six images cycle about every 200 ms at one frame per 33 ms.
     */
    private void playCenterAnimation() {

        if (!isFinishing) {
            ImageView centerIcon = (ImageView) contentView.findViewById(R.id.force_center_icon);
            int position = 0;
            if (centerIcon.getTag() != null) {
                position = (int) centerIcon.getTag();
            }
            centerIcon.setImageDrawable(centerIcons[position % centerIcons.length]);

            centerIcon.setTag(++position);

            centerIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playCenterAnimation();
                }
            }, 33);
        }
    }
}
