/*
 * Lets the player type chat into a native MIDP TextBox, used only when no KbHook class can be
 * loaded. kiem is polled. It opens the box when the chat overlay is already open or the pad has
 * set chatReady in the play scene with no cooldown, prefilling it with the current message text.
 * commandAction records the text and whether to send it, sets xong and switches back to the
 * canvas. The next kiem call then runs ketThuc, which sends and closes. The static fields hold
 * this state between calls, so only one box exists at a time.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import main.GameCore;
import main.GameMidlet;

public final class NhapChat implements CommandListener
{
	private static int loai = -1;

	private static NhapChat mo;
	private static boolean xong;
	private static boolean gui;

	private static String chu;

	private final TextBox tb;
	private final Command ok;
	private final Command huy;
	private final boolean tuBanPhim;

	private NhapChat(String text, boolean fromPad)
	{
		tuBanPhim = fromPad;
		tb = new TextBox("Chat", text != null ? text : "", 100, 0);
		ok = new Command("Gửi", Command.OK, 1);
		huy = new Command("Hủy", Command.BACK, 2);

		tb.addCommand(ok);
		tb.addCommand(huy);
		tb.setCommandListener(this);
	}

	// Native TextBox input is used only when no KbHook class is present.
	static boolean j2me()
	{
		// The class lookup runs once; -1 means not yet probed, 0 means KbHook exists and 1 means
		// use the TextBox.
		if (loai < 0)
		{
			try
			{
				Class.forName("KbHook");
				loai = 0;
			}
			catch (final Throwable e)
			{
				loai = 1;
			}
		}
		return loai == 1;
	}

	public static void kiem()
	{
		if (!GameCore.running || !j2me())
			return;
		if (GameCore.canvas == null)
			return;
		if (GameMidlet.midlet == null)
			return;

		// While a box is open, kiem only waits for commandAction's result and finishes it on a
		// later poll.
		if (mo != null)
		{
			if (xong)
				ketThuc();
			return;
		}

		final PadLayout pad = GameCore.pad;
		final boolean dangMo = ChatManager.open && ChatManager.current != null;
		final boolean bungTuBanPhim = !dangMo
				&& pad != null && pad.chatReady
				&& GameCore.scene == MapState.current()
				&& GameCore.cooldown <= 0;
		if (!dangMo && !bungTuBanPhim)
			return;

		try
		{
			String goSan = "";
			if (dangMo && ChatManager.current.message != null)
				goSan = ChatManager.current.message.text();
			mo = new NhapChat(goSan, bungTuBanPhim);
			xong = false;
			Display.getDisplay(GameMidlet.midlet).setCurrent(mo.tb);
		}
		catch (final Throwable e)
		{
			mo = null;
			// Any failure switches native input off for good, because j2me then returns false and
			// kiem exits early.
			loai = 0;
		}
	}

	public void commandAction(final Command c, final Displayable d)
	{
		if (xong)
			return;
		chu = tb.getString();
		// Only OK with non-blank text sends, so OK on "   " just closes the box.
		gui = c == ok && chu != null && chu.trim().length() > 0;
		xong = true;

		try
		{
			Display.getDisplay(GameMidlet.midlet).setCurrent(GameCore.canvas);
		}
		catch (final Throwable e)
		{
		}
	}

	private static void ketThuc()
	{
		final NhapChat m = mo;
		mo = null;
		xong = false;

		final ChatManager chat = ChatManager.instance();

		if (gui)
		{
			// Chat from the pad may not have a target yet, so it falls back to the play scene.
			if (chat.target == null)
				chat.target = MapState.current();
			chat.message.setText(chu.trim());
			chat.send(1, 0);
		}

		// A box opened from the pad resets chatReady so kiem doesn't reopen it at once; otherwise
		// the overlay is closed.
		if (m.tuBanPhim)
		{
			if (ChatManager.open)
				chat.send(0, 0);
			if (GameCore.pad != null)
				GameCore.pad.chatReady = false;
		}
		else
		{
			chat.close();
		}

		chu = null;
	}

}
