/*
 * Renders a caption string into a full-frame ARGB bitmap and serves it as a timed segment of fixed
 * length. open() must run first because it creates the Paint that renderText() uses. Each setter
 * only stores a value and raises dirty; readSample() redraws the bitmap lazily on its next call
 * and then advances a time offset by one frame interval per call until the segment length is
 * reached. setOutputSize() resets that offset and forces a redraw at the new size.
 */
package app.timeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;

import app.common.AppContext;

public class TextSegment extends Segment {

    /**
     * Owned by this segment: replaced and recycled by releaseBitmap() before every redraw, and
     * recycled again in finalize().
     */
    public Bitmap bitmap;
    public Canvas canvas;
    public Paint paint;
    public final double frameInterval;
    public int alignment;
    public float lineWidth;
    public float lineHeight;
    public float textBlockHeight;
    public int textLength;
    public String textColor;
    public double textSize;
    public int fontIndex;
    public int fontStyle;
    public final ArrayList<String > lines;
    public String text;
    /**
     * Raised by every setter and by setOutputSize(); readSample() re-renders and clears it, so
     * several setter calls cost one redraw.
     */
    public boolean dirty;
    public float horizontalPadding;
    public float verticalPadding;
    public boolean prepared;
    // added on the caption screen and not saved yet
    public boolean isNewlyAdded;

    public TextSegment(int birthType, int segmentId, int trackId, String projectId, int index) {
        super(birthType, segmentId, trackId, projectId, index);
        this.bitmap = null;
        this.canvas = null;
        this.paint = null;
        this.alignment = 7;
        this.lineWidth = 0;
        this.lineHeight = 0;
        this.textBlockHeight = 0;
        this.textLength = 0;
        this.textColor = "#FF0019";
        this.textSize = 90;
        this.fontIndex = 5;
        this.fontStyle = 0;
        this.lines = new ArrayList();
        this.text = null;
        this.dirty = true;
        this.prepared = false;
        // Type 2 is the value Track.deleteSegment() checks before it also removes the
        // text_segment_info row.
        this.type = 2;
        // Measured in the same units as offset, so with the 40-unit frame step below readSample()
        // yields 75 frames (offsets 0 to 2960) before it returns 0.
        this.length = 3000;
        float f = 25;
        // 1000 / 25 = 40, the amount offset grows on each successful readSample().
        this.frameInterval = 1000.0 / f;
    }

