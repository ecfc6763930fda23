/*
 * Computes where the GPS and date labels go on a still. A corner comes from the core's position
 * integer, getLevel decides whether a label stacks, and calculateBitmapPositionRect turns corner,
 * level and label size into a rectangle. CurrentSettings keeps the overlay values last passed in.
 */
package com.beldanix.onsight.core.gl;

import android.graphics.Point;
import android.graphics.RectF;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Places the GPS and date labels on a picture.
 */
public class Overlay
{
    public enum LabelPosition
    {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;

        public static LabelPosition fromInteger(int position)
        {
            // Indexes 0 to 3 map in declaration order to TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT and
            // BOTTOM_RIGHT; any other value throws ArrayIndexOutOfBoundsException.
            return values()[position];
        }
    }

    /**
     * Labels at the same corner stack: the date goes one level further in when both are shown.
     */
    public static int getLevel(boolean enableGps, boolean enableDate, boolean isGps, LabelPosition position)
    {
        // The GPS label always gets level 0, and so does the date when it is shown alone.
        return (!isGps && enableGps && enableDate) ? 1 : 0;
    }

    /**
     * The label's place at the given corner, one font spacing in from the edges; each level moves
     * it one label height plus spacing further from the edge.
     */
    public static RectF calculateBitmapPositionRect(Point imageSize, Point labelSize, LabelPosition position,
                                                    int level, float fontSpacing)
    {
        // Example: a 960x540 image, 100x20 label, spacing 10, level 1 and BOTTOM_RIGHT give offset
        // 30, left 960-10-100 = 850 and top 540-10-20-30 = 480, so the rectangle is (850, 480,
        // 950, 500).
        float offset = level * (labelSize.y + fontSpacing);
        float left = (position == LabelPosition.TOP_LEFT || position == LabelPosition.BOTTOM_LEFT) ?
                fontSpacing : imageSize.x - fontSpacing - labelSize.x;
        float top = (position == LabelPosition.TOP_LEFT || position == LabelPosition.TOP_RIGHT) ?
                fontSpacing + offset : imageSize.y - fontSpacing - labelSize.y - offset;
        return new RectF(left, top, left + labelSize.x, top + labelSize.y);
    }

    public static String getDateString()
    {
        // Locale.US keeps ASCII digits whatever the default locale. The time is in the default
        // time zone, and a new formatter per call means no SimpleDateFormat is shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static class CurrentSettings
    {
        public boolean enableGps;
        public int position;
        public String gpsText = "";
        public int textSize;
        public boolean enableDate;

        public void set(boolean enableGps, int position, String gpsText, int textSize, boolean enableDate)
        {
            this.enableGps = enableGps;
            this.position = position;
            this.gpsText = gpsText;
            this.textSize = textSize;
            this.enableDate = enableDate;
        }
    }
}
