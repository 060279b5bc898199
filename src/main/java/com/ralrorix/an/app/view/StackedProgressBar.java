/*
 * Draws a thin strip along the bottom of the view, made of consecutive coloured segments, one per
 * part, each as wide as its progress percentage of the view width. The unfilled rest of the strip
 * gets a secondary colour. Callers first set the colours with setStackedColors, which fixes the
 * part count, then call setStackedProgress with one percentage per part, a label and how many
 * leading parts the label refers to. The summed width of those leading parts places a thin
 * vertical divider, and the label sits beside the divider on the side with more room. Both setters
 * invalidate only when a value actually changed.
 */
package com.ralrorix.an.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.bellenor.liban.utils.ViewUtils;
import com.ralrorix.an.app.R;

import java.util.ArrayList;

public class StackedProgressBar extends View {
    /**
     * One segment: its fill paint and its progress, which onDraw reads as a percentage of the view
     * width.
     */
    private static class StackedPart {
        final Paint paint = new Paint();
        int progress;

        StackedPart(int color) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }
    }

    /**
     * Reused for text bounds in setStackedProgress and onDraw, so measuring creates no new Rect.
     */
    private final Rect tmpRect = new Rect();

    private final Paint paintRestProgress;

    private final Paint paintVertLine;
    private final TextPaint paintText;

    private final int progressLineHeight;

    private final int textMarginHor;

    private StaticLayout textLayout;

    private final ArrayList<StackedPart> stackedParts = new ArrayList<>();
    /**
     * The number of leading parts whose widths are summed to give the divider and label position.
     * With 0, no divider is drawn and the label starts one margin from the left edge.
     */
    private int partsCountForText;
    private CharSequence text = "";
    private String textStr = "";

    public StackedProgressBar(Context context) {
        this(context, null);
    }

    public StackedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        paintRestProgress = new Paint();
        paintRestProgress.setAntiAlias(true);
        paintRestProgress.setStyle(Paint.Style.FILL);
        paintRestProgress.setColor(getResources().getColor(R.color.secondary_normal_light));

        paintVertLine = new Paint();
        paintVertLine.setAntiAlias(true);
        paintVertLine.setStyle(Paint.Style.STROKE);
        paintVertLine.setStrokeWidth(ViewUtils.getPixelsFromDp(context, 0.5f));
        paintVertLine.setColor(getResources().getColor(R.color.divider));

        paintText = new TextPaint();
        paintText.setAntiAlias(true);
        paintText.setTextSize(getResources().getDimension(R.dimen.dashboard_text_caption));
        paintText.setColor(getResources().getColor(R.color.text_secondary));

        progressLineHeight = ViewUtils.getPixelsFromDp(context, 5);

        textMarginHor = ViewUtils.getPixelsFromDp(context, 8);
    }

    public void setStackedColors(int[] stackedColors) {
        boolean invalidate = false;
        // Trims or appends parts until the list matches the array length. New parts take the
        // colour at their index and start at progress 0.
        while (stackedParts.size() > stackedColors.length) {
            stackedParts.remove(stackedParts.size() - 1);
            invalidate = true;
        }
        while (stackedParts.size() < stackedColors.length) {
            stackedParts.add(new StackedPart(stackedColors[stackedParts.size()]));
            invalidate = true;
        }

        for (int i = 0; i < stackedColors.length; i++) {
            if (stackedParts.get(i).paint.getColor() != stackedColors[i]) {
                stackedParts.get(i).paint.setColor(stackedColors[i]);
                invalidate = true;
            }
        }

        if (invalidate) {
            invalidate();
        }
    }

    public void setStackedProgress(int[] progressOfParts, CharSequence text, int partsCountForText) {
        if (progressOfParts.length != stackedParts.size()) {
            // Throws when the array length differs from the part count set by setStackedColors.
            // Before any colours are set, only an empty array is accepted.
            throw new IllegalArgumentException();
        }
        else {
            boolean invalidate = false;

            for (int i = 0; i < progressOfParts.length; i++) {
                if (stackedParts.get(i).progress != progressOfParts[i]) {
                    stackedParts.get(i).progress = progressOfParts[i];
                    invalidate = true;
                }
            }

            if (!TextUtils.equals(this.text, text)) {
                this.text = text;
                textStr = text.toString();
                paintText.getTextBounds(textStr, 0, textStr.length(), tmpRect);
                // The layout is given twice the measured text width, leaving room for the label to
                // stay on one line.
                textLayout = new StaticLayout(text, paintText, (tmpRect.width()) * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                invalidate = true;
            }
            if (this.partsCountForText != partsCountForText) {
                this.partsCountForText = partsCountForText;
                invalidate = true;
            }

            if (invalidate) {
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        if (viewWidth > 0 && viewHeight > 0) {
            int currentRight = 0;
            int progressRightForText = 0;

            for (int i = 0; i < stackedParts.size(); i++) {
                StackedPart part = stackedParts.get(i);
                // Parts with progress of 0 or less are skipped and take no space.
                if (part.progress > 0) {
                    // For example, progress 25 in a 400 px view gives a 100 px segment. Widths are
                    // truncated to int, so rounding leftovers end up in the rest area.
                    int partWidth = (int) (part.progress * viewWidth / 100);
                    canvas.drawRect(currentRight, viewHeight - progressLineHeight, currentRight + partWidth, viewHeight, part.paint);
                    if (i < partsCountForText) {
                        progressRightForText += partWidth;
                    }

                    currentRight += partWidth;
                }
            }

            // The rest fill runs from the last segment's end to the right edge. It is skipped when
            // the segments reach the full width.
            if (currentRight < viewWidth) {
                canvas.drawRect(currentRight, viewHeight - progressLineHeight, viewWidth, viewHeight, paintRestProgress);
            }

            // The divider is drawn only when the boundary lies strictly inside the view. It runs
            // from the top of the strip up to the top of the view.
            if (progressRightForText > 0 && progressRightForText < viewWidth) {
                // Moving left by half the stroke width puts the line's right edge on the segment
                // boundary.
                float linePos = progressRightForText - paintVertLine.getStrokeWidth() / 2;
                canvas.drawLine(linePos, viewHeight - progressLineHeight, linePos, 0, paintVertLine);
            }

            if (textLayout != null) {
                paintText.getTextBounds(textStr, 0, textStr.length(), tmpRect);

                float posx, posy;
                // With a 400 px width and the boundary at 150 px, the ratio 0.375 puts the label
                // one margin to the right of the divider. At 300 px, the label's right edge sits
                // one margin left of it.
                if (progressRightForText / viewWidth < 0.5f) {
                    posx = progressRightForText + textMarginHor;
                }
                else {
                    posx = progressRightForText - textMarginHor - tmpRect.width();
                }
                // Centres the label vertically in the space above the strip.
                posy = (viewHeight - progressLineHeight - textLayout.getHeight()) / 2f;

                canvas.save();
                canvas.translate(posx, posy);
                textLayout.draw(canvas);
                canvas.restore();
            }
        }
    }
}
