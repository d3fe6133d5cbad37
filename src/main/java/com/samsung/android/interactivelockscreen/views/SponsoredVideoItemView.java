/*
 * Binds a sponsored app item into a video item view. After the base class binds, bindView reads
 * the item's call-to-action package and target store, checks whether that package is installed,
 * sets the button text to open or install and attaches a click handler. The handler launches the
 * installed app, or opens the Play Store or Galaxy Store page for the package. When the store app
 * cannot be started, it falls back to a plain view intent on the store's web URL.
 * findViewReferences must run before bindView, since the button getters throw while their fields
 * are unset.
 */
package com.samsung.android.interactivelockscreen.views;

import app.hl.utils.FeedAnalytics;
import app.hl.utils.Logger;
import app.hl.utils.NcdHlUtils;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.samsung.android.interactivelockscreen.LockApplication;
import com.samsung.android.interactivelockscreen.R;

public final class SponsoredVideoItemView extends BasicVideoItemView {
    private String packageName;
    private String storeType;
    /**
     * Written in bindView from the install lookup and read at click time. It stays false until a
     * bind gets past the null check.
     */
    private boolean packageInstalled;
    public MaterialCardView actionButton;
    public TextView actionText;
    private final String logTag = "NCD.HL.SponsoredVideoItemView";

    public SponsoredVideoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.INSTANCE.logDebug(logTag, "SponsoredVideoItemView::Constructor2");
    }

    // Handles clicks on the action button
    private static final void handleActionClick(SponsoredVideoItemView item, View view) {
        Intent intent;
        String storeUrl;

        Logger.INSTANCE.logDebug(item.logTag, "Action button clicked!");
        // Install state is checked before store type, so an installed package is launched whatever
        // store is set.
        if (item.packageInstalled == true) {
            // Launch the installed package
            try {
                PackageManager pm = LockApplication.Companion.getAppContext().getPackageManager();
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity; the else branch below handles that case.
                intent = pm.getLaunchIntentForPackage(item.packageName);

                if (intent != null) {
                    LockApplication.Companion.getAppContext().startActivity(intent);
                    FeedAnalytics.INSTANCE.logAppLaunched(item.packageName);
                } else {
                    Logger.INSTANCE.logWarning(item.logTag, "Could not create launch intent for " + item.packageName);
                }
            } catch (Exception e) {
                Logger.INSTANCE.logWarning(item.logTag, "Exception trying to launch " + item.packageName + ": " + e.getMessage());
            }
        } else if (Intrinsics.areEqual(item.storeType, "play")) {
            // Try to install from Play store
            storeUrl = "https://play.google.com/store/apps/details?id=" + item.packageName;
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(storeUrl));
                i.setPackage("com.android.vending");  // The Google Play Store app package name.
                // Needed because the activity is started from the application context rather than
                // an activity, and Android requires such starts to open a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                LockApplication.Companion.getAppContext().startActivity(i);
                FeedAnalytics.INSTANCE.logAppLaunched("com.android.vending");
            } catch (Exception e) {
                Logger.INSTANCE.logWarning(item.logTag, "Could not launch play store for " + item.packageName + ": " + e.getMessage());
                //fallback for no Play Store case
                Logger.INSTANCE.logDebug(item.logTag, "Generating intent to view " + storeUrl);
                intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(storeUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LockApplication.Companion.getAppContext().startActivity(intent);
            }
            // Logged after either path, including the fallback, so it records the install tap
            // rather than whether a store actually opened.
            FeedAnalytics.INSTANCE.logAppInstall(item.getHolder().getItem(), item.getIndex());
        } else if (Intrinsics.areEqual(item.storeType, "galaxy")) {
            // Try to install from Galaxy store
            storeUrl = "https://galaxystore.samsung.com/detail/" + item.packageName;
            try {
                intent = new Intent();
                // Deep link into the Galaxy Store that carries the product_source string as its
                // source parameter. The intent sets no action or package, so it is resolved from
                // its samsungapps URI alone.
                intent.setData(Uri.parse("samsungapps://ProductDetail/" + item.packageName + "/?source=" + item.getResources().getString(R.string.product_source)));
                intent.putExtra("type", "cover");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                LockApplication.Companion.getAppContext().startActivity(intent);
                FeedAnalytics.INSTANCE.logAppLaunched("com.sec.android.app.samsungapps");
            } catch (Exception e) {
                Logger.INSTANCE.logWarning(item.logTag, "Could not launch galaxy store for " + item.packageName + ": " + e.getMessage());
                //fallback for no Galaxy store case
                Logger.INSTANCE.logDebug(item.logTag, "Generating intent to view " + storeUrl);
                intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(storeUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LockApplication.Companion.getAppContext().startActivity(intent);
            }
            // Logged after either the deep link or its web fallback, as in the Play branch.
            FeedAnalytics.INSTANCE.logAppInstall(item.getHolder().getItem(), item.getIndex());
        }
    }

    @Override public void findViewReferences() {
        super.findViewReferences();

        View findViewById = findViewById(R.id.action_button);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.action_button)");
        setActionButton((MaterialCardView) findViewById);

        View findViewById2 = findViewById(R.id.action_text);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.action_text)");
        setActionText((TextView) findViewById2);
    }

    public final MaterialCardView getActionButton() {
        MaterialCardView materialCardView = this.actionButton;
        if (materialCardView != null) {
            return materialCardView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("actionButton");
        return null;
    }
    public final void setActionButton(MaterialCardView materialCardView) {
        Intrinsics.checkNotNullParameter(materialCardView, "<set-?>");
        this.actionButton = materialCardView;
    }

    public final TextView getActionText() {
        TextView textView = this.actionText;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("actionText");
        return null;
    }
    public final void setActionText(TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.actionText = textView;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final String getStoreType() {
        return this.storeType;
    }

    public final void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    @Override public void bindView() {
        super.bindView();

        this.packageName = getHolder().getItem().getCtaAppPackage();
        this.storeType = getHolder().getItem().getCtaAppTargetStore();

        // If either value is missing, the bind ends here; the label, installed flag and click
        // listener are not updated on this path.
        if ((this.packageName == null) || (this.storeType == null)) {
            Logger.INSTANCE.logWarning(logTag, "Package Name or Store Type for sponsored item is null");
            return;
        }

        // See if the app is installed; if so, change the button text
        ApplicationInfo appInfo = NcdHlUtils.INSTANCE.getApplicationInfoByProcessName(this.packageName);
        // Set on every bind, so a recycled view does not keep the installed state of an earlier item.
        this.packageInstalled = appInfo != null;
        if (appInfo != null) {
            // The open label comes from a string resource, while the install label is a literal.
            getActionText().setText(R.string.open);
        } else {
            getActionText().setText("Install");
        }

        SponsoredVideoItemView item = this;
        // Replaced on every bind. The handler reads packageName, storeType and packageInstalled
        // only when clicked, so it acts on the latest bind.
        getActionButton().setOnClickListener( v -> handleActionClick(item, v) );
    }
}