    @Override
    public void finalize() {
        if (this.canvas != null) {
            this.canvas = null;
        }
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    @Override
    public boolean open(String segmentUri, String audioUri) {
        // Without this Paint, renderText() fails on its first setTypeface call, so open() must
        // precede the first readSample().
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.loaded = true;
        return true;
    }

    @Override
    public int readSample(ByteBuffer buffer, long bufferLen) {
        // A state below 1 means no frame has been produced since construction or since
        // setOutputSize() reset it, so the bitmap is drawn before the first frame even if dirty
        // was already cleared.
        if (this.dirty || this.state < 1) {
            renderText();
            this.dirty = false;
        }
        // A positive decodeIndex is a pending seek: offset jumps to it once, and -1 marks it
        // consumed so later calls keep advancing normally.
        if (this.decodeIndex > 0) {
            this.offset = this.decodeIndex;
            this.decodeIndex = -1;
        }
        // Once offset reaches length the segment reports no sample (0) and offset is not advanced,
        // so repeated calls keep returning 0.
        if ((long) this.offset >= this.length) {
            Objects.requireNonNull(AppContext.mediaImporter);
            return 0;
        }
        this.state++;
        double len = this.offset;
        this.offset = this.frameInterval + len;
        return 1;
    }

    /**
     * Draws only into this.bitmap; the returned int is always 0.
     */
    public int renderText() {
        Typeface appTypeFace;
        Paint.FontMetrics fontMetrics;
        releaseBitmap();
        // The bitmap always covers the whole output frame, so alignment positions text within the
        // frame rather than within a tight box.
        this.bitmap = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        switch (this.fontIndex) {
            case 0:
            case 1:
                appTypeFace = Typeface.createFromAsset(AppContext.context.getAssets(), "font/2fzkt.ttf");
                break;
            case 2:
                appTypeFace = Typeface.createFromAsset(AppContext.context.getAssets(), "font/3kt.ttf");
                break;
            case 3:
            case 4:
                appTypeFace = Typeface.createFromAsset(AppContext.context.getAssets(), "font/5hwcy.ttf");
                break;
            case 5:
                appTypeFace = Typeface.createFromAsset(AppContext.context.getAssets(), "font/6pglh.ttf");
                break;
            case 6:
                appTypeFace = Typeface.createFromAsset(AppContext.context.getAssets(), "font/7sjt.ttf");
                break;
            case 7:
            case 8:
                appTypeFace = Typeface.createFromAsset(AppContext.context.getAssets(), "font/9yw.ttf");
                break;
            default:
                appTypeFace = Typeface.DEFAULT;
                break;
        }
        // Guards the asset-loaded typeface so Typeface.create below always has a base face.
        if (appTypeFace == null) {
            appTypeFace = Typeface.DEFAULT;
        }
        this.paint.setTypeface(appTypeFace);

        switch (this.fontStyle) {
            case 0:
                this.paint.setTypeface(Typeface.create(appTypeFace, Typeface.NORMAL));
                break;
            case 1:
                this.paint.setTypeface(Typeface.create(appTypeFace, Typeface.ITALIC));
                break;
            case 2:
                this.paint.setTypeface(Typeface.create(appTypeFace, Typeface.BOLD));
                break;
            case 3:
                this.paint.setTypeface(Typeface.create(appTypeFace, Typeface.BOLD_ITALIC));
                break;
            default:
                this.paint.setTypeface(Typeface.create(appTypeFace, Typeface.NORMAL));
                break;
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // textColor must be a valid color string.
        this.paint.setColor(Color.parseColor(this.textColor));
        this.paint.setTextSize((float)this.textSize);
        String currentText = this.text;
        if (currentText != null && this.lines != null && this.paint != null) {
            this.horizontalPadding = 5;
            this.verticalPadding = 5;
            fontMetrics = this.paint.getFontMetrics();
            // Absolute values are summed because top is negative above the baseline; this is the
            // step between the baselines of consecutive lines.
            this.lineHeight = Math.abs(fontMetrics.bottom) + Math.abs(fontMetrics.top) + Math.abs(fontMetrics.leading);
            this.paint.measureText(currentText);
            this.textLength = currentText.length();
            // Leaves 4 paddings (20 px) of slack, e.g. a 1080-wide view wraps at 1060.
            float textMaxWidth = this.viewWidth - (this.horizontalPadding * 4);
            this.lines.clear();
            int startIndex = 0;
            this.lineWidth = 0;
            // Break lines on overflow or newline
            for (int i = 0;i < this.textLength;i++) {
                String curText = currentText.substring(i, i + 1);
                this.lineWidth += this.paint.measureText(curText);
                if (this.lineWidth >= textMaxWidth || curText.contentEquals("\n")) {
                    this.lines.add(currentText.substring(startIndex, i));
                    startIndex = curText.contentEquals("\n") ? i + 1 : i;
                    this.lineWidth = curText.contentEquals("\n") ? 0 : this.paint.measureText(curText);
                }
            }
            if (startIndex < this.textLength) {
                this.lines.add(currentText.substring(startIndex, this.textLength));
            }
            // One vertical padding is added to the block height, e.g. 2 lines of 100 give 205.
            this.textBlockHeight = this.lineHeight * this.lines.size() + this.verticalPadding;
            // After wrapping, lineWidth holds the wrap width rather than the width of any drawn
            // line.
            this.lineWidth = textMaxWidth;
        }
        // Clears to transparent so only the glyphs cover the video beneath.
        this.bitmap.eraseColor(Color.TRANSPARENT);
        // startY is the baseline of the first line, so every branch adds lineHeight to the block's
        // top edge. Example with height 1080, lineHeight 100 and 2 lines (block 205): middle gives
        // 100 + 540 - 102.5 = 537.5, bottom gives 100 + 1080 - 205 - 10 = 965, with the second
        // line at 1065.
        float startX = 0, startY = 0;

        // Alignment: 4/1/2 top, 3/0/5 middle, 6/7/8 bottom (left/center/right)
        if (4 == this.alignment) {
            this.paint.setTextAlign(Paint.Align.LEFT);
            startX = this.horizontalPadding;
            startY = this.lineHeight + 0;
        } else if (1 == this.alignment) {
            this.paint.setTextAlign(Paint.Align.CENTER);
            startX = this.bitmap.getWidth() * 0.5f;
            startY = this.lineHeight + 0;
        } else if (2 == this.alignment) {
            this.paint.setTextAlign(Paint.Align.RIGHT);
            startX = this.bitmap.getWidth() - (this.horizontalPadding * 2);
            startY = this.lineHeight + 0;
        } else if (3 == this.alignment) {
            this.paint.setTextAlign(Paint.Align.LEFT);
            startX = this.horizontalPadding;
            startY = this.lineHeight + (this.bitmap.getHeight() * 0.5f - this.textBlockHeight * 0.5f);
        } else if (0 == this.alignment) {
            this.paint.setTextAlign(Paint.Align.CENTER);
            startX = this.bitmap.getWidth() * 0.5f;
            startY = this.lineHeight + (this.bitmap.getHeight() * 0.5f - this.textBlockHeight * 0.5f);
        } else if (5 == this.alignment) {
            this.paint.setTextAlign(Paint.Align.RIGHT);
            startX = this.bitmap.getWidth() - (this.horizontalPadding * 2);
            startY = this.lineHeight + (this.bitmap.getHeight() * 0.5f - this.textBlockHeight * 0.5f);
        } else if (6 == this.alignment) {
            this.paint.setTextAlign(Paint.Align.LEFT);
            startX = this.horizontalPadding;
            startY = this.lineHeight + (this.bitmap.getHeight() - this.textBlockHeight - (this.verticalPadding * 2));
        } else if (7 == this.alignment) {
            this.paint.setTextAlign(Paint.Align.CENTER);
            startX = this.bitmap.getWidth() * 0.5f;
            startY = this.lineHeight + (this.bitmap.getHeight() - this.textBlockHeight - (this.verticalPadding * 2));
        } else if (8 == this.alignment) {
            this.paint.setTextAlign(Paint.Align.RIGHT);
            startX = this.bitmap.getWidth() - (this.horizontalPadding * 2);
            startY = this.lineHeight + (this.bitmap.getHeight() - this.textBlockHeight - (this.verticalPadding * 2));
        } else {
            this.paint.setTextAlign(Paint.Align.CENTER);
            startX = this.bitmap.getWidth() * 0.5f;
            startY = this.lineHeight + (this.bitmap.getHeight() * 0.5f - this.textBlockHeight * 0.5f);
        }
        for (int k = 0;k < this.lines.size();k++) {
            String curText = this.lines.get(k);
            this.canvas.drawText(curText, startX, startY + (this.lineHeight * k), this.paint);
        }
        return 0;
    }

    public void releaseBitmap() {
        if (this.canvas != null) {
            this.canvas = null;
        }
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }


    @Override
    public boolean setOutputSize(int width, int height) {
        // Zeroing state makes the next readSample() render again, and zeroing offset restarts the
        // segment from its beginning.
        this.state = 0;
        this.offset = 0;
        this.viewWidth = width;
        this.viewHeight = height;
        this.dirty = true;
        return true;
    }

    /**
     * Each setter only records the value and marks the bitmap stale; nothing is drawn until
     * readSample() runs.
     */
    public int setAlignment(int align) {
        this.alignment = align;
        this.dirty = true;
        return 0;
    }

    public int setText(String text) {
        this.text = text;
        this.dirty = true;
        return 0;
    }

    public int setTextColor(String color) {
        this.textColor = color;
        this.dirty = true;
        return 0;
    }

    public int setFontStyle(int style) {
        this.fontStyle = style;
        this.dirty = true;
        return 0;
    }

    public int setTextSize(double size) {
        this.textSize = size;
        this.dirty = true;
        return 0;
    }

    public int setFontIndex(int index) {
        this.fontIndex = index;
        this.dirty = true;
        return 0;
    }
}
