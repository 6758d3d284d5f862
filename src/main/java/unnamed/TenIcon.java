/*
 * Keeps a table from avatar ids to extra icon frames, filled from server data, and draws that icon
 * beside a name frame. tin reads a reset flag, a count and id/frame pairs, where a negative frame
 * removes the id. ve always draws the main frame, then looks the avatar up and draws its icon to
 * the left. rong supplies frame widths for that offset.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TenIcon
{
    static final int S_ICON2 = 58;

    private TenIcon() {}

    // Maps an avatar id to the icon drawn beside its name.
    private static final java.util.Hashtable BANG = new java.util.Hashtable();

    public static void tin(final DataInputStream in)
    {
        try
        {
            final byte reset = in.readByte();
            final short n = in.readShort();
            // The reset is applied before the entries are read, so a reset packet replaces the
            // whole table.
            if (reset == 1)
                BANG.clear();
            for (int i = 0; i < n; i++)
            {
                final int id = in.readInt();
                final short idx = in.readShort();
                if (idx < 0)
                    BANG.remove(new Integer(id));
                else
                    BANG.put(new Integer(id), new Short(idx));
            }
            // Past 600 entries the table is emptied entirely, not trimmed.
            if (BANG.size() > 600)
                BANG.clear();
        }
        catch (final Throwable t)
        {
        }
    }

    private static int rong(final int idx)
    {
        try
        {
            final ImageFrame f = FrameRegistry.frame((short) idx);
            if (f != null && f.index != -1 && f.image != null)
                return f.image.getWidth();
        }
        catch (final Throwable t)
        {
        }
        // Falls back to 12 units when the frame or its image is missing.
        return 12 * Display2.scale;
    }

    public static void ve(final Graphics g, final int idx, final int x, final int y, final int anchor, final Actor actor)
    {
        FrameRegistry.draw(g, idx, x, y, anchor);
        try
        {
            if (actor == null || BANG.isEmpty())
                return;
            final Short icon = (Short) BANG.get(new Integer(actor.id));
            if (icon == null)
                return;
            final short iconIdx = icon.shortValue();
            // The icon centre is moved left by half the summed widths plus one unit; for x=100,
            // widths 20 and 12 and unit 2, this gives 100-16-2=82.
            final int iconX = (x - (rong(idx) + rong(iconIdx)) / 2 - Display2.scale);
            FrameRegistry.draw(g, iconIdx, iconX, y, anchor);
        }
        catch (final Throwable t)
        {
        }
    }
}
