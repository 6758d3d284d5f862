/*
 * Draws and handles taps for the chat and call icons and the unread badge along the top of map
 * scenes. hien gates both drawing and touch, so the buttons only appear, and only react, when no
 * shop, inventory, quest or chat overlay is up and the cooldown is zero. ve draws inside a
 * temporary clip and then restores the caller's clip and colour. cham turns a tap into chat() or a
 * scene press. chat() shows the keyboard panel and sets pad.chatReady, which NhapChat.kiem
 * watches.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameCore;

public final class NutPhong
{
    private NutPhong() {}

    static boolean hien()
    {
        return !HdUi.hd() && Scene.iconChat != null && GameCore.scene instanceof GameConstants
                && GameCore.shop == null
                && GameCore.inventory == null && GameCore.quest == null && !ChatManager.open
                && GameCore.cooldown == 0;
    }

    public static void ve(final Graphics g)
    {
        try
        {
            if (!hien())
                return;
            final int cl = g.getClipX(), ct = g.getClipY(), cw = g.getClipWidth(), ch =
                    g.getClipHeight();
            final int color = g.getColor();
            // Drawing is limited to the top 52-pixel band; the caller's clip and colour are saved
            // above and restored after.
            g.setClip(0, 0, GameCore.width, 52);
            if (GameCore.hasIcon())
                g.drawImage(Scene.iconChat, 25, 25, 3);
            if (Scene.iconCall != null)
                g.drawImage(Scene.iconCall, 75, 25, 3);
            if (Scene.badge > 0 && Scene.badgeIcon != null)
            {
                g.drawImage(Scene.badgeIcon, GameCore.width - 8 * Display2.scale - 2, 2, Graphics.TOP | Graphics.HCENTER);
                // The count is placed left of the badge icon, with offsets scaled by
                // Display2.scale; for example, scale 2 puts it at width-36.
                GameCore.smallFont.drawString(g, String.valueOf(Scene.badge), GameCore.width - 16 * Display2.scale - 4, 1 + 6 * Display2.scale - Display2.lineHeight / 2, 1);
            }
            g.setColor(color);
            g.setClip(cl, ct, cw, ch);
        }
        catch (final Throwable t)
        {
        }
    }

    static void chat()
    {
        try
        {
            if (!KeyboardPanel.enabled)
            {
                KeyboardPanel.enabled = true;
                KeyboardPanel.getInstance().flags[4] = 1;
                GameCore.canvas.relayout();
            }

            if (GameCore.pad != null)
                GameCore.pad.chatReady = true;

            // If the scene is not a MapState, the cast throws and open stays false, though the
            // panel and chatReady were already set.
            ChatManager.instance().target = (MapState) GameCore.scene;
            ChatManager.open = true;
        }
        catch (final Throwable t)
        {
        }
    }

    public static void xepLai()
    {
        try
        {
            if (GameConstants.current != null && GameCore.scene == GameConstants.current
                    && !(GameConstants.current instanceof GameBoard))
                GameConstants.current.relayout();
        }
        catch (final Throwable t)
        {
        }
    }

    public static boolean cham()
    {
        try
        {
            // A tap counts only while the buttons are visible, so a hidden button never consumes
            // it.
            if (!GameCore.pointerDown || !hien())
                return false;
            // This box spans x 0 to 50 and y 0 to 50, around the chat icon drawn at (25, 25).
            if (GameCore.hit(0, 0, 50, 50))
            {
                // The pointer flags are cleared so that this tap is treated as handled.
                GameCore.pointerDown = false;
                GameCore.pointerConsumed = false;
                NutPhong.chat();
                return true;
            }
            // The badge area, the top-right 50 by 40 pixels, only responds while the badge count
            // is positive.
            if (Scene.badge > 0 && GameCore.hit(GameCore.width - 50, 0, 50, 40))
            {
                GameCore.pointerDown = false;
                GameCore.pointerConsumed = false;
                GameCore.scene.press(4, -1);
                return true;
            }
            return false;
        }
        catch (final Throwable t)
        {
            return false;
        }
    }
}
