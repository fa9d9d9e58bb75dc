/*
 * Shows one policy item as a row with an icon, a title, and a details text and footer that expand
 * and collapse together. setData fills the row from an IG_PolicyItemResponseEntity and records
 * whether the details and footer are empty. Taps on the arrow or the title call toggleDetails,
 * which checks those flags to decide whether there is anything to expand. On JELLY_BEAN and later,
 * a layout transition animates only the size change when children show or hide.
 */
package org.strongswan.android.puresight;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.strongswan.android.R;

public class IG_PresetItemView extends RelativeLayout {

    private final ImageView mIcon;
    private final TextView mTitle;
    private final TextView mDetails;
    private final ImageButton mArrow;
    private final TextView mFooter;
    private boolean mDetailsVisible = false;
    private boolean mNoDetails =true;
    private boolean mNoFooter =true;



    public IG_PresetItemView(Context context) {
        super(context);
        inflate(context, R.layout.preset_item_view, this);

        int existingPadding = 0;

        // Only the bottom gets padding, taken from preset_item_bottom_margin, to space out stacked
        // rows; left, top and right stay zero.
        int extraPadding= (int)context.getResources().getDimension(R.dimen.preset_item_bottom_margin);
        setPadding(existingPadding, 0, 0, extraPadding);

        mIcon = (ImageView) findViewById(R.id.icon);
        mTitle = (TextView) findViewById(R.id.title);
        mDetails = (TextView) findViewById(R.id.details);
        mArrow = (ImageButton) findViewById(R.id.arrow);
        mFooter = (TextView) findViewById(R.id.footer);

        OnClickListener clickListener = new OnClickListener()
        {
            public void onClick (View view) {
                toggleDetails();
            }
        };

        // The title shares the arrow's listener, so tapping the title still toggles the row when
        // setData has hidden the arrow.
        mArrow.setOnClickListener(clickListener);
        mTitle.setOnClickListener(clickListener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            LayoutTransition lt = new LayoutTransition();

            lt.enableTransitionType(LayoutTransition.CHANGING);

            lt.disableTransitionType(LayoutTransition.APPEARING   );
            lt.disableTransitionType(LayoutTransition.DISAPPEARING);
            lt.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            setLayoutTransition(lt);
        }
    }

    private void toggleDetails() {
        // With both texts empty there is nothing to reveal, so the tap is ignored and the arrow
        // icon is left unchanged. Both flags start true, so taps before setData also do nothing.
        if (mNoDetails && mNoFooter) {
            return;
        }
        mDetailsVisible = !mDetailsVisible;
        mArrow.setImageResource(mDetailsVisible ?
                R.drawable.preset_arrow_up : R.drawable.preset_arrow_down);
        mDetails.setVisibility(mDetailsVisible ? VISIBLE : GONE);
        mFooter.setVisibility(mDetailsVisible ? VISIBLE : GONE);
    }

    public void setData(IG_PolicyItemResponseEntity policyItem, String ChildName) {
        mTitle.setText(policyItem.getTitle());
        String details=  policyItem.getDescription();
        // Both null and "" count as no description. A non-empty footer can still be expanded by
        // tapping the title.
        if (details == null || details.isEmpty()){
        mArrow.setVisibility(View.GONE);
            mNoDetails =true;
        }else {
            mDetails.setText(IG_CustomString.insertChildName(details, ChildName));
            mNoDetails =false;
        }

        String footer=  policyItem.getFooter();
        if (footer == null || footer.isEmpty() ){
            mFooter.setVisibility(View.GONE);
            mNoFooter =true;
        }else {
            mFooter.setText(IG_CustomString.insertChildName(footer, ChildName));
            mNoFooter =false;
        }
        // getId never returns null, since a missing id becomes UNKNOWN, so presetDrawableId is
        // always called on an object.
        mIcon.setImageResource(policyItem.getId().presetDrawableId());
    }
}
