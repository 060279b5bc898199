/*
 * Builds HTML fragments for a colour and for a size in pixels and turns such HTML into Spanned
 * text. fromHtmlWithCustomSpans hands each tag Html does not know to a TagHandler: an opening size
 * tag leaves a zero-width SizeMark at the current end, and the closing tag turns the text written
 * since the last mark into an AbsoluteSizeSpan.
 */
package com.ralrorix.an.app.style;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import org.xml.sax.XMLReader;

import java.util.Locale;

/**
 * HTML for text views with tags that Html alone lacks: a text size in pixels ({@code <size_N>}) and "\n" as a line
 * break; colours use Html's own font tag.
 */
public class CustomHtml {
    private static final String SIZE_TAG_PREFIX = "size_";

    public static String getFontColorTag(String html, int color) {
        // Masking with 0xFFFFFF drops the alpha byte so the colour has six hex digits; 0xFF336699
        // gives #336699.
        return String.format(Locale.US, "<font color=\"#%06X\">%s</font>", color & 0xFFFFFF, html);
    }

    public static String getTextSizeTag(String html, int sizePx) {
        return "<" + SIZE_TAG_PREFIX + sizePx + ">" + html + "</" + SIZE_TAG_PREFIX + sizePx + ">";
    }

    public static Spanned fromHtmlWithCustomSpans(String html) {
        // Raw newlines are collapsed by Html, so each one becomes a br tag first.
        return Html.fromHtml(html.replace("\n", "<br>"), null, new Html.TagHandler() {
            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                if (!tag.toLowerCase(Locale.US).startsWith(SIZE_TAG_PREFIX)) {
                    return;
                }
                if (opening) {
                    output.setSpan(new SizeMark(), output.length(), output.length(), Spannable.SPAN_MARK_MARK);
                    return;
                }
                SizeMark[] marks = output.getSpans(0, output.length(), SizeMark.class);
                if (marks.length == 0) {
                    return;
                }
                SizeMark mark = marks[marks.length - 1];
                int start = output.getSpanStart(mark);
                output.removeSpan(mark);
                // Size tags with nothing between them get no span.
                if (start < output.length()) {
                    // The size is read from the tag name, so a size_24 tag gives a 24 px span; a
                    // name with no number after the prefix throws NumberFormatException.
                    int size = Integer.parseInt(tag.substring(SIZE_TAG_PREFIX.length()));
                    output.setSpan(new AbsoluteSizeSpan(size), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        });
    }

    private static class SizeMark { }
}
