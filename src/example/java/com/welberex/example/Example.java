package com.welberex.example;

import static com.welberex.testing.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvinix.alawarmarketing.WelberexMarketingWrapper;
import com.telvinix.purchase.manager.AndroidPurchase;
import com.telvinix.purchase.thumzap.ThumzapPurchase;
import com.telvinix.purchase.tstore.TStorePurchase;
import com.telvinix.tools.TelvinixWrapper;
import com.welberex.marketing.R;
import com.welberex.marketing.moregames.FeedbackActivity;
import com.welberex.marketing.moregames.MoreGamesActivity;
import com.welberex.publisher.PublisherServerStandIn;
import com.welberex.testing.TestHost;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game engine's part, under Robolectric: starts the publisher server stand-in, hands over a
 * game activity, shows More Games and Feedback, then sets up both purchase backends and unlocks
 * an item in each. Run with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        PublisherServerStandIn server = new PublisherServerStandIn();
        String images = server.address() + "/images/";
        server.setCatalogue("{\"data\": {\"image\": \"" + images + "logo.png\", \"related\": ["
                + game("Puzzle <b>Land</b>", images + "puzzle.png", "[\"popular\"]")
                + "," + game("Farm Days", images + "farm.png", "[\"popular\", \"special\"]")
                + "," + game("Secret Island", images + "island.png", "[\"special\"]")
                + "], \"banners\": [{\"image\": \"" + images + "banner1.png\", \"url\": \"market://details?id=banner.one\"},"
                + " {\"image\": \"" + images + "banner2.png\", \"url\": \"market://details?id=banner.two\"}]}}");
        System.setProperty("welberex.server", server.address());

        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        TelvinixWrapper.setGameActivity(() -> game);
        WelberexMarketingWrapper marketing = new WelberexMarketingWrapper();
        marketing.init(null);
        waitFor(() -> server.received.stream().filter(r -> r.contains("/images/")).count() == 6);
        System.out.println("Catalogue and images fetched: " + server.received);

        marketing.showMoreApps();
        Intent moreGames = waitFor(() -> shadowOf(game).getNextStartedActivity());
        MoreGamesActivity screen = Robolectric.buildActivity(MoreGamesActivity.class, moreGames).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("App name: " + ((TextView) screen.findViewById(R.id.game_name)).getText());
        System.out.println("Popular tab: " + TestHost.tileNames(screen.findViewById(R.id.popular_list)));
        System.out.println("Special tab: " + TestHost.tileNames(screen.findViewById(R.id.special_list)));
        System.out.println("Banners: " + ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.page_pager)).getChildAt(0)).getChildCount());

        marketing.showFeedback();
        Intent feedbackIntent = waitFor(() -> shadowOf(game).getNextStartedActivity());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, feedbackIntent).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_message)).setText("Great games!");
        feedback.findViewById(R.id.feedback_send).performClick();
        waitFor(() -> server.received.stream().anyMatch(r -> r.startsWith("POST /feedback/")));
        System.out.println("Feedback sent: " + server.received.get(server.received.size() - 1));

        TestHost host = new TestHost();
        AndroidPurchase.setup(game, false, host);
        Map<String, String> params = new HashMap<>();
        params.put("public_key", Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()));
        params.put("tstore_app_code", "EXAMPLE0001");
        Map<String, String> unlock = new HashMap<>();
        unlock.put("purchaseId", "gold_pack");

        ThumzapPurchase.instance.init(params);
        ThumzapPurchase.instance.unlock(unlock);
        waitFor(() -> !host.results.isEmpty());
        System.out.println("Thumzap: " + host.results);

        host.results.clear();
        TStorePurchase.instance.init(params);
        TStorePurchase.instance.unlock(unlock);
        waitFor(() -> host.results.size() == 2);
        System.out.println("T store: " + host.results);
        server.stop();
    }

    private static String game(String name, String image, String categories) {
        return "{\"name\": \"" + name + "\", \"image\": \"" + image + "\", \"url\": \"market://details?id="
                + name.hashCode() + "\", \"categories\": " + categories + "}";
    }
}
