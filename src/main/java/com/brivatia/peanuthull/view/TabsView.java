/*
 * A vertical layout holding a row of equal-weight text tabs above a thin indicator bar. setTabs
 * rebuilds the row from string resource ids, tags each tab with its index for the click callback
 * and selects the first tab. After layout it posts resetIndicator to centre the bar under the
 * first tab. setCurrentTab restyles the tabs and slides the bar by whole multiples of the first
 * tab's width, which assumes equal widths. A click only notifies the listener; the caller must
 * call setCurrentTab to move the selection.
 */
package com.brivatia.peanuthull.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabsView extends LinearLayout{

    private LinearLayout mTabsContainer;
    private View mIndicator;

    /**
     * Fixed ARGB colours; no setter changes them.
     */
    private int mSelectedColor = 0xff333333;
    private int mNotSelectedColor = 0xff6a6a6a;
    private int mIndicatorColor = 0xff333333;

    private OnTabsItemClickListener listener;

    public TabsView(Context context) {
        this(context,null);
    }

    public TabsView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public TabsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);

        setOrientation(VERTICAL);
        mTabsContainer = new LinearLayout(getContext());
        mTabsContainer.setOrientation(HORIZONTAL);
        mTabsContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mTabsContainer);

        mIndicator = new View(getContext());
        mIndicator.setBackgroundColor(mIndicatorColor);
        // Width 150 and height 6 are raw pixels, not dp.
        mIndicator.setLayoutParams(new LinearLayout.LayoutParams(150, 6));
        addView(mIndicator);
    }

    private void resetIndicator(){
        int count = mTabsContainer.getChildCount();
        LayoutParams params = (LayoutParams) mIndicator.getLayoutParams();
        if(count <= 0){
            params.width = 0;
        }else{
            int width = mTabsContainer.getChildAt(0).getWidth();
            params.width = 150;
            // For a first tab 360 px wide, leftMargin = 180 - 75 = 105, which centres the 150 px
            // bar; later tabs are reached through translationX.
            params.leftMargin = width / 2 - 75;
        }
        mIndicator.setLayoutParams(params);
    }

    public void setTabs(int... titles){
        // Old tabs are removed even when titles is null, which leaves an empty row.
        mTabsContainer.removeAllViews();
        if(titles != null){
            for (int i = 0;i < titles.length;i ++){
                // Each int goes to setText(int), so it must be a string resource id.
                int title = titles[i];
                TextView tabItemTv = new TextView(getContext());
                tabItemTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                tabItemTv.setText(title);
                tabItemTv.setClickable(true);
                tabItemTv.setPadding(0, 20, 0, 20);
                tabItemTv.setGravity(Gravity.CENTER);
                tabItemTv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // The index is stored as the tag and read back by the click lambda.
                tabItemTv.setTag(i);
                tabItemTv.setOnClickListener((View v) -> {
                    int position = (Integer) v.getTag();
                    if(listener != null){
                        listener.onClick(v, position);
                    }
                });
                mTabsContainer.addView(tabItemTv);
            }

            // Before layout every width is 0, so this translation is 0; the posted resetIndicator
            // sets the margin once widths are known.
            setCurrentTab(0, false);

            post(() -> resetIndicator());
        }
    }

    public void setCurrentTab(int tabIndex, boolean anim){
        int count = mTabsContainer.getChildCount();

        // An index out of range, including any index when there are no tabs, does nothing.
        if(tabIndex >= 0 && tabIndex < count){
            for(int i = 0;i < count;i ++){
                TextView textView = (TextView) mTabsContainer.getChildAt(i);
                if(i == tabIndex){
                    textView.setTextColor(mSelectedColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }else{
                    textView.setTextColor(mNotSelectedColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            }

            // The offset is tabIndex times the first tab's width, e.g. 360 px and index 2 gives
            // 720; it adds to the margin from resetIndicator.
            int distance = mTabsContainer.getChildAt(0).getWidth();
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mIndicator, "translationX", distance * tabIndex);
            if(anim){

                objectAnimator.setDuration(200L).start();
            }else{
                // A zero duration still runs the animator, so the bar jumps straight to its
                // position.
                objectAnimator.setDuration(0L).start();

            }
        }
    }

    public void setOnTabsItemClickListener(OnTabsItemClickListener l){
        listener = l;
    }

    /**
     * position is the zero-based index taken from the tab's tag.
     */
    public interface OnTabsItemClickListener{
        void onClick(View v, int position);
    }

}
