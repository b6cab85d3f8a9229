/*
 * Provides Robolectric shadows for PdfRenderer and its Page. The renderer's constructor reads the
 * whole file descriptor, finds each page object that has a MediaBox with a regex, and keeps each
 * page's width and height in a list. getPageCount and the page size getters read that list, while
 * render, close and finalize on a page do nothing. A Page shadow reaches its renderer's list
 * through Shadow.extract, so both shadows must be active together and a renderer must exist before
 * any page opens.
 */
package com.wellebex.common.JSAPI;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric has no PDF engine (Android's is native): these shadows read a PDF's pages and their MediaBox sizes
 * from its page objects, which is what the screen's layout needs; the pages draw blank.
 */
public final class PdfShadows {

    /**
     * Matches "/Type /Page" but not "/Pages", then the first MediaBox in the same dictionary
     * before any '>', capturing its four numbers: [0 0 595 842] gives groups 0, 0, 595 and 842.
     */
    private static final Pattern PAGE = Pattern.compile(
            "/Type\\s*/Page\\b(?!s)[^>]*?/MediaBox\\s*\\[\\s*([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)\\s*\\]");

    @Implements(PdfRenderer.class)
    public static class Renderer {
        final List<int[]> sizes = new ArrayList<>();
        @RealObject
        private PdfRenderer self;
        private ParcelFileDescriptor input;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            this.input = input;
            // The whole file is read into memory before matching, since page objects can sit
            // anywhere in it.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            }
            // ISO-8859-1 maps each byte to exactly one char, so binary streams cannot break the
            // decoding and the ASCII keys stay matchable.
            Matcher m = PAGE.matcher(bytes.toString("ISO-8859-1"));
            while (m.find()) {
                // Width is upper-right x minus lower-left x, and height is the same for y,
                // truncated to int: [0 0 595.3 841.9] gives 595 by 841.
                sizes.add(new int[]{(int) (Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1))),
                        (int) (Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2)))});
            }
            // A file with no matching page fails the way an unreadable one would, with an
            // IOException from the constructor.
            if (sizes.isEmpty()) {
                throw new IOException("not a PDF");
            }
        }

        @Implementation
        protected int getPageCount() {
            return sizes.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Builds a real Page through its (renderer, index) constructor, which the Page shadow
            // below intercepts.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, self), ClassParameter.from(int.class, index));
        }

        /** The renderer owns its input, as Android's does. */
        @Implementation
        protected void close() throws IOException {
            // The renderer closes the descriptor it was handed, so the caller must not use it
            // afterwards.
            input.close();
        }

        @Implementation
        protected void finalize() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // An index outside the list fails here with the list's IndexOutOfBoundsException.
            size = ((Renderer) Shadow.extract(renderer)).sizes.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        /**
         * Draws nothing, so the destination bitmap keeps whatever the caller put in it.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
