package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/**
 * Every row of both settings UIs keeps its value across a restart. Run 1 (this JVM) cycles the new UI's rows once;
 * run 2 (a new JVM on the same config dir) shows them again, then cycles the legacy screen's rows once; run 3 shows
 * those. Values are compared as each UI shows them. Action rows ("Open →", "Reset →") have no value.
 */
class SettingsPersistTest extends HostTest {
    /** The legacy screen's folded categories, bottom up, so that none needs scrolling. */
    static final List<String> FOLDED = List.of("Extras", "Effects", "Audio", "Display", "Volume Control");

    @Test
    void everySettingsRowOfBothUisKeepsItsValueAcrossARestart() throws Exception {
        Path folderA = Files.createTempDirectory("a");
        Path folderB = Files.createTempDirectory("b");
        answer(folderA.toString());
        run("join", "key M", "tick");
        // A filter typed before ← Back is gone with its box when the panel opens again.
        clickText(HostTest::run, "⚙");
        clickText(HostTest::run, "Filter...");
        run("type theme");
        clickText(HostTest::run, "← Back");
        clickText(HostTest::run, "⚙");
        String panel = run("text");
        assertTrue(panel.contains(" Filter...\n") && panel.contains(" Mode\n"), panel);
        // Sliders are clicked a quarter along their 64 px bar, which ends 6 px left of the rows' right end ("← Back").
        int x = Integer.parseInt(find(run("text"), "← Back")[0]) + Minecraft.getInstance().font.width("← Back") - 54;
        Map<String, String> newUi = cycleRows(HostTest::run, x, "New UI");
        clickRow(HostTest::run, "New UI", x);
        Thread.sleep(1500); // the debounced save

        Map<String, String> legacy;
        try (Child run2 = new Child()) {
            run2.apply("join");
            openLegacy(run2);            // New UI is off after the restart
            run2.apply("key ESCAPE");
            run2.apply("modmenu");       // the new UI whatever the setting
            clickText(run2, "⚙");
            clickRow(run2, "New UI", x);
            assertEquals(newUi, rows(run2));
            clickRow(run2, "New UI", x);
            run2.apply("key ESCAPE");

            openLegacySettings(run2);
            answer(folderB.toString());
            // The right end of the legacy toggles and cycles, and near the right end of its sliders.
            legacy = cycleRows(run2, 620, "");
            clickText(run2, "Done");     // applies the folder
            clickText(run2, "⚙");
            FOLDED.forEach(c -> unfold(run2, c));
            assertEquals(legacy, rows(run2));
        }
        try (Child run3 = new Child()) {
            run3.apply("join");
            openLegacySettings(run3);
            assertEquals(legacy, rows(run3));
        }
        answer("");
    }

    static void openLegacy(UnaryOperator<String> host) {
        host.apply("key M");
        host.apply("tick");
        assertEquals("com.pelnotra.MusicPlayerScreenLegacy", host.apply("screen").trim());
    }

    static void openLegacySettings(UnaryOperator<String> host) {
        openLegacy(host);
        clickText(host, "⚙");
        FOLDED.forEach(c -> unfold(host, c));
    }

    /** Clicks every row but {@code last} once (rows that appear meanwhile too) and returns the rows afterwards. */
    static Map<String, String> cycleRows(UnaryOperator<String> host, int x, String last) {
        Map<String, String> before = new LinkedHashMap<>();
        for (Map<String, String> now = rows(host); !before.keySet().containsAll(now.keySet()); now = rows(host)) {
            for (Map.Entry<String, String> row : now.entrySet()) {
                if (before.containsKey(row.getKey())) continue;
                before.put(row.getKey(), row.getValue());
                if (!row.getKey().equals(last) && !row.getValue().endsWith("→")) clickRow(host, row.getKey(), x);
            }
        }
        Map<String, String> after = rows(host);
        before.forEach((label, value) -> {
            if (!label.equals(last) && !value.endsWith("→")) assertNotEquals(value, after.get(label), label + " changed");
        });
        return after;
    }

