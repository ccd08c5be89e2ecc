/*
 * Runs Main against a local HTTP server that answers the ad API with one house ad. The test points
 * advapi.url at the server, waits until Main has stored its config and checks the request's method
 * and query. It then presses Back and checks the exit dialog's texts, that Install opens the ad's
 * store page and that Exit finishes the activity.
 */
package com.fenbetec.allcallrecord;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdServerTest extends AppCase {
    HttpServer server;
    String query;

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void backShowsTheHouseAdOfTheServersConfigAndItsExitLeaves() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/advapi/v1/GetAdvs", exchange -> {
            // The handler records the method and query string so they can be asserted after the
            // wait.
            query = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery();
            byte[] body = ("{\"linkImage\":\"http://127.0.0.1:1/\",\"dtData\":{\"Adv_Type_Id\":1,\"Name\":\"Great Game\","
                    + "\"Desc\":\"Play it now\",\"Images\":\"a.png\",\"Link_Android\":\"com.example.game\",\"Status\":1}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // This overrides the closed port that AppCase set before the test.
        System.setProperty("advapi.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/advapi/v1/");

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // appConfig is read by reflection, and a non-null value shows that the server's answer was
        // parsed.
        waitFor(() -> ReflectionHelpers.getField(main, "appConfig") != null);
        // The request is a POST carrying the device's language, the device id, the package name
        // and "android".
        assertEquals("POST languageCode=" + AppSettings.getDefaultLanguage() + "&uiid=" + AppSettings.getDeviceId()
                + "&code=" + main.getPackageName() + "&os=android", query);

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertEquals("Great Game", ((TextView) ad.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Play it now", ((TextView) ad.findViewById(R.id.txtDesc)).getText().toString());
        ad.findViewById(R.id.btnInstall).performClick();
        assertEquals("market://details?id=com.example.game", shadowOf(main).getNextStartedActivity().getDataString());
        ad.findViewById(R.id.btnExit).performClick();
        assertTrue(main.isFinishing());
    }
}
