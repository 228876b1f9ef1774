/*
 * Shows a dialog with a title, a description, a star rating bar and two text buttons, and hands
 * the chosen rating to a caller-supplied ActionListener. newInstance stores the four texts in the
 * arguments bundle, and onCreateView reads them back, hiding an empty title or description. A left
 * click reports the rating and dismisses the dialog, while a right click only reports it. The
 * static openPlayStore opens this app's store page, preferring the Play Store app over the web
 * page. superShow removes this fragment before showing it again under a fixed tag.
 */
package com.github.shadowsocks.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.shadowsocks.utils.Lg;

import java.util.List;

import vpn.free.unblock.secure.flixvpn.proxy.R;

public class RateFiveStartDialog extends DialogFragment implements View.OnClickListener {

    /**
     * 点击事件回调
     */
    private ActionListener mListener;
    /**
     * Assigned in onCreateView and read by onClick, so clicks rely on the view having been created
     * first.
     */
    private RatingBar rateBar;


    /**
     * Android recreates fragments through a public no-argument constructor, so the texts travel in
     * the arguments bundle rather than in constructor parameters.
     */
    public RateFiveStartDialog() {
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tvLeft) {
            // The left button reports the current rating, then always dismisses, even with no
            // listener set.
            if (null != mListener) {
                mListener.onLeft(rateBar.getRating());
            }
            dismissAllowingStateLoss();
        } else if (id == R.id.tvRight) {
            // The right button reports the rating but leaves the dialog open; the listener must
            // dismiss it if needed.
            if (null != mListener) {
                mListener.onRight(rateBar.getRating());
            }
        } else {
            dismissAllowingStateLoss();
        }
    }

    /**
     * 填充数据，创建新实例
     *
     * @param title     大标题
     * @param desc      消息
     * @param leftText  左侧点击文案
     * @param rightText 右侧点击文案
     */
    public static RateFiveStartDialog newInstance(String title, String desc, String leftText, String rightText) {
        // These keys must match the ones read in onCreateView; a null text comes back as the ""
        // default there, because getString with a default also covers null values.
        Bundle args = new Bundle();
        args.putString("BUNDLE_TITLE", title);
        args.putString("BUNDLE_DESC", desc);
        args.putString("BUNDLE_LEFT_BTN_TEXT", leftText);
        args.putString("BUNDLE_RIGHT_BTN_TEXT", rightText);
        RateFiveStartDialog dialog = new RateFiveStartDialog();
        dialog.setArguments(args);
        return dialog;
    }


    /**
     * 状态监听
     */
    public RateFiveStartDialog setStatusListener(ActionListener mListener) {
        this.mListener = mListener;
        // Returning this allows chaining, e.g.
        // newInstance(...).setStatusListener(l).superShow(ctx, fm).
        return this;
    }

    /**
     * 回调接口监听
     */
    public interface ActionListener {
        void onLeft(float rate);

        void onRight(float rate);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With cancelling off, Back and outside touches do nothing, so only the buttons close the
        // dialog.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // The title feature has to be removed before content is set, which is why it is done here,
        // before onCreateView supplies the layout; the transparent window lets the layout's own
        // background shape show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /**
     * 创建View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_five_starts, container, true);
        // 左按钮
        TextView tvLeft = view.findViewById(R.id.tvLeft);
        tvLeft.setOnClickListener(this);
        // 右按钮
        TextView tvRight = view.findViewById(R.id.tvRight);
        tvRight.setOnClickListener(this);
        TextView tvDialogTitle = view.findViewById(R.id.tvDialogTitle);
        TextView tvDialogDesc = view.findViewById(R.id.tvDialogDesc);
        rateBar = view.findViewById(R.id.ratingBar);
        // The rating restarts at zero each time the view is built, so a previous pick is not
        // carried over.
        rateBar.setRating(0f);
        rateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Lg.d("xxnjdlys", "onRatingChanged() ... " + rating + " " + fromUser);
                ratingBar.setRating(rating);
            }
        });
        Bundle bundle = getArguments();
        if (null != bundle) {
            String title = bundle.getString("BUNDLE_TITLE", "");
            tvDialogTitle.setText(title);
            // An empty or missing title is set to GONE so it takes no space; the description below
            // follows the same rule, while the buttons stay visible even with empty text.
            if (TextUtils.isEmpty(title)) {
                tvDialogTitle.setVisibility(View.GONE);
            }
            String desc = bundle.getString("BUNDLE_DESC", "");
            tvDialogDesc.setText(desc);
            if (TextUtils.isEmpty(desc)) {
                tvDialogDesc.setVisibility(View.GONE);
            }
            String leftText = bundle.getString("BUNDLE_LEFT_BTN_TEXT","");
            tvLeft.setText(leftText);
            String rightText = bundle.getString("BUNDLE_RIGHT_BTN_TEXT","");
            tvRight.setText(rightText);
        }
        return view;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Builds a market URI for this package and lists the activities that can open it. If one
     * belongs to the Play Store package, it pins that component and launches it in a fresh task.
     * Both paths use request code 4369, so onActivityResult sees the same code either way.
     */
    public static void openPlayStore(Activity activity) {
        String appPackageName = activity.getPackageName();
        final Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        boolean marketFound = false;
        final List<ResolveInfo> otherApps = activity.getPackageManager()
                .queryIntentActivities(rateAppIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                final ActivityInfo otherAppActivity = otherApp.activityInfo;
                final ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Setting the component makes the store app handle the link even when other apps
                // also match it.
                rateAppIntent.setComponent(componentName);
                activity.startActivityForResult(rateAppIntent, 4369);
                marketFound = true;
                break;

            }
        }

        // With no Play Store app, this falls back to the web page; launch failures are swallowed,
        // so nothing opens and no error reaches the caller.
        if (!marketFound) {
            Uri webUri = Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", appPackageName));
            final Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivityForResult(webIntent, 4369);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    public void superShow(Context context, FragmentManager manager) {
        try {
            // Removing this fragment first, in case it is already added, lets show add it again
            // under the fixed tag; any exception, such as committing after state is saved, is
            // ignored, and the dialog is then not shown.
            manager.beginTransaction().remove(this).commit();
            super.show(manager, "RATE_FIVE_START_DIALOG");
        } catch (Exception ignored) {
        }
    }

}
