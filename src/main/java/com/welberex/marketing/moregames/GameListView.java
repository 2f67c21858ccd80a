/*
 * Shows a horizontally scrolling row of game tiles, each built from an inflated item layout with
 * an image, a name and a click that opens the game's store entry. The constructors inflate the row
 * container and then swap the view's internal scroller for one whose scroll animations last a
 * fixed time. AddGame asks the shared ImageHolder for the tile image, which fills the tile now or
 * later, and hooks a layout listener that sizes the tile from the view's own height once that
 * height is known.
 */
package com.welberex.marketing.moregames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.TextView;

import com.welberex.marketing.R;

import java.lang.reflect.Field;
import java.util.List;

public class GameListView extends HorizontalScrollView {

  private static final String TAG = GameListView.class.getSimpleName();
  private ViewGroup mGameList;
  private LayoutInflater mLayoutInflater;
  /**
   * Scroll animation length in milliseconds given to the replacement scroller.
   */
  private final int SCROLLER_DURATION = 1000;

  public GameListView(Context context) {
    super(context);
    InitLayout();
    InitScroller();
  }

  public GameListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    InitLayout();
    InitScroller();
  }

  public GameListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    InitLayout();
    InitScroller();
  }

  /**
   * Writes a FixedDurationOverScroller into HorizontalScrollView's private mScroller field by
   * reflection; if the field is absent or cannot be set, the exception is swallowed and the
   * platform scroller with its usual timing stays in place.
   */
  private void InitScroller() {
    try {
      Field scrollerField = HorizontalScrollView.class.getDeclaredField("mScroller");
      scrollerField.setAccessible(true);
      FixedDurationOverScroller scroller = new FixedDurationOverScroller(
          getContext(), SCROLLER_DURATION);
      scrollerField.set(this, scroller);
    } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
      // Do nothing
    }
  }

  /**
   * The inflated layout must hold a ViewGroup with id game_list, since every tile is added to
   * mGameList and AddGame would throw on a null container.
   */
  private void InitLayout() {
    mLayoutInflater = LayoutInflater.from(getContext());
    addView(mLayoutInflater.inflate(R.layout.game_list_layout, null));
    mGameList = (ViewGroup) findViewById(R.id.game_list);
  }

  public void AddGame(final GameDescription game) {
    final View gameView = mLayoutInflater.inflate(R.layout.game_list_item_layout, null);


    // On a memory hit ImageHolder calls onReady at once, before the tile is even added to the
    // list; otherwise it fires when the disk read or download ends. On failure the wait view stays
    // shown.
    ImageHolder.getInstance().getImage(
        game.getImageURL(), new ImageHolder.OnImageReadyCallback() {
          @Override
          public void onReady(Bitmap result) {
            ImageView imageView = (ImageView) gameView.findViewById(R.id.image);
            imageView.setImageBitmap(result);
            imageView.setVisibility(View.VISIBLE);
            gameView.findViewById(R.id.wait).setVisibility(View.GONE);
          }

          @Override
          public void OnFail() {
            Log.d(TAG, "Failed to get game image " + game.getImageURL());
          }
        }
    );
    gameView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        game.ShowInStore(getContext());
      }
    });

    // Added to the scroll view's own observer, so it runs on every layout pass of the window, not
    // only this tile's. At a measured height of 200 px the image becomes 140 by 140, and the text
    // is capped at 140 wide and at least 60 tall.
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        ImageView imageView = (ImageView) gameView.findViewById(R.id.image);
        int newHeight = (int) (0.7 * getMeasuredHeight());
        // Comparing first keeps the listener idle once the size is set; requestLayout starts
        // another layout pass, which calls this listener again and would loop without the check.
        if (imageView.getLayoutParams().height != newHeight) {
          imageView.getLayoutParams().height = newHeight;
          imageView.getLayoutParams().width = newHeight;
          imageView.requestLayout();

          TextView textView = (TextView) gameView.findViewById(R.id.text);
          textView.setMaxWidth(newHeight);
          textView.setMinHeight((int) (0.3 * getMeasuredHeight()));
          textView.setSingleLine(false);
          textView.getLayoutParams().width = newHeight;
          textView.requestLayout();
        }
      }
    });

    // Loaded from the app's assets anew for each tile added.
    Typeface font = Typeface.createFromAsset(getContext().getAssets(), "RegularFont.otf");


    TextView textView = (TextView) gameView.findViewById(R.id.text);
    textView.setSingleLine(false);
    // The game name is parsed as HTML, so markup in it is rendered and entities are decoded.
    textView.setText(Html.fromHtml(game.getGameName()));
    textView.setTypeface(font);

    mGameList.addView(gameView);
  }

  /**
   * Tiles appear in list order; a game listed twice gets two tiles.
   */
  public void AddGames(List<GameDescription> games) {
    for (GameDescription game : games) {
      AddGame(game);
    }
  }

  /**
   * Forces one duration on every scroll the view starts with startScroll, whatever duration the
   * caller passes; fling is not overridden and keeps its own timing.
   */
  private class FixedDurationOverScroller extends OverScroller {

    private int mDuration = 250;

    public FixedDurationOverScroller(Context context, int duration) {
      super(context);
      mDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
      // The duration argument is ignored: a scroll asked to last 250 ms still runs for mDuration,
      // 1000 ms as set by GameListView.
      super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
      super.startScroll(startX, startY, dx, dy, mDuration );
    }
  }
}
