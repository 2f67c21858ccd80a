package com.welberex.marketing.moregames;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Horizontal strip of banner images; a tap on a banner opens its store page.
 */
public class BannerListView extends HorizontalScrollView {

    private final LinearLayout mBanners;

    public BannerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBanners = new LinearLayout(context);
        addView(mBanners, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void AddGame(final GameDescription banner) {
        final ImageView image = new ImageView(getContext());
        image.setAdjustViewBounds(true);
        ImageHolder.getInstance().getImage(banner.getImageURL(), new ImageHolder.OnImageReadyCallback() {
            @Override
            public void onReady(Bitmap result) {
                image.setImageBitmap(result);
            }

            @Override
            public void OnFail() {
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                banner.ShowInStore(getContext());
            }
        });
        mBanners.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
