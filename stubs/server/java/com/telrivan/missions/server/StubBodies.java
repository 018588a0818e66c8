/*
 * Request bodies as the stand-in server reads them: url-encoded forms and multipart forms. In both,
 * a field named "key[]" is an array field: its values are gathered, in order, into a list under
 * "key"; any other field keeps its last value as a string. Multipart parts that carry a file name
 * are files and are returned apart from the text fields.
 */
package com.telrivan.missions.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubBodies {

    private static final Pattern DISPOSITION_NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_FILE = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");

    private StubBodies() {
    }

    static Map<String, Object> form(byte[] body) {
        Map<String, Object> fields = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.isEmpty()) {
            return fields;
        }
        pairs(text, (name, value) -> put(fields, name, value));
        return fields;
    }

    /**
     * Hands each url-encoded name=value pair of the text (a form body or a query) to the sink,
     * decoded; a name without "=" gets "".
     */
    static void pairs(String text, BiConsumer<String, String> sink) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            sink.accept(name, value);
        }
    }

    /**
     * Splits a multipart/form-data body on the boundary named in its content type.
     *
     * @throws IllegalArgumentException when the content type has no boundary or the body is not
     *                                  made of parts
     */
    static StubServer.StepAnswer multipart(String contentType, byte[] body) {
        Matcher boundaryMatcher = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundaryMatcher.find()) {
            throw new IllegalArgumentException("Multipart body without a boundary");
        }
        byte[] delimiter = ("--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.US_ASCII);
        Map<String, Object> fields = new LinkedHashMap<>();
        List<StubServer.UploadedFile> files = new ArrayList<>();

        int position = indexOf(body, delimiter, 0);
        if (position < 0) {
            throw new IllegalArgumentException("Multipart body without parts");
        }
        while (true) {
            int afterDelimiter = position + delimiter.length;
            // "--" right after a delimiter closes the body.
            if (afterDelimiter + 1 < body.length && body[afterDelimiter] == '-' && body[afterDelimiter + 1] == '-') {
                break;
            }
            int headersStart = afterDelimiter + 2; // skip CRLF
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headersStart);
            if (headersEnd < 0) {
                throw new IllegalArgumentException("Multipart part without headers");
            }
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                throw new IllegalArgumentException("Multipart body not closed");
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // the CRLF before the delimiter belongs to it
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);

            String name = null;
            String fileName = null;
            String partType = "text/plain";
            for (String header : headers.split("\r\n")) {
                String lower = header.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    Matcher nameMatcher = DISPOSITION_NAME.matcher(header);
                    if (nameMatcher.find()) {
                        name = nameMatcher.group(1);
                    }
                    Matcher fileMatcher = DISPOSITION_FILE.matcher(header);
                    if (fileMatcher.find()) {
                        fileName = fileMatcher.group(1);
                    }
                } else if (lower.startsWith("content-type:")) {
                    partType = header.substring("content-type:".length()).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    String field = name.endsWith("[]") ? name.substring(0, name.length() - 2) : name;
                    files.add(new StubServer.UploadedFile(field, fileName, partType, content));
                } else {
                    put(fields, name, new String(content, StandardCharsets.UTF_8));
                }
            }
            position = next;
        }
        return new StubServer.StepAnswer(fields, files);
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> fields, String name, String value) {
        if (name.endsWith("[]")) {
            String key = name.substring(0, name.length() - 2);
            Object existing = fields.get(key);
            List<String> list;
            if (existing instanceof List) {
                list = (List<String>) existing;
            } else {
                list = new ArrayList<>();
                fields.put(key, list);
            }
            list.add(value);
        } else {
            fields.put(name, value);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
