/*
 * Runs a six-page intro carousel in portrait, then hands off to the first working screen. The
 * icon, title and message arrays are ordered last page first. onResume jumps the pager to its
 * highest index once after creation, so the user starts on the Page1 resources and moves toward
 * index 0. IntroAdapter builds each page from those arrays by position. The page-change listener
 * recolours two rows of dots, picks which indicator row is visible and rebinds both buttons for
 * the current page. Leaving saves a "fromIntro" setting and starts QRActivity or MainActivity.
 */
package org.belriria.pages;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.belriria.BelririaApplication;
import org.belriria.library.R;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.CustomTypefaceSpan;
import org.belriria.utils.SettingsManager;

public class IntroActivity extends Activity {

    private ViewPager viewPager;
    /**
     * Only its length is read, for the page count and the starting index, so icons, titles and
     * messages must have the same length (six).
     */
    private int[] colors;
    private int[] icons;
    private int[] titles;
    private int[] messages;
    /**
     * Holds one row of three decoration drawables per middle page; pages 1 to 4 use row
     * position-1.
     */
    private int[][] assets;
    private ViewGroup bottomPages;
    private ViewGroup bottomPages1;
    private LinearLayout indicators;
    private LinearLayout indicators2;
    /**
     * Holds the previously selected page, which is compared with the new one to choose the dot
     * animation direction.
     */
    private int lastPageSelected = 0;
    /**
     * True only between onCreate and the first onResume, so the jump to the last page happens once
     * and not on every return to the activity.
     */
    private boolean justCreated = false;
    /**
     * Keeps repeated taps from starting the next screen more than once.
     */
    private boolean startPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setStatusBarColor(Color.WHITE);

        setContentView(R.layout.intro_layout);
        colors = new int[]{R.color.intro_bg6, R.color.intro_bg5, R.color.intro_bg4,
                R.color.intro_bg3, R.color.intro_bg2, R.color.intro_bg1};

        icons = new int[]{
                R.drawable.intro_page_6
                , R.drawable.intro_page_5
                , R.drawable.intro_page_4
                , R.drawable.intro_page_3
                , R.drawable.intro_page_2
                , R.drawable.intro_page_1
        };
        assets = new int[][]{

                {R.drawable.intro_asset4_1
                        , R.drawable.intro_asset4_2
                        , R.drawable.intro_asset4_3}

                , {R.drawable.intro_asset3_1
                , R.drawable.intro_asset3_2
                , R.drawable.intro_asset3_3}

        , {R.drawable.intro_asset2_1
                , R.drawable.intro_asset2_2
                , R.drawable.intro_asset2_3}

        , {R.drawable.intro_asset1_1
                , R.drawable.intro_asset1_2
                , R.drawable.intro_asset1_3}
        };

        titles = new int[]{R.string.Page6Title, R.string.Page5Title, R.string.Page4Title, R.string.Page3Title, R.string.Page2Title,
                R.string.Page1Title};

        messages = new int[]{R.string.Page6Message, R.string.Page5Message, R.string.Page4Message, R.string.Page3Message, R.string.Page2Message,
                R.string.Page1Message,};


        viewPager = findViewById(R.id.intro_view_pager);
        indicators = findViewById(R.id.indicators);
        indicators2 = findViewById(R.id.indicators2);
        TextView startMessaging = findViewById(R.id.start_messaging_button);
        TextView startMessaging1 = findViewById(R.id.start_messaging_button1);

        startMessaging.setTypeface(ConfigurationUtils.getCommonLabelFont(IntroActivity.this, "kalameh/KalamehFaNum-Medium.ttf"));
        startMessaging1.setTypeface(ConfigurationUtils.getCommonLabelFont(IntroActivity.this, "kalameh/KalamehFaNum-Medium.ttf"));
        bottomPages = findViewById(R.id.bottom_pages);
        bottomPages1 = findViewById(R.id.bottom_pages1);

