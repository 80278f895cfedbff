/*
 * Tests the place screens against the cloud and gateway that AppHost runs. One test sets up extra
 * places and a second account in the cloud, logs in, and then creates, renames, deletes, joins by
 * code and selects places through the UI, checking that the home tab follows. The other deletes
 * the account's only place over HTTP before logging in and expects the app to guide the user to
 * the place screen. UI steps go through type and choose, which tap and then pause briefly. Cloud
 * setup goes through call, which posts form data with an optional token header and returns the
 * reply's data element.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sufn.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import app.device.config.PlaceStore;
import standin.AppHost;

/** The places: the cloud's list, creating, renaming, deleting, joining one by code and choosing the current one. */
@RunWith(RobolectricTestRunner.class)
public class PlaceMgmtActivityTest {
    /**
     * Made fresh before each test and stopped after it, so places added in one test do not show up
     * in another.
     */
    private AppHost host;

    @Before
    public void startHosts() throws Exception {
        host = new AppHost().startHosts();
    }

    @After
    public void stopHosts() throws Exception {
        host.stopHosts();
    }

    @Test
    public void placesAreCreatedRenamedDeletedJoinedByCodeAndChosenForTheHomeTab() throws Exception {
        // Cottage belongs to the test user. Office belongs to a second account, so the test user
        // can only reach it by code.
        host.cloud.addPlace(AppHost.USER, "Cottage");
        host.cloud.addUser("bob@home.example", "bob pass");
        String office = host.cloud.addPlace("bob@home.example", "Office").get("id").getAsString();
        MainActivity main = (MainActivity) host.logIn();
        assertTrue(host.runUntil(() -> host.texts().contains("Living room"), 15000));
        main.findViewById(R.id.tv_place).performClick();
        assertTrue(host.runUntil(() -> host.texts().contains("Cottage"), 10000));

        host.front().findViewById(R.id.btn_add).performClick();
        type("Garage");
        assertTrue(host.runUntil(() -> host.texts().contains("Garage"), 10000));
        // Menu entries are chosen by index. As the steps after each one show, 1 leads to a rename
        // input, 3 to a delete confirmation and 0 makes the place current.
        choose("Garage", 1);
        type("Workshop");
        assertTrue(host.runUntil(() -> host.texts().contains("Workshop") && !host.texts().contains("Garage"), 10000));
        choose("Workshop", 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertTrue(host.runUntil(() -> !host.texts().contains("Workshop"), 10000));

        host.front().findViewById(R.id.btn_join).performClick();
        // A code the cloud does not know must be answered with an "Unknown code" toast. The join
        // is then done with a real code for Office.
        type("000000");
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null
                && "Unknown code".equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()), 10000));
        host.front().findViewById(R.id.btn_join).performClick();
        // The code is fetched with the other account's own token, as its owner would get it.
        type(applyCode("bob@home.example", "bob pass", office));
        assertTrue(host.runUntil(() -> host.texts().contains("Office"), 10000));

        choose("Cottage", 0);
        // Choosing a place updates PlaceStore at once. Finishing the screen must bring back the
        // main screen with that place's name and rooms.
        assertEquals("Cottage", PlaceStore.getCurrentPlace().getName());
        host.front().finish();
        assertTrue(host.runUntil(() -> host.front() == main && host.texts().contains("Cottage")
                && host.texts().contains("Living room"), 15000));
        // the current place renamed: the home tab's title follows
        main.findViewById(R.id.tv_place).performClick();
        assertTrue(host.runUntil(() -> host.front() != main && host.texts().contains("Cottage"), 10000));
        // Renaming the current place must also change the home tab's title after returning.
        choose("Cottage", 1);
        type("Cabin");
        assertTrue(host.runUntil(() -> host.texts().contains("Cabin"), 10000));
        host.front().finish();
        assertTrue(host.runUntil(() -> host.front() == main && host.texts().contains("Cabin"), 15000));
    }

    @Test
    public void anAccountWithoutAPlaceIsLedToThePlaceScreen() throws Exception {
        // Logs in over HTTP, takes the first place's id from the list and deletes it, so the
        // account has no place when the app logs in.
        String token = token(AppHost.USER, AppHost.PASSWORD);
        String home = call("/env/queryEnvList", token, "").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        call("/env/deleteEnv", token, "id=" + home);
        host.logIn();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The guiding dialog must show the home_place_guild text. Its positive button must then
        // open PlaceMgmtActivity.
        assertEquals(host.app.getString(R.string.home_place_guild), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positive).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof PlaceMgmtActivity, 10000));
    }

    /** Types the text into the input dialog in front and confirms it. */
    private void type(String text) throws InterruptedException {
        // The dialog is taken once, so the same dialog is filled and confirmed even if another
        // opens in between.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(text);
        dialog.findViewById(R.id.positive).performClick();
        // The condition never holds, so this only lets about 50 ms of the app's work run.
        host.runUntil(() -> false, 50);
    }

    /** Taps the place's row, then the menu's entry. */
    private void choose(String place, int entry) throws InterruptedException {
        RecyclerView places = host.front().findViewById(R.id.recycler_view);
        // There is no break, so every row whose tv_name equals the place is clicked.
        for (int i = 0; i < places.getChildCount(); i++) {
            View row = places.getChildAt(i);
            if (place.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                row.performClick();
            }
        }
        host.runUntil(() -> false, 50);
        // The menu dialog's entry is found by adapter position, so the entry must already be bound
        // when this runs.
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        menu.findViewHolderForAdapterPosition(entry).itemView.performClick();
        host.runUntil(() -> false, 50);
    }

    /** The code another account's owner gets for a place, through the cloud's own pages. */
    private String applyCode(String user, String password, String place) throws Exception {
        return call("/env/sendApplyCode", token(user, password), "id=" + place).getAsJsonObject().get("applyCode").getAsString();
    }

    private String token(String user, String password) throws Exception {
        // Both fields are URL-encoded, because the body is sent as form data.
        return call("/loginPassword", null, "username=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8)).getAsJsonObject().get("sessionId").getAsString();
    }

    private JsonElement call(String path, String token, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.cloud.url() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
        // The token header is added only when a token is given. The login call itself passes null.
        if (token != null) {
            request.header("token", token);
        }
        String body = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        // Returns only the "data" member of the reply. A body that is not a JSON object makes
        // getAsJsonObject throw.
        return JsonParser.parseString(body).getAsJsonObject().get("data");
    }
}
