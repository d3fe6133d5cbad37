/*
 * Shows a sports video item with home and away teams. After the base class binds, bindView writes
 * fixed team names and scores into the text views found by findViewReferences and colors the away
 * texts white. The view fields are plain references with no uninitialized check, so bindView
 * throws a NullPointerException if findViewReferences has not run first. bindView uses neither the
 * bound item's data nor the two team icon views.
 */
package com.samsung.android.interactivelockscreen.views;

import app.hl.utils.Logger;

import com.samsung.android.interactivelockscreen.R;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SportsVideoItemView extends BaseVideoItemView {
    /**
     * Assigned in findViewReferences; bindView sets no image on it or on awayIcon.
     */
    private ImageView homeIcon;
    private TextView homeScore;
    private TextView homeTeam;    
    private ImageView awayIcon;
    private TextView awayScore;
    private TextView awayTeam;    
    private final String logTag = "NCD.HL.SportsVideoItemView";

    public SportsVideoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.INSTANCE.logDebug(logTag, "SportsVideoItemView::Constructor2");
    }

    @Override public void findViewReferences() {
        super.findViewReferences();

        // Every one of the six ids must be present in the layout; the null check throws and names
        // the missing id.
        View findViewById = findViewById(R.id.home_icon);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.home_icon)");
        this.homeIcon = (ImageView) findViewById;

        View findViewById2 = findViewById(R.id.home_score);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.home_score)");
        this.homeScore = (TextView) findViewById2;

        View findViewById3 = findViewById(R.id.home_team);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.home_team)");
        this.homeTeam = (TextView) findViewById3;

        View findViewById4 = findViewById(R.id.away_icon);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.away_icon)");
        this.awayIcon = (ImageView) findViewById4;

        View findViewById5 = findViewById(R.id.away_score);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.away_score)");
        this.awayScore = (TextView) findViewById5;

        View findViewById6 = findViewById(R.id.away_team);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(R.id.away_team)");
        this.awayTeam = (TextView) findViewById6;
    }

    @Override public void bindView() {
        super.bindView();

        // Static team names and scores
        this.awayTeam.setText("Pacers");
        this.awayScore.setText("112");

        // These texts are the same on every bind, whichever item the holder carries.
        this.homeTeam.setText("Warriors");
        this.homeScore.setText("105");

        // Away team text is shown in white
        this.awayTeam.setTextColor(Color.WHITE);
        // The home team and score get no color here, so they keep whatever the layout gives them.
        this.awayScore.setTextColor(Color.WHITE);
    }
}