        viewPager.setAdapter(new IntroAdapter());
        viewPager.setPageMargin(0);
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {


                // Pages 0 and 5 show the first indicator row; the four middle pages show the
                // second.
                if (position == 0 || position == 5) {
                    indicators.setVisibility(View.VISIBLE);
                    indicators2.setVisibility(View.GONE);
                } else {
                    indicators2.setVisibility(View.VISIBLE);
                    indicators.setVisibility(View.GONE);
                }


                // Dot i in each row stands for page i, so bottomPages1 needs at least as many
                // children as bottomPages. The selected dot gets the selected backgrounds and an
                // animation picked by direction: moving from 2 to 3 plays the reverse animation,
                // while 3 to 2 plays the normal one. Every other dot gets the plain background.
                for (int i = bottomPages.getChildCount() - 1; i >= 0; i--) {
                    View v = bottomPages.getChildAt(i);
                    View v1 = bottomPages1.getChildAt(i);

                    if (i == position) {

                        v1.setBackground(getBaseContext().getDrawable(R.drawable.bg_circle_intro_selected));
                        v.setBackground(getBaseContext().getDrawable(R.drawable.bg_circle_intro_selected1));

                        if (i > lastPageSelected)
                            v.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.page_indicator_anim_reverse));
                        else
                            v.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.page_indicator_anim));
                    } else {
                        v.setBackground(getBaseContext().getDrawable(R.drawable.bg_circle_intro));
                        v1.setBackground(getBaseContext().getDrawable(R.drawable.bg_circle_intro));
                    }
                }
                lastPageSelected = position;
                // Both button listeners are replaced on every selection and capture that position;
                // this class sets none before the first selection, which the onResume jump to page
                // 5 fires. On page 5 this button steps to page 4; on any other page it saves the
                // intro flag and leaves.
                startMessaging1.setOnClickListener(view -> {
                    if (position == 5)
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    else {
                        if (startPressed)
                            return;
                        startPressed = true;

                        SettingsManager.getInstance(IntroActivity.this).saveString("fromIntro", "x");
                        startFirst();
                    }
                });
                // This button always steps one page toward index 0.
                startMessaging.setOnClickListener(view -> {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                });
                // The label changes only on page 0, the last page the user reaches.
                if (position == 0)
                    startMessaging1.setText("ورود / ثبت‌نام");
                else
                    startMessaging1.setText("بزن بریم!");
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        justCreated = true;
    }

    private void startFirst() {
        Intent intent;

        // Business builds go to QRActivity; others open MainActivity with a fromIntro extra.
        // finish() keeps the intro off the back stack.
        if (BelririaApplication._isBusinessVersion)
            intent = new Intent(getBaseContext(), QRActivity.class);
        else {
            intent = new Intent(getBaseContext(), MainActivity.class);
            intent.putExtra("fromIntro", true);
        }
        startActivity(intent);
        finish();
    }


    private class IntroAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return colors.length;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The page is inflated without a parent; it is added to the container below and
            // returned as its own key.
            View itemLay = View.inflate(container.getContext(), R.layout.intro_view_layout, null);

            TextView header = itemLay.findViewById(R.id.header_text);
            TextView message = itemLay.findViewById(R.id.message_text);

            // The base message size in pixels comes from the configured text scale; the header
            // uses it plus 5 px.
            float start_size = ConfigurationUtils.getTextSizeDifferent(IntroActivity.this) * ConfigurationUtils.START_SIZE;

            if (position == 0)
                header.setTypeface(ConfigurationUtils.getCommonLabelFont(IntroActivity.this, "kalameh/KalamehFaNum-SemiBold.ttf"), Typeface.BOLD);
            else
                header.setTypeface(ConfigurationUtils.getCommonLabelFont(IntroActivity.this, "kalameh/KalamehFaNum-ExtraBold.ttf"), Typeface.BOLD);

            header.setTextSize(TypedValue.COMPLEX_UNIT_PX, start_size + 5);
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, start_size);


            header.setText(getString(titles[position]));
            message.setText(getString(messages[position]));

            // Page 5 draws its message in a medium base font with bold spans over characters 0–2,
            // 11–13 and 22–26. Its string must therefore be at least 27 characters long, or
            // setSpan throws. Other pages use the regular font.
            if (position == 5) {


                Spannable spannable = new SpannableString(getString(messages[position]));
                Typeface font = ConfigurationUtils.getCommonLabelFont(IntroActivity.this, "kalameh/KalamehFaNum-Bold.ttf");
                message.setTypeface(ConfigurationUtils.getCommonLabelFont(IntroActivity.this, "kalameh/KalamehFaNum-Medium.ttf"));
                spannable.setSpan(new CustomTypefaceSpan("", font), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new CustomTypefaceSpan("", font), 11, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new CustomTypefaceSpan("", font), 22, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                message.setText(spannable);
            } else
                message.setTypeface(ConfigurationUtils.getCommonLabelFont(IntroActivity.this, "kalameh/KalamehFaNum-Regular.ttf"));

            ImageView icon = itemLay.findViewById(R.id.ivIntro);
            icon.setImageResource(icons[position]);

            ImageView asset1 = itemLay.findViewById(R.id.assets1);
            ImageView asset2 = itemLay.findViewById(R.id.assets2);
            ImageView asset3 = itemLay.findViewById(R.id.assets3);

            // Decorations appear only on pages 1 to 4: page 1 uses assets[0] and page 4 uses
            // assets[3]. Pages 0 and 5 clear any animation and hide the three views.
            if(position > 0 && position<=4 ) {
                asset1.setBackground(getDrawable(assets[position-1][0]));
                asset2.setBackground(getDrawable(assets[position-1][1]));
                asset3.setBackground(getDrawable(assets[position-1][2]));

                asset1.setVisibility(View.VISIBLE);
                asset2.setVisibility(View.VISIBLE);
                asset3.setVisibility(View.VISIBLE);

                // Even and odd pages swap two of the animations: asset1 gets anim2 on even pages
                // and anim1 on odd ones, while asset3 gets the other.
                if (position % 2 == 0) {
                    asset1.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.assets_anim2));
                    asset2.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.assets_anim3));
                    asset3.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.assets_anim1));
                } else {

                    asset2.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.assets_anim3));
                    asset3.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.assets_anim2));
                    asset1.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.assets_anim1));
                }

                // Positions are scaled from a 1080x1920 reference layout. On a 720x1280 screen,
                // asset1 lands at x = 720*180/1080 = 120 and y = 1280*300/1920 = 200.
                int w = ConfigurationUtils.getScreenWidth(getBaseContext());
                int h = ConfigurationUtils.getScreenHeight(getBaseContext());

                asset1.setX(w * 180 / 1080f);
                asset1.setY(h * 300 / 1920f);
                asset2.setX(w * 120 / 1080f);
                asset2.setY(h * 900 / 1920f);
                asset3.setX(w * 865 / 1080f);
                asset3.setY(h * 540 / 1920f);

            }
            else {
                asset1.clearAnimation();
                asset2.clearAnimation();
                asset3.clearAnimation();

                asset1.setVisibility(View.GONE);
                asset2.setVisibility(View.GONE);
                asset3.setVisibility(View.GONE);
            }

            container.addView(itemLay, 0);
            return itemLay;
        }

        @Override
        public boolean isViewFromObject(View view, Object key) {
            // Each page uses its own view as the key returned by instantiateItem.
            return view.equals(key);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }

        /**
         * No adapter state is saved or restored; pages are rebuilt from their position alone.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Opens on the highest index, which shows the Page1 resources and fires onPageSelected(5).
        if (justCreated) {
            viewPager.setCurrentItem(colors.length - 1);
            justCreated = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on the UI thread, directly if already there. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be
     * set for the status bar colour to take effect.
     */
    public void setStatusBarColor(int color) {

        runOnUiThread(() -> {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        });
    }

}
