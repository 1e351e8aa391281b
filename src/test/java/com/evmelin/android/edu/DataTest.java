/*
 * Checks what the page's ESMS3Edu bridge answers for contacts, groups and messages in a
 * Robolectric run of the app. Each test starts from setUp, which opens the main window through the
 * launcher and confirms that no contacts are known yet. It then logs alice on and waits until her
 * session check is announced and her groups are stored. Messages are written straight into the
 * Message store with pushed and then read back through edu.call, using the method names and string
 * arguments the page would send.
 */
package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evmelin.android.edu.data.Contact;
import com.evmelin.android.edu.data.Message;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Contacts, groups and messages as the portal page asks ESMS3Edu for them, from a logged-on app. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * The rule resets the app's singletons and starts the site before each test, and stops the
     * site after.
     */
    @Rule
    public final AppRun run = new AppRun();
    private Education edu;

    @Before
    public void setUp() throws Exception {
        MainActivity main = run.main();
        edu = (Education) AppRun.page(main, "ESMS3Edu");
        // Before log on the contact list is empty; the contacts test expects the same empty answer
        // again once bob is logged on.
        assertEquals("[]", edu.call("getcontacts"));
        run.logon(main, "alice", "alice-pass");
        AppRun.waitFor(() -> run.pageEvents().contains(AppRun.REFRESHED));
        // Waiting for G2 ensures both of alice's groups are stored before any test begins; the
        // groups test counts two.
        AppRun.waitFor(() -> edu.call("getgroups").contains("G2"));
    }

    /** A message as the push service stores it. */
    private void pushed(String msgid, String type, String cateid, long sent, String content) throws Exception {
        // The record has the owner, msgid and body keys that Message.save reads. The body is JSON
        // with the conversation type, its id (also used as its name), sender T01, ctd as the sent
        // time, and the content.
        HashMap<String, String> info = new HashMap<>();
        info.put("owner", "alice");
        info.put("msgid", msgid);
        info.put("body", new JSONObject().put("type", type).put("id", cateid).put("name", cateid)
                .put("sender", "T01").put("ctd", sent).put("content", content).toString());
        Message.getInstance(run.app).save(info);
    }

    @Test
    public void contactsAreFetchedAndStored() throws Exception {
        // The contacts arrive in the background; the "updateInfo" "contact" page event marks their
        // arrival.
        edu.call("updatecontact");
        AppRun.waitFor(() -> run.pageEvents().contains("javascript:window.emitAppEvent(\"updateInfo\", \"contact\")"));
        assertTrue(edu.call("getcontacts").contains("Ms Zhao"));
        assertEquals(2, new JSONArray(edu.call("getcontacts")).length());

        // Once bob is logged on, alice's two contacts are no longer answered, because the contacts
        // are stored per owner, as the Contact calls below show.
        run.logon(run.main(), "bob", "bob-pass");
        AppRun.waitFor(() -> edu.call("getcontacts").equals("[]"));

        Contact contacts = new Contact(run.app);
        contacts.save("bob", new JSONArray("[{\"id\":\"T01\",\"name\":\"Ms Zhao\"}]"));
        assertTrue(contacts.queryAll("bob").get(0).contains("Ms Zhao"));
    }

    @Test
    public void groupsAreStoredAndConfigured() throws Exception {
        JSONObject g1 = new JSONObject(edu.call("getgroup", "G1"));
        assertEquals("Class 3", g1.getString("name"));
        assertEquals(2, new JSONArray(edu.call("getgroups")).length());
        // The config string is stored and answered back as given; the last-messages test shows
        // that "UP" raises a group.
        edu.call("setgroupconfig", "G1", "UP|Q");
        assertEquals("UP|Q", edu.call("getgroupconfig", "G1"));

        // creategroupcallback takes one group object, while upgrade and update take arrays keyed
        // by _id. The last asserts show that updategroupcallback replaces the whole list:
        // afterwards G1 is gone, and getgroup answers an empty string.
        edu.call("creategroupcallback", "{\"_id\":\"G3\",\"groupname\":\"Trip\",\"creator\":\"ALICE\",\"members\":\"ALICE\"}");
        assertEquals("Trip", new JSONObject(edu.call("getgroup", "G3")).getString("name"));
        edu.call("upgradegroupcallback", "[{\"_id\":\"G3\",\"groupname\":\"Spring trip\",\"creator\":\"ALICE\"}]");
        assertEquals("Spring trip", new JSONObject(edu.call("getgroup", "G3")).getString("name"));
        edu.call("updategroupcallback", "[{\"_id\":\"G4\",\"groupname\":\"Choir\",\"creator\":\"T02\"}]");
        assertEquals("Choir", new JSONObject(edu.call("getgroup", "G4")).getString("name"));
        assertEquals("", edu.call("getgroup", "G1"));
    }

    @Test
    public void messagesCountReadPageAndClean() throws Exception {
        pushed("M1", "group", "G1", 1000, "first");
        pushed("M2", "group", "G1", 2000, "second");
        pushed("M3", "group", "G1", 3000, "third");
        pushed("M4", "group", "G9", 4000, "not my group");
        // M5 is alice's own message in G1. The counts below show that it is not counted unread,
        // and that M4, in G9, is not counted at all, leaving one entry with count 3.
        edu.call("sendmessagecallback", "M5", "group", "{\"type\":\"group\",\"id\":\"G1\",\"content\":\"mine\",\"ctd\":5000}");

        JSONArray unread = new JSONArray(edu.call("getunreadmessagecount"));
        assertEquals(1, unread.length());
        assertEquals("3", unread.getJSONObject(0).getString("count"));
        assertEquals(3, new JSONArray(edu.call("getunreadmessages", "group", "G1")).length());
        // Messages come newest first by ctd; these two arguments give the slice that starts at M3,
        // followed by M2.
        JSONArray page = new JSONArray(edu.call("getmessages", "group", "G1", "1", "2"));
        assertTrue(page.getString(0).startsWith("M3|") && page.getString(1).startsWith("M2|"));

        edu.call("readmessage", "group", "G1", "M3");
        assertEquals(2, new JSONArray(edu.call("getunreadmessages", "group", "G1")).length());
        edu.call("readmessages", "group", "G1");
        assertEquals("[]", edu.call("getunreadmessagecount"));

        // Afterwards the newest message in G1 is M3 again; cleanmessages then empties G1 and shows
        // the cleaned toast.
        edu.call("sendmessagecallback", "~M5", "group", "");
        assertTrue(new JSONArray(edu.call("getmessages", "group", "G1", "0", "9")).getString(0).startsWith("M3|"));
        edu.call("cleanmessages", "G1");
        assertEquals("[]", edu.call("getmessages", "group", "G1", "0", "9"));
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.msg_chatmessage_cleaned)));
    }

    @Test
    public void lastMessagesPutRaisedGroupsFirstAndQuietSystemGroupsLast() throws Exception {
        // By newest ctd, N1 (2000) comes before G1 (1000), and G2, with no messages, comes last.
        // G1's entry shows M1 rather than the older M0. Setting "UP" on G1 then moves it first.
        pushed("M0", "group", "G1", 500, "older");
        pushed("M1", "group", "G1", 1000, "class");
        pushed("M2", "notice", "N1", 2000, "notice");
        assertEquals("[\"N1\",\"G1\",\"G2\"]", ids(edu.call("getlastmessages")));
        assertEquals("each conversation shows its newest message", "class", new JSONObject(new JSONArray(edu.call("getlastmessages")).getString(1)).getString("content"));
        edu.call("setgroupconfig", "G1", "UP");
        assertEquals("[\"G1\",\"N1\",\"G2\"]", ids(edu.call("getlastmessages")));
    }

    /**
     * Each element of the last-messages array is itself a JSON string of an object; this collects
     * their "id" fields in order.
     */
    private static String ids(String last) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray in = new JSONArray(last);
        for (int i = 0; i < in.length(); i++) {
            out.put(new JSONObject(in.getString(i)).getString("id"));
        }
        return out.toString();
    }

    @Test
    public void aWithdrawReplacesTheContent() throws Exception {
        // M2 carries a withdraw operation naming M1. Afterwards G1's messages include the
        // withdrawn text, and nothing counts unread: neither M1 nor M2.
        pushed("M1", "group", "G1", 1000, "oops");
        HashMap<String, String> withdraw = new HashMap<>();
        withdraw.put("owner", "alice");
        withdraw.put("msgid", "M2");
        withdraw.put("body", "{\"type\":\"group\",\"id\":\"G1\",\"content\":\"withdrawn\"}");
        withdraw.put("operation", "[{\"type\":\"withdraw\",\"mid\":\"M1\"}]");
        Message.getInstance(run.app).save(withdraw);
        assertTrue(edu.call("getmessages", "group", "G1", "0", "9").contains("withdrawn"));
        assertEquals("[]", edu.call("getunreadmessagecount"));
    }
}
