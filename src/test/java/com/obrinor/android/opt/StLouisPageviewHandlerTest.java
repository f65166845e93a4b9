/*
 * Tests the application's pageview handler by giving it a three-level block hierarchy (root, a
 * Sports category, a Cardinals story), calling its report methods, and parsing the last hit that
 * its omniture object recorded into name/value pairs. setPreferences and registerWithVerve change
 * the handler's configuration through its api field, and the following report shows whether a hit
 * is recorded and how it looks.
 */
package com.obrinor.android.opt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.Locale;
import com.garrotor.capi.UserPreferences;
import com.obrinor.android.opt.lee.StLouisPageviewHandler;
import com.obrinor.android.v2.VerveApplication;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import testsupport.RoboBase;

public class StLouisPageviewHandlerTest extends RoboBase {
    private StLouisPageviewHandler handler;
    private DisplayBlock story;

    @Before
    public void handlerOfTheApp() {
        // The handler comes from the running application rather than being constructed here, so
        // these tests exercise the configuration it receives at startup.
        handler = (StLouisPageviewHandler) ((VerveApplication) app()).getCAPI();
        // Each block's second argument matches its parent's first (20 points to 10, 30 points to
        // 20), mirroring the child lists built below.
        DisplayBlock root = new DisplayBlock(10, 0, 0, "Root", "category");
        DisplayBlock sports = new DisplayBlock(20, 10, 0, "Sports", "category");
        story = new DisplayBlock(30, 20, 0, "Cardinals", "Story");
        root.getDisplayBlocks().add(sports);
        sports.getDisplayBlocks().add(story);
        // With the hierarchy set, a report for the story can include its category path; the first
        // test expects hier1 to end with the lowercased names "sports, cardinals".
        handler.setHierarchy(root);
    }

    /**
     * Everything before the first '?' becomes "suite", and each '&'-separated pair after it is
     * split at its first '='. For example, "s/x?pageName=Index&events=pageview" yields suite
     * "s/x", pageName "Index" and events "pageview". Values are not URL-decoded, and a pair
     * without '=' makes substring throw; a null last hit throws too, which is why the no-tracking
     * test calls getLastHit directly.
     */
    private Map<String, String> lastHit() {
        Map<String, String> vars = new LinkedHashMap<String, String>();
        String hit = handler.omniture.getLastHit();
        for (String pair : hit.substring(hit.indexOf('?') + 1).split("&")) {
            vars.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        vars.put("suite", hit.substring(0, hit.indexOf('?')));
        return vars;
    }

    /**
     * Arguments are read as key/value pairs, so an odd count throws on the last key. The new
     * UserPreferences holds only the given pairs and replaces the earlier ones entirely.
     */
    private void setPreferences(String... keysAndValues) {
        Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        handler.api.setPrefrences(new UserPreferences(values));
    }

    @Test
    public void categoryPageviewIsTrackedWithItsHierarchy() {
        // A null content item makes this a section pageview: pageName is "Index" and prop7 falls
        // back to the story block's name.
        handler.reportPageview(story, null, false, null, null);

        Map<String, String> hit = lastHit();
        assertEquals("metrics.news.example/examplestl", hit.get("suite"));
        assertEquals("Index", hit.get("pageName"));
        assertEquals("news-Android", hit.get("channel"));
        assertEquals("pageview", hit.get("events"));
        assertEquals("Example Media Group, Example Daily, news-Android, sports, cardinals", hit.get("hier1"));
        assertEquals("Sports", hit.get("prop1"));
        assertEquals("Cardinals", hit.get("prop2"));
        assertNull(hit.get("prop3"));
        assertEquals("Cardinals", hit.get("prop7"));
    }

    @Test
    public void storyPageviewUsesTheItem() {
        // With an item, pageName is taken from its third constructor argument, and prop7 and prop8
        // from its first and second.
        handler.reportPageview(story, new ContentItem("Late rally", "J. Smith", "story-77"), false, null, null);

        Map<String, String> hit = lastHit();
        assertEquals("story-77", hit.get("pageName"));
        assertEquals("Late rally", hit.get("prop7"));
        assertEquals("J. Smith", hit.get("prop8"));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletUsesTheTabletSuite() {
        handler.reportPageview(story, null, false, null, null);

        assertEquals("metrics.news.example/examplestltablet", lastHit().get("suite"));
    }

    @Test
    public void shareSendsALinkHit() {
        // A share is sent as a custom link hit (link type "o") rather than a pageview, so pageName
        // is absent and the share target ends up in prop30.
        handler.reportShare(story, new ContentItem("Late rally", "J. Smith", "story-77"), "facebook");

        Map<String, String> hit = lastHit();
        assertEquals("o", hit.get("linkType"));
        assertEquals("Content Share", hit.get("linkName"));
        assertEquals("share", hit.get("events"));
        assertEquals("story", hit.get("prop20"));
        assertEquals("Cardinals", hit.get("prop21"));
        assertEquals("story-77", hit.get("prop22"));
        assertEquals("Late rally", hit.get("prop23"));
        assertEquals("J. Smith", hit.get("prop24"));
        assertEquals("facebook", hit.get("prop30"));
        assertFalse(hit.containsKey("pageName"));
    }

    @Test
    public void withoutSuiteOrServerNothingIsTracked() {
        // Only a suite is set, so no hit is recorded. The second setPreferences replaces the map,
        // which leaves only a server and no suite, and registering a new locale does not restore
        // tracking.
        setPreferences("omniture_suite", "examplestl");
        handler.reportPageview(story, null, false, null, null);
        assertNull(handler.omniture.getLastHit());

        setPreferences("omniture_server", "metrics.news.example");
        handler.api.registerWithVerve(new Locale("Another Edition"), null);
        handler.reportShare(story, null, "mail");
        assertNull(handler.omniture.getLastHit());
    }

    @Test
    public void changedLocaleReconfigures() {
        // With both a suite and a server set, hits are recorded and hier1 begins with the edition
        // of the currently registered locale.
        setPreferences("omniture_suite", "examplestl", "omniture_server", "metrics.news.example");
        handler.reportPageview(story, null, false, null, null);
        assertTrue(lastHit().get("hier1").startsWith("Example Media Group, Metro Edition, "));

        // Registering a new locale changes the edition in hier1 and the server variable of the
        // next hit, so the handler rebuilds its tracking setup whenever the locale changes.
        handler.api.registerWithVerve(new Locale("River Edition"), null);
        handler.reportPageview(story, null, false, null, null);
        assertTrue(lastHit().get("hier1").startsWith("Example Media Group, River Edition, "));
        assertEquals("River Edition", lastHit().get("server"));
    }
}
