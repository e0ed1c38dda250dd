/*
 * Runs the first-run introduction: three pages built from parallel resource arrays are shown in a
 * ViewPager, with a row of dot images marking the current page. Each page change recolours the
 * dots, replays the slide-up animation on the get-started button, and records the page number. The
 * button opens EnterPhone and finishes this activity, so the back key does not return to the
 * introduction.
 */
package com.selvalix.family;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * * OnBoardingActivity
 * Display screens for the first time users
 */

public class OnBoardingActivity extends AppCompatActivity {

    private Button getStartedButton;
    /**
     * Filled once by createPages, before the adapter is built from it.
     */
    private final ArrayList<OnboardItem> pages = new ArrayList<>();
    private OnboardPagerAdapter introAdapter;
    private LinearLayout dotsContainer;
    /**
     * Built by setupDots at the end of onCreate with one dot per adapter page; the page listener
     * indexes it by position.
     */
    private ImageView[] dotViews;
    private int pageCount;
    /**
     * Set to position + 1 on each page change, so the first page is recorded as 1.
     */
    private int currentPage = 0;

    @SuppressWarnings("BoundedWildcard")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        getStartedButton =(Button)findViewById(R.id.btn_get_started);
        final ViewPager introductionViewPager = findViewById(R.id.pager_introduction);
        dotsContainer = findViewById(R.id.viewPagerCountDots);
        createPages();


        introAdapter = new OnboardPagerAdapter(OnBoardingActivity.this, pages);
        introductionViewPager.setAdapter(introAdapter);
        introductionViewPager.setCurrentItem(0);
        startButtonAnimation();
        introductionViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Every dot is reset first, so only the newly selected one shows as selected.
                for (int i = 0 ; i < pageCount ; i++) {
                    dotViews[i].setImageDrawable(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.non_selected_item_dot));
                }
                dotViews[position].setImageDrawable(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.selected_item_dot));
                startButtonAnimation();
                currentPage = position + 1;

            }

        });

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent get_started=new Intent(OnBoardingActivity.this,EnterPhone.class);
                startActivity(get_started);
                // finish removes this screen from the back stack.
                finish();
            }
        });

        setupDots();
    }

    private void createPages() {
        // The three arrays are read with the same index up to ob_image.length, so they must all
        // have the same length.
        final int[] headers = {R.string.ob_header1,R.string.ob_header2,R.string.ob_header3};
        final int[] ob_descriptions = {R.string.ob_desc1,R.string.ob_desc2,R.string.ob_desc3};
        final int[] ob_image = {R.drawable.onboard_page1, R.drawable.onboard_page2, R.drawable.onboard_page3};
        OnboardItem onboardItem;
        for (int i = 0; i < ob_image.length; i++) {
            onboardItem = new OnboardItem();
            onboardItem.setImageResId(ob_image[i]);
            onboardItem.setHeader(getResources().getString(headers[i]));
            onboardItem.setDescription(getResources().getString(ob_descriptions[i]));
            pages.add(onboardItem);
        }
    }

    private void startButtonAnimation() {

        Animation animButtonShow = AnimationUtils.loadAnimation(this, R.anim.slide_up_anim);
        getStartedButton.startAnimation(animButtonShow);
        // The listener makes the button visible as the slide starts and clears the animation when
        // it ends.
        animButtonShow.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                getStartedButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getStartedButton.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void setupDots() {
        // The dot count comes from the adapter, so the dots always match the pages that
        // createPages produced.
        pageCount = introAdapter.getCount();
        dotViews = new ImageView[pageCount];
        for (int i = 0 ; i < pageCount ; i++) {
            dotViews[i] = new ImageView(this);
            dotViews[i].setImageDrawable( ContextCompat.getDrawable(this, R.drawable.non_selected_item_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the 6-pixel gap on each side of a dot is not scaled by
            // screen density.
            params.setMargins(6, 0, 6, 0);
            dotsContainer.addView(dotViews[i], params);
        }
        // Page 0 starts selected, matching setCurrentItem(0) in onCreate. That call fires no
        // page-change callback because the listener is added after it.
        dotViews[0].setImageDrawable( ContextCompat.getDrawable(this, R.drawable.selected_item_dot));
    }



}
