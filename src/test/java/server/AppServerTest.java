package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules the server stand-in rests on, checked over HTTP the way the app calls it. */
public class AppServerTest {
    private static AppServer server;

    @BeforeClass
    public static void start() {
        server = AppServer.start(0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static JsonElement post(String fn, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "app_api_v1/" + fn).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        return new JsonParser().parse(body.toString("UTF-8"));
    }

    @Test
    public void listsPageByPageIndexTimesRows() throws Exception {
        JsonArray first = post("travelList", "{\"start\":0,\"rows\":10}").getAsJsonArray();
        JsonArray second = post("travelList", "{\"start\":1,\"rows\":10}").getAsJsonArray();
        assertEquals(10, first.size());
        assertTrue(second.size() > 0 && second.size() < 10);
        assertEquals(11, second.get(0).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    public void listsFilterByCidAndKeyword() throws Exception {
        for (JsonElement e : post("newsList?cid=3", "{\"start\":0,\"rows\":5}").getAsJsonArray()) {
            assertEquals("3", e.getAsJsonObject().get("cid").getAsString());
        }
        JsonObject found = post("searchList", "{\"start\":0,\"rows\":15,\"keyword\":\"หุ่นยนต์\"}").getAsJsonObject();
        assertTrue(found.get("total").getAsInt() > 0);
        assertTrue(found.getAsJsonArray("rs").get(0).getAsJsonObject().get("subject").getAsString().contains("หุ่นยนต์"));
    }

    @Test
    public void writesShowUpInLaterReads() throws Exception {
        JsonObject added = post("commentAdd", "{\"tid\":\"2\",\"name\":\"ทดสอบ\",\"subject\":\"หัวข้อ\",\"email\":\"t@example.com\","
                + "\"description\":\"ความเห็นใหม่\",\"rating\":0,\"uploadKey\":\"food-2\"}").getAsJsonObject();
        assertEquals("success", added.get("status").getAsString());
        JsonArray list = post("commentList", "{\"start\":0,\"rows\":10,\"tid\":\"2\",\"uploadKey\":\"food-2\"}").getAsJsonArray();
        assertEquals("ความเห็นใหม่", list.get(0).getAsJsonObject().get("description").getAsString());
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        JsonObject bad = post("complainLogin", "{\"password\":\"wrong-one\",\"username\":\"somchai@example.com\",\"login_type\":\"normal\"}").getAsJsonObject();
        assertEquals("failed", bad.get("status").getAsString());
        assertTrue(bad.get("msg").getAsString().length() > 0);
        JsonObject ok = post("complainLogin", "{\"password\":\"somchai123\",\"username\":\"somchai@example.com\",\"login_type\":\"normal\"}").getAsJsonObject();
        assertEquals("success", ok.get("status").getAsString());
        assertEquals("1", ok.get("uid").getAsString());
    }

    @Test
    public void versionCheckComparesWithTheStoredVersion() throws Exception {
        assertEquals("1", post("checkAppVersion", "{\"version\":\"1.0.5\",\"platform\":\"android\"}").getAsJsonObject().get("status").getAsString());
        assertEquals("0", post("checkAppVersion", "{\"version\":\"1.0.4\",\"platform\":\"android\"}").getAsJsonObject().get("status").getAsString());
    }
}
