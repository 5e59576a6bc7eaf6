/*
 * Tests StringUtils search, in-place replacement, asset reading and JSON building; Robolectric
 * supplies AssetManager and org.json.
 */
package org.belriria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.AssetManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void searchesFindEveryMatchUpToTheEnd() {
        // In "aabab", "ab" is found at 1 and at 3, where the match ends the string; in "aba" it is
        // found only at 0.
        assertEquals(Arrays.asList(1, 3), StringUtils.findIndex("aabab", "ab"));
        assertEquals(Arrays.asList(0), StringUtils.findIndex("aba", "ab"));
        assertEquals(1, StringUtils.indexOf("aab", "ab", 0));
    }

    @Test
    public void replacementIsNotSearchedAgain() throws Exception {
        StringBuffer text = new StringBuffer("a-b-c");
        // Runs in a daemon thread with a five-second join, so a replacement loop that keeps
        // finding its own output fails the test instead of hanging it.
        Thread replace = new Thread(() -> {
            StringUtils.replaceString(text, "-", "--");
            StringUtils.replaceString(text, "", "x");
        });
        replace.setDaemon(true);
        replace.start();
        replace.join(5000);
        assertFalse("still replacing", replace.isAlive());
        // Each "-" became "--" exactly once, and the empty pattern left the text unchanged.
        assertEquals("a--b--c", text.toString());
    }

    @Test
    public void assetTextKeepsCharactersAcrossChunks() throws Exception {
        // 2047 one-byte x's put the first two-byte UTF-8 character across byte 2048, a boundary
        // where a chunked read could split it.
        String text = "x".repeat(2047) + "بلریریا";
        Path apk = Files.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/text.txt"));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // A bare AssetManager pointed at the temp zip; its files sit under "assets/".
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.toString());
        assertEquals(text, StringUtils.readAllText("text.txt", assets));
    }

    @Test
    public void jsonValuesAreEscaped() throws Exception {
        Vector<StringUtils.PostdataItem> items = new Vector<>();
        // PostdataItem is an inner class, so it needs a StringUtils instance.
        items.add(new StringUtils().new PostdataItem("a", "say \"hi\"\\"));
        // Quotes and a backslash must survive a round trip through JSONObject.
        assertEquals("say \"hi\"\\", new JSONObject(StringUtils.makeJson(items)).getString("a"));
    }
}
