/*
 * Checks two parsing rules: shortcut text normalises to one canonical spelling, and epoch strings
 * are read as seconds, milliseconds, microseconds or nanoseconds by digit count, with implausible
 * values kept undated.
 */
package com.aldatix.tags;

import com.aldatix.service.ShortcutFormat;
import com.aldatix.service.TimelineEpochReader;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** The rules the tag and timeline jobs rest on: the shortcut form and the epoch units. */
class TagsTimelineRulesTest {

    @Test
    void shortcutsNormaliseToOneCanonicalForm() {
        // Modifiers come out in a fixed order, Ctrl before Shift, whatever order or case they were
        // typed in.
        assertThat(ShortcutFormat.normalize("shift + control + l")).isEqualTo("Ctrl+Shift+L");
        // cmd maps to Meta and option to Alt, and Alt sorts ahead of Meta.
        assertThat(ShortcutFormat.normalize("cmd+option+f12")).isEqualTo("Alt+Meta+F12");
        // With two plain keys, only the last one, B, is kept.
        assertThat(ShortcutFormat.normalize("Ctrl+A+B")).isEqualTo("Ctrl+B");
        // Key names keep only their first letter upper case.
        assertThat(ShortcutFormat.normalize("ctrl+pageUP")).isEqualTo("Ctrl+Pageup");
        // No modifier, no key, or '+' as the key: no shortcut.
        assertThat(ShortcutFormat.normalize("L")).isNull();
        assertThat(ShortcutFormat.normalize("Ctrl+Shift")).isNull();
        assertThat(ShortcutFormat.normalize("Ctrl++")).isNull();
        assertThat(ShortcutFormat.isReserved("Ctrl+S")).isTrue();
        assertThat(ShortcutFormat.isReserved("Ctrl+Shift+S")).isFalse();
    }

    @Test
    void epochUnitsFollowTheMagnitudeAndImplausibleValuesStayUndated() {
        Instant at = Instant.ofEpochMilli(1_700_000_000_123L);
        assertThat(TimelineEpochReader.read("1700000000").unit()).isEqualTo("SECONDS");
        // Spaces are trimmed, and thirteen digits read as milliseconds.
        assertThat(TimelineEpochReader.read(" 1700000000123 ").instant()).isEqualTo(at);
        // The extra digits are divided away, so these units land on the same instant.
        assertThat(TimelineEpochReader.read("1700000000123456")).extracting("unit", "instant")
                .containsExactly("MICROSECONDS", at);
        assertThat(TimelineEpochReader.read("1700000000123456789")).extracting("unit", "instant")
                .containsExactly("NANOSECONDS", at);
        // Below the seconds floor, outside 1990-2100, not a number, a placeholder: undated.
        for (String raw : new String[]{"999999999", "4200000000000", "1.7e9", "0", "NULL"}) {
            TimelineEpochReader.Read read = TimelineEpochReader.read(raw);
            assertThat(read.isDated()).as(raw).isFalse();
            assertThat(read.unit()).isEqualTo("NONE");
            assertThat(read.rawValue()).isEqualTo(raw);
        }
        // Thirteen digits read as milliseconds land past 2100, and the reason names that year.
        assertThat(TimelineEpochReader.read("4200000000000").reason()).isEqualTo("resolves to 2103, outside 1990-2100");
    }
}
