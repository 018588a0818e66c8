/*
 * Media of the stand-in server: the pictures and videos its data file links to under
 * /media/<name>, made in code so nothing binary is kept in the repository. A .png name gives a
 * small valid PNG whose colours follow from the name, so two names give two different pictures; a
 * .mp4 name gives a few bytes that start like an MP4 file (an ftyp box) and are served as
 * video/mp4, enough for a player to be handed a URL, not a playable film.
 */
package com.telrivan.missions.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class StubMedia {

    private static final int WIDTH = 96;
    private static final int HEIGHT = 64;

    private StubMedia() {
    }

    /**
     * A WIDTH x HEIGHT RGB picture: two colours drawn from the name, in diagonal stripes.
     */
    static byte[] png(String name) {
        int hash = name.hashCode();
        int[] first = {(hash >>> 16) & 0xff, (hash >>> 8) & 0xff, hash & 0xff};
        int[] second = {255 - first[0], 255 - first[1], 255 - first[2]};

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < HEIGHT; y++) {
            raw.write(0); // filter type "none" for this row
            for (int x = 0; x < WIDTH; x++) {
                int[] colour = ((x + y) / 12) % 2 == 0 ? first : second;
                raw.write(colour[0]);
                raw.write(colour[1]);
                raw.write(colour[2]);
            }
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, WIDTH);
        writeInt(header, HEIGHT);
        header.write(8); // bits per channel
        header.write(2); // colour type RGB
        header.write(0); // deflate
        header.write(0); // adaptive filtering
        header.write(0); // no interlace
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", deflate(raw.toByteArray()));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /**
     * An ftyp box naming the file an MP4, then a free box holding the name.
     */
    static byte[] video(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] brands = "isommp42".getBytes(StandardCharsets.US_ASCII);
        writeInt(out, 8 + 4 + 4 + brands.length);
        out.writeBytes("ftyp".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes("isom".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 512);
        out.writeBytes(brands);
        byte[] note = ("stand-in video " + name).getBytes(StandardCharsets.UTF_8);
        writeInt(out, 8 + note.length);
        out.writeBytes("free".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(note);
        return out.toByteArray();
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(png, data.length);
        png.writeBytes(typeBytes);
        png.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
