/*
 * Writes a string to a file in the platform default charset, creating or truncating the file and
 * closing the writer even when writing fails.
 */
package com.lanvavo.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

public class TextFileWriter {
    public static void write(Path filePath, String text) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(filePath, Charset.defaultCharset())) {
            writer.write(text, 0, text.length());
        }
    }
}