    /** Label to shown value of every settings row, scrolling down from the top. */
    static Map<String, String> rows(UnaryOperator<String> host) {
        Map<String, String> rows = new LinkedHashMap<>();
        String frame = top(host);
        int labelX = labelX(frame);
        for (String last = ""; !frame.equals(last); last = frame, frame = scrollDown(host)) {
            rows(frame, labelX).forEach(r -> rows.put(r[0][2], r[1][2]));
        }
        return rows;
    }

    /** The labels' column: where the Playback category header is drawn when scrolled to the top. */
    static int labelX(String top) {
        return top.lines().filter(l -> l.endsWith("Playback")).mapToInt(l -> Integer.parseInt(l.split(" ")[0])).findFirst().orElseThrow();
    }

    /**
     * The rows drawn in a frame as {label line, value line}: a label is drawn at labelX, its value is the nearest
     * text right of it within 2 px of its line, best on the line itself.
     */
    static List<String[][]> rows(String frame, int labelX) {
        List<String[]> lines = frame.lines().map(l -> l.split(" ", 3)).filter(p -> p.length == 3).toList();
        List<String[][]> rows = new ArrayList<>();
        for (String[] label : lines) {
            if (Integer.parseInt(label[0]) != labelX) continue;
            lines.stream().filter(v -> Integer.parseInt(v[0]) > labelX && dy(v, label) <= 2)
                    .min(Comparator.comparingInt((String[] v) -> dy(v, label)).thenComparingInt(v -> Integer.parseInt(v[0])))
                    .ifPresent(v -> rows.add(new String[][] {label, v}));
        }
        return rows;
    }

    static int dy(String[] a, String[] b) {
        return Math.abs(Integer.parseInt(a[1]) - Integer.parseInt(b[1]));
    }

    /** Clicks the row at {@code x}, scrolling down from the top until it shows. */
    static void clickRow(UnaryOperator<String> host, String label, int x) {
        String frame = top(host);
        int labelX = labelX(frame);
        for (String last = ""; !frame.equals(last); last = frame, frame = scrollDown(host)) {
            for (String[][] row : rows(frame, labelX)) {
                if (row[0][2].equals(label)) {
                    host.apply("click " + x + " " + (Integer.parseInt(row[0][1]) + 4));
                    return;
                }
            }
        }
        fail("no settings row " + label + ":\n" + frame);
    }

    /** Clicks a category header of the legacy screen, scrolling down from the top until it shows. */
    static void unfold(UnaryOperator<String> host, String category) {
        String frame = top(host);
        for (String last = ""; !frame.equals(last); last = frame, frame = scrollDown(host)) {
            String[] l = find(frame, "▶ " + category);
            if (l != null) {
                host.apply("click " + (Integer.parseInt(l[0]) + 2) + " " + (Integer.parseInt(l[1]) + 3));
                return;
            }
        }
        fail("no category " + category + ":\n" + frame);
    }

    static void clickText(UnaryOperator<String> host, String text) {
        String[] l = find(host.apply("text"), text);
        if (l == null) fail("no " + text);
        host.apply("click " + (Integer.parseInt(l[0]) + 2) + " " + (Integer.parseInt(l[1]) + 3));
    }

    static String[] find(String frame, String text) {
        return frame.lines().map(l -> l.split(" ", 3)).filter(p -> p.length == 3 && p[2].equals(text)).findFirst().orElse(null);
    }

    /** The mouse is moved off the panel, so no hover tooltip is drawn. */
    static String top(UnaryOperator<String> host) {
        host.apply("scroll 1 1 100");
        return host.apply("text");
    }

    static String scrollDown(UnaryOperator<String> host) {
        host.apply("scroll 1 1 -10");
        return host.apply("text");
    }
}
