/*
 * Binds a game feed item into a video item view. After the base class binds, bindView copies the
 * item's play URL, loads or clears the icon with Glide, formats the star rating to one decimal and
 * shows the instant-play category. findViewReferences must run before bindView, because each view
 * getter throws while its field is still unset. The action button's listener is replaced on every
 * bind. A click opens the stored URL in a custom tab and logs a game start for the holder's item
 * and index.
 */
package com.samsung.android.interactivelockscreen.views;

import app.hl.utils.FeedAnalytics;
import app.hl.utils.Logger;
import app.hl.utils.WebUtils;

import com.samsung.android.interactivelockscreen.Global;
import com.samsung.android.interactivelockscreen.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

public final class GameVideoItemView extends BaseVideoItemView {
    /**
     * Set from the bound item's play URL on each bind and read only when the action button is
     * clicked, so a click uses the URL of the latest bind; it may be null.
     */
    private String gameUrl;
    public ImageView gameIcon;
    public TextView starsText;
    public TextView categoryText;
    public MaterialButton actionButton;
    private final String logTag = "NCD.HL.GameVideoItemView";

    public GameVideoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.INSTANCE.logDebug(logTag, "GameVideoItemView::Constructor2");
    }

    // Handles clicks on the action button
    private static final void handleActionClick(GameVideoItemView item, View view) {
        Logger.INSTANCE.logDebug(item.logTag, "Action button clicked!");
        // A null URL skips both the category change and the custom tab, but it does not skip the
        // analytics call below, so a game start is logged either way.
        if (item.gameUrl != null) {
            Global.INSTANCE.setCategory("browser_call_to_action_game");

            WebUtils.INSTANCE.openCustomTab(Uri.parse(item.gameUrl), null, null);
        } else {
            Logger.INSTANCE.logWarning(item.logTag, "No game url for instant game");
        }
        FeedAnalytics.INSTANCE.logGameStart(item.getHolder().getItem(), item.getIndex());
    }

    @Override public void findViewReferences() {
        super.findViewReferences();

        // Each lookup is checked for null before the cast, so a layout missing any of these four
        // ids fails here, with the id in the message, rather than later in bindView.
        View findViewById = findViewById(R.id.game_icon);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.game_icon)");
        setGameIcon((ImageView) findViewById);
        
        View findViewById2 = findViewById(R.id.stars);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.stars)");
        setStarsText((TextView) findViewById2);

        View findViewById3 = findViewById(R.id.category);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.category)");
        setCategoryText((TextView) findViewById3);

        View findViewById4 = findViewById(R.id.action_button);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.action_button)");
        setActionButton((MaterialButton) findViewById4);
    }

    public final void setActionButton(MaterialButton materialButton) {
        Intrinsics.checkNotNullParameter(materialButton, "<set-?>");
        this.actionButton = materialButton;
    }

    /**
     * Every getter in this class follows the same pattern: it returns the field if set and
     * otherwise throws an uninitialized-property exception naming the field. The trailing return
     * null is never reached, because that throw call does not return.
     */
    public final TextView getCategoryText() {
        TextView textView = this.categoryText;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("categoryText");
        return null;
    }
    public final void setCategoryText(TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.categoryText = textView;
    }

    public final MaterialButton getActionButton() {
        MaterialButton materialButton = this.actionButton;
        if (materialButton != null) {
            return materialButton;
        }
        Intrinsics.throwUninitializedPropertyAccessException("actionButton");
        return null;
    }

    public final ImageView getGameIcon() {
        ImageView imageView = this.gameIcon;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("gameIcon");
        return null;
    }
    public final void setGameIcon(ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.gameIcon = imageView;
    }

    public final TextView getStarsText() {
        TextView textView = this.starsText;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("starsText");
        return null;
    }
    public final void setStarsText(TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.starsText = textView;
    }

    public final String getGameUrl() {
        return this.gameUrl;
    }

    public final void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
    }

    @Override public void bindView() {
        super.bindView();

        // Read before the listener is attached at the end of this method, so a later click opens
        // this item's URL.
        this.gameUrl = getHolder().getItem().getPlayUrl();

        String imageUrl = getHolder().getItem().getImageUrl();
        // A null or empty image URL clears the icon, so a recycled view does not show the previous game's.
        if (!(imageUrl == null || imageUrl.length() == 0)) {
            Glide.with(getContext()).load(imageUrl).into(getGameIcon());
        } else {
            Glide.with(getContext()).clear(getGameIcon());
        }

        Double rating = getHolder().getItem().getStarRating();
        String stars;
        // A missing rating shows as "0.0", the same text a rating of zero produces.
        if (rating == null) {
            stars = "0.0";
        } else {
            double rat = rating.doubleValue();
            // Scales by ten, passes through MathKt.roundToInt and divides back, so the shown value has one
            // decimal place.
            double rat10 = MathKt.roundToInt(rat * 10d);
            // Example: 4.26 becomes 42.6, rounds to 43, and 43 / 10 gives 4.3. A whole rating such
            // as 4.0 still prints as "4.0", because String.valueOf of a double keeps a decimal
            // place.
            stars = String.valueOf(rat10/10d);
        }
        getStarsText().setText(stars);

        String category = getHolder().getItem().getInstantPlayCategory();
        if (category == null) {
            // Only null falls back to the literal "Unknown"; an empty category string is shown as
            // it is.
            category = "Unknown";
        }
        getCategoryText().setText(category);

        GameVideoItemView item = this;
        // The listener captures this view and reads gameUrl only when clicked, not when it is
        // attached.
        getActionButton().setOnClickListener( v -> handleActionClick(item, v) );
    }

}
