/*
 * Drives the marketing wrapper end to end under Robolectric against a local publisher server that
 * records every request line. init fetches the games catalogue and caches its images, and
 * showMoreApps either opens MoreGamesActivity at once or shows a wait dialog until loading ends.
 * The screen, the email gate and the feedback form are then checked through their views and
 * through the requests the server saw. setUp gives each test a fresh server, game activity and
 * wrapper, and clears ImageHolder's cache. waitFor is used wherever work finishes off the main
 * thread.
 */
package com.telvinix.alawarmarketing;

import static com.welberex.testing.TestHost.tileNames;
import static com.welberex.testing.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvinix.tools.TelvinixWrapper;
import com.welberex.marketing.R;
import com.welberex.marketing.moregames.FeedbackActivity;
import com.welberex.marketing.moregames.ImageHolder;
import com.welberex.marketing.moregames.MoreGamesActivity;
import com.welberex.publisher.PublisherServerStandIn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelberexMarketingWrapperTest {

    /**
     * Records each request it serves in received, and requests() counts them by prefix.
     */
    private PublisherServerStandIn server;
    /**
     * Base URL of every catalogue image, so that all image fetches can be counted with the single
     * prefix "GET /images/".
     */
    private String images;
    private Activity game;
    private WelberexMarketingWrapper wrapper;

    @Before
    public void setUp() throws IOException {
        server = new PublisherServerStandIn();
        // Must be set before catalogue() runs, because catalogue() and game() build their image
        // URLs from this field.
        images = server.address() + "/images/";
        server.setCatalogue(catalogue(images + "banner.png"));
        // The server address is set before any wrapper call, so the wrapper talks to this test's
        // server.
        System.setProperty("welberex.server", server.address());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        TelvinixWrapper.setGameActivity(() -> game);
        // ImageHolder is a singleton shared by all tests, so bitmaps kept by an earlier test would
        // otherwise answer this one.
        ImageHolder.getInstance().clearCache();
        wrapper = new WelberexMarketingWrapper();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Four games and one banner. Beta is in both categories and Delta is in neither, which is why
     * the screen test expects popular to be Alpha, Beta and special to be Beta, Gamma.
     */
    private String catalogue(String bannerImage) {
        return "{\"data\": {\"image\": \"" + images + "logo.png\", \"related\": ["
                + game("Alpha", "[\"popular\"]") + "," + game("Beta", "[\"popular\", \"special\"]") + ","
                + game("Gamma", "[\"special\"]") + "," + game("Delta", "[]")
                + "], \"banners\": [{\"image\": \"" + bannerImage + "\", \"url\": \"market://banner\"}]}}";
    }

    /**
     * The name is wrapped in <b> tags, while the screen test expects the tiles to show the bare
     * names.
     */
    private String game(String name, String categories) {
        return "{\"name\": \"<b>" + name + "</b>\", \"image\": \"" + images + name + ".png\", \"url\": \"market://"
                + name + "\", \"categories\": " + categories + "}";
    }

    private long requests(String prefix) {
        return server.received.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * The wrapper starts the screen only after loading, so the test waits for the recorded intent.
     * Robolectric only records started activities, so the test builds the screen from that intent
     * itself.
     */
    private MoreGamesActivity openMoreGames() throws Exception {
        wrapper.init(null);
        wrapper.showMoreApps();
        Intent intent = waitFor(() -> shadowOf(game).getNextStartedActivity());
        return Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
    }

    @Test
    public void initCachesEveryImageAndThenShowMoreAppsOpensTheScreenAtOnce() throws Exception {
        wrapper.init(null);
        // Cached files are named after the URL path, with slashes turned into underscores: for
        // example, /images/Alpha.png becomes _images_Alpha.png.
        File cache = new File(game.getExternalCacheDir(), "alawarmoregames");
        String[] names = {"logo", "banner", "Alpha", "Beta", "Gamma", "Delta"};
        waitFor(() -> {
            for (String name : names) {
                if (!new File(cache, "_images_" + name + ".png").exists()) {
                    return false;
                }
            }
            return true;
        });
        // One catalogue request and six image requests: the logo, the banner and the four game
        // images.
        assertEquals(1, requests("GET /getGames/com.welberex.marketing/"));
        assertEquals(6, requests("GET /images/"));

        wrapper.showMoreApps();
        // Runs the posted start so that its intent is recorded; because everything is already
        // cached, no wait dialog appears.
        shadowOf(game.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
        // The screen receives the catalogue text unchanged in the json extra.
        assertEquals(catalogue(images + "banner.png"), intent.getStringExtra("json"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void showMoreAppsBeforeTheImagesAreCachedWaitsThenOpensTheScreen() throws Exception {
        wrapper.init(null);
        wrapper.showMoreApps();
        // The images are not cached yet, so showMoreApps shows a wait dialog at once.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());

        Intent intent = waitFor(() -> shadowOf(game).getNextStartedActivity());
        assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(wait.isShowing());
    }

    @Test
    public void aFailedLoadHidesTheWaitAndTheNextRequestFetchesAgain() throws Exception {
        // A catalogue with no games or banners; the load is expected to fail and to close the wait
        // dialog.
        server.setCatalogue("{\"data\": {}}");
        wrapper.init(null);
        wrapper.showMoreApps();
        Dialog badCatalogue = ShadowDialog.getLatestDialog();
        waitFor(() -> !badCatalogue.isShowing());

        // The banner points at an image the server does not serve. A fresh dialog closes and no
        // screen opens, so a failed image fetch fails the whole load.
        server.setCatalogue(catalogue(server.address() + "/missing.png"));
        wrapper.showMoreApps();
        waitFor(() -> ShadowDialog.getLatestDialog() != badCatalogue && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());

        server.setCatalogue(catalogue(images + "banner.png"));
        wrapper.showMoreApps();
        waitFor(() -> shadowOf(game).getNextStartedActivity());
        // Three catalogue requests across init and the three showMoreApps calls show that each
        // call after a failed load fetched the catalogue again.
        assertEquals(3, requests("GET /getGames/"));
    }

    @Test
    public void imageHolderTakesMemoryThenDiskThenNetwork() throws Exception {
        ImageHolder holder = ImageHolder.getInstance();
        holder.init(game);
        List<Bitmap> ready = new ArrayList<>();
        ImageHolder.OnImageReadyCallback callback = new ImageHolder.OnImageReadyCallback() {
            public void onReady(Bitmap result) {
                ready.add(result);
            }

            public void OnFail() {
            }
        };
        // The first call goes to the network and leaves a copy on disk.
        holder.getImage(images + "order.png", callback);
        File onDisk = new File(game.getExternalCacheDir(), "alawarmoregames/_images_order.png");
        waitFor(onDisk::exists);
        assertEquals(1, ready.size());

        holder.clearCache();
        // With the memory cleared, the disk copy answers, and no second network request is made.
        holder.getImage(images + "order.png", callback);
        waitFor(() -> ready.size() == 2);
        assertEquals(64, ready.get(1).getWidth());

        // Answered within the call from memory, since the count rises with no waiting. The single
        // network request confirms that the second answer came from disk.
        holder.getImage(images + "order.png", callback);
        assertEquals(3, ready.size());
        assertEquals(1, requests("GET /images/order.png"));

        // The memory hit above is answered once and not kept for the next load of this URL.
        holder.clearCache();
        holder.getImage(images + "order.png", callback);
        // Waits for at least four answers and then asserts exactly four, so the callback is not
        // called twice.
        waitFor(() -> ready.size() >= 4);
        assertEquals(4, ready.size());
    }

    @Test
    public void theScreenShowsTheHeaderTilesByCategoryAndBannersAndOpensTheStore() throws Exception {
        MoreGamesActivity screen = openMoreGames();
        shadowOf(screen.getMainLooper()).idle();

        assertEquals("More Games", ((TextView) screen.findViewById(R.id.game_name)).getText().toString());
        // The label's height is positive and its width is three times its height; for example, 40
        // high gives 120 wide.
        ViewGroup.LayoutParams label = screen.findViewById(R.id.imageView).getLayoutParams();
        assertTrue(label.height > 0);
        assertEquals(3 * label.height, label.width);
        assertEquals(List.of("Alpha", "Beta"), tileNames(screen.findViewById(R.id.popular_list)));
        assertEquals(List.of("Beta", "Gamma"), tileNames(screen.findViewById(R.id.special_list)));
        // The first child of page_pager holds one view per banner, and the catalogue has one
        // banner.
        ViewGroup banners = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.page_pager)).getChildAt(0);
        assertEquals(1, banners.getChildCount());

        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.popular_list)).getChildAt(0)).getChildAt(1).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        // The store opens with ACTION_VIEW on the tile's or banner's url.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://Beta", store.getDataString());
        banners.getChildAt(0).performClick();
        assertEquals("market://banner", shadowOf(screen).getNextStartedActivity().getDataString());

        // The play button ends the screen and returns to the game.
        screen.findViewById(R.id.play_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void manualEmailIsAppliedOnlyWhenValidAndThenSent() throws Exception {
        MoreGamesActivity screen = openMoreGames();
        EditText email = screen.findViewById(R.id.editTextEmail);
        Button apply = screen.findViewById(R.id.buttonApplyEmail);
        // With no account on the device, the email entry is shown and the special list is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.enter_email_layout).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.special_list).getVisibility());
        assertFalse(apply.isEnabled());
        // An address without a domain is refused, so the button stays disabled.
        email.setText("player@");
        assertFalse(apply.isEnabled());
        email.setText("player@example.com");
        assertTrue(apply.isEnabled());

        apply.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.special_list).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.enter_email_layout).getVisibility());
        // The @ is sent percent-encoded as %40 in the path.
        waitFor(() -> server.received.contains("GET /addEmail/com.welberex.marketing/player%40example.com"));

        // The email is stored asynchronously, so the screen is rebuilt until it opens without the
        // gate.
        MoreGamesActivity again = waitFor(() -> {
            MoreGamesActivity next = Robolectric.buildActivity(MoreGamesActivity.class,
                    screen.getIntent()).setup().get();
            return next.findViewById(R.id.enter_email_layout).getVisibility() == View.INVISIBLE ? next : null;
        });
        assertEquals(View.VISIBLE, again.findViewById(R.id.special_list).getVisibility());
    }

    @Test
    public void accountEmailsAreSentWithoutTheGate() throws Exception {
        // With a device account present, the gate is skipped and the account name is sent.
        shadowOf(AccountManager.get(game)).addAccount(new Account("owner@example.com", "com.example"));
        MoreGamesActivity screen = openMoreGames();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.enter_email_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.special_list).getVisibility());
        waitFor(() -> server.received.contains("GET /addEmail/com.welberex.marketing/owner%40example.com"));
    }

    @Test
    public void feedbackPostsTheMessageAndCloses() throws Exception {
        wrapper.showFeedback();
        Intent intent = waitFor(() -> shadowOf(game).getNextStartedActivity());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_message)).setText("More levels, please");
        feedback.findViewById(R.id.feedback_send).performClick();
        assertTrue(feedback.isFinishing());
        // The message is sent as the body of a POST, and the server records the body after the
        // path.
        waitFor(() -> server.received.contains("POST /feedback/com.welberex.marketing More levels, please"));
    }
}
