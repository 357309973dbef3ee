/*
 * Copies the default settings with bucket_size left out and max_sends made non-numeric, and
 * expects exactly those two errors in key-list order; the other keys stay valid, so no further
 * error appears. It then reads the deleted copy, expecting the read error first and naming the
 * path, and expects the default file to load with no errors.
 */
package com.sms.bulk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PropsTest {

    @Test
    void missingOrBadSettingsAreLoadErrors() throws Exception {
        Path file = Files.createTempFile("vas_bulk", ".properties");
        // Drops the bucket_size line and replaces the max_sends value with text that is not an
        // integer.
        Files.write(file, Files.readAllLines(Path.of(MDConstants.DEFAULT_PROPS)).stream()
                .filter(line -> !line.startsWith("bucket_size="))
                .map(line -> line.startsWith("max_sends=") ? "max_sends=three" : line)
                .collect(Collectors.toList()));

        List<String> errors = new Props(file.toString()).getLoadErrors();
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get(0).contains("bucket_size"), errors.get(0));
        assertTrue(errors.get(1).contains("max_sends"), errors.get(1));

        Files.delete(file);
        assertTrue(new Props(file.toString()).getLoadErrors().get(0).contains(file.toString()));
        assertTrue(new Props().getLoadErrors().isEmpty());
    }
}
